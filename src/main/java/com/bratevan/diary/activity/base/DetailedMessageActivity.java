package com.bratevan.diary.activity.base;

/**
 * The error screen of the activity.base sign-in (invalid login, unknown account): base.ErrorActivity,
 * whose subtitle is the detail line.
 */
public abstract class DetailedMessageActivity extends base.ErrorActivity {
}
