/*
 * Provides the screen for editing one diary note, which has a date, a title and a body stored
 * through the diary database. onCreate binds the views and takes the note id from saved state or
 * from the launching intent. When there is no id it first inserts an empty row, and later saves
 * write back to that same row. Picking a date stores a zero-padded yyyy-MM-dd string in the date
 * field's tag while the visible text shows a long localized form, and saveNote reads the tag
 * rather than the text. An emoji palette cut from a sprite sheet inserts emoji into whichever of
 * title or body last had focus, and it grows when the rewarded video is unlocked or premium is
 * owned. Banner and rewarded ads each load only when a block-reason check, layered on the base
 * activity's own check, returns null.
 */
package com.bratevan.diary.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratevan.diary.R;
import com.bratevan.diary.core.Analytics;
import com.bratevan.diary.core.BaseAdActivity;
import com.bratevan.diary.core.LinedEditText;
import com.bratevan.diary.core.Logger;
import com.bratevan.diary.database.DiaryDatabase;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Activity for writing notes
 */
@SuppressLint("SimpleDateFormat")
public class NoteActivity extends BaseAdActivity implements DatePickerDialog.OnDateSetListener {

    // for handling when the dialog is being shown
    private android.app.DatePickerDialog datePickerDialog;

    // views
    private EditText dateEditText, titleEditText;
    private LinedEditText bodyEditText;
    /**
     * Holds whichever of title or body last gained focus, and the emoji listener inserts into it.
     * onCreate sets it to the title before any focus change, so an emoji tapped first lands in the
     * title.
     */
    private EditText focusedEditText;
    private AdView topBannerAd, bottomBannerAd;
    private ImageButton emotionsToggle;
    /**
     * dummyView takes focus at launch in prepareSoftInput so that neither edit text grabs focus or
     * raises the keyboard when the screen opens.
     */
    private View emojiPalette, dummyView, emojiRewardPlay, emojiPremiumUpgrade;
    private LinearLayout emotionsLines;

    /**
     * Row id of the note being edited. Every save, load and delete addresses this id, and
     * onSaveInstanceState carries it across recreation.
     */
    private String noteId;

    // click listener for emoji palette
    private final View.OnClickListener emojiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // add emoji to cursor position in edit text
            focusedEditText.getText().insert(focusedEditText.getSelectionStart(), (String) v.getTag());
        }
    };

    /**
     * Shows the palette in place of its toggle button, then hides the soft keyboard.
     */
    private void showEmojiPalette() {
        emojiPalette.setVisibility(View.VISIBLE);

        // hide the button used for opening emoji palette
        emotionsToggle.setVisibility(View.GONE);

        // close any visible keyboard
        View view = this.getCurrentFocus();
        // The keyboard is hidden through the window token of the currently focused view. When
        // nothing has focus the keyboard is left as it is.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Called once at the end of onCreate, after the views are bound and the fields are filled.
     */
    private void prepareSoftInput() {
        // keep the keyboard hidden when the activity opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // focus on the dummy view instead of activity_note edit text
        dummyView.requestFocus();
    }

    /**
     * The banner check and the reward check run independently, so either ad kind can load without
     * the other.
     */
    private void loadAds() {
        if (!isBannerAdBlocked()) {
            showBannerAd();
        }

        if (!isRewardBlocked()) {
            loadRewardAd();
        }
    }

    //
    // Ads related
    //

    private boolean isBannerAdBlocked() {
        return getBannerBlockReason() != null;
    }

    /**
     * The base activity's reason takes precedence. The note-banner setting is consulted only when
     * the base returns null, so a null result here means banners are allowed on this screen.
     */
    protected String getBannerBlockReason() {
        String superBlockReason = getAdBlockReason();
        if (superBlockReason == null) {
            if (!userInfo.isNoteBannerEnabled()) {
                return "Note banner ads disabled";
            }
        }
        return superBlockReason;
    }

    /**
     * Any banner position other than exactly "top", including null, uses the bottom banner.
     */
    private void showBannerAd() {
        if ("top".equals(userInfo.getBannerPosition())) {
            super.loadBannerAd(this.topBannerAd);
        } else {
            super.loadBannerAd(this.bottomBannerAd);
        }
    }

    //
    // Rewards related
    //

    private boolean isRewardBlocked() {
        return getRewardBlockReason() != null;
    }

    /**
     * Uses the same layering as the banner check: the base reason wins, and otherwise an already
     * unlocked emoji reward is itself a reason, because there is nothing left to offer.
     */
    private String getRewardBlockReason() {
        String superReason = this.getRewardedVideoBlockReason();
        if (superReason == null) {
            if (this.userInfo.isEmojiRewardUnlocked()) {
                // emoji reward has already been unlocked, so there is nothing to offer
                return "Emjoii reward already unlocked";
            }
        }
        return superReason;
    }

    /**
     * Counts consecutive load failures since the last successful load. onRewardedVideoAdLoaded
     * resets it to zero.
     */
    private int rewardFailCount = 0;

    /**
     * Registers this screen's emoji-reward ad unit with the base class. The callbacks reload
     * videos, count failures and grant the unlock.
     */
    private void loadRewardAd() {
        initRewardedVideo(getString(R.string.admob_ad_unit_id_emojireward), new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                // The check runs before the increment, so the first two failures in a row retry
                // and the third stops: count 0 retries and becomes 1, count 1 retries and becomes
                // 2, count 2 does not retry and becomes 3. No retry happens once the reward is
                // unlocked.
                Logger.log("Ad failed to load.");
                // try up to 2 additional times then wait till the reward video is shown again
                if (rewardFailCount < 2 && !userInfo.isEmojiRewardUnlocked()) {
                    loadRewardedVideo();
                }
                rewardFailCount++;
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                Logger.log("Video loaded.");
                rewardFailCount = 0;
            }

            @Override
            public void onRewardedVideoAdOpened() {
                Logger.log("Video opened.");
                // Passes 120 to the base class's reward cooling period as soon as the video opens,
                // before any reward is granted.
                startRewardCoolingPeriod(120);
            }

            @Override
            public void onRewardedVideoStarted() {
                Logger.log("Video started.");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                Logger.log("Video closed.");
                // Preloads the next video after a close so the play button has one ready, unless
                // the reward is already unlocked.
                if (!userInfo.isEmojiRewardUnlocked()) {
                    loadRewardedVideo();
                }
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                // The unlock is persisted first, so the following updateEmojiButtons sees it. That
                // call rebuilds the palette with the extra emoji and hides the play button,
                // because getRewardBlockReason now returns a reason.
                Logger.log("Rewarded emojis!");

                // firebase
                Analytics.logEvent(getApplicationContext(), "rewarded|rewarded_emoji");

                // register that the user has unlocked the emoji reward
                userInfo.unlockEmojiReward();
                // update the buttons
                updateEmojiButtons();
                // show alert
                showUnlockedSnackbar();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                Logger.log("Video left application.");
            }
        });
    }

    /**
     * showRewardedVideo reports whether a video was ready to play. Each outcome is logged as its
     * own analytics event, and nothing else happens when no video was ready.
     */
    private void trackRewardPlay() {
        if (showRewardedVideo()) {
            Analytics.logEvent(this, "play_reward_emoji_success");
            return;
        }
        Analytics.logEvent(this, "play_reward_emoji_not_ready");
    }

    /**
     * Show a popup alert that the emoji actions were unlocked
     */
    private void showUnlockedSnackbar() {
        String message = getString(R.string.congratulations) + "\n" + getString(R.string.emojis_unlocked);
        // With indefinite length the snackbar stays until the user taps its action, which
        // dismisses it. The reference is final so that the action listener can reach it.
        final Snackbar snackbar = Snackbar.make(findViewById(R.id.root), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.got_it, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    /**
     * Sends the note as plain text through the system chooser. An empty or whitespace-only body
     * blocks sharing and puts a mandatory-field error and focus on the body instead.
     */
    private void shareNote() {
        String noteBody = bodyEditText.getText().toString();
        if (noteBody.trim().length() < 1) {
            // move cursor to body since it is empty
            showToast(R.string.mandatory);
            bodyEditText.setError(getString(R.string.mandatory));
            bodyEditText.requestFocus();
        } else {
            Analytics.logEvent(getBaseContext(), "share_note");

            String noteTitle = null;
            String shareTitle = getResources().getString(R.string.share_using);
            // The title becomes the subject only when its trimmed length is above 1. A
            // one-character title such as "A" is left out, and then no subject extra is set at
            // all.
            if (titleEditText.getText().toString().trim().length() > 1) {
                noteTitle = titleEditText.getText().toString().trim();
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            if (noteTitle != null) {
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, noteTitle);
            }
            // The body is sent untrimmed, with a footer appended after a separator line.
            noteBody += "\n\n---\n" + "Shared with https://diary-app.example";
            sendIntent.putExtra(Intent.EXTRA_TEXT, noteBody);
            startActivity(Intent.createChooser(sendIntent, shareTitle));

            analytics.logEvent("share", new Bundle());

        }
    }

    //
    // database related
    //

    /**
     * Create a new note
     *
     * @return String the note id of the created note
     */
    private String createNote() {
        // Inserts a row dated today with an empty title and body, so the screen has an id to save
        // into and delete from from the start.
        ContentValues values = new ContentValues();
        values.put("date", getTodayDate());
        values.put("title", "");
        values.put("body", "");
        DiaryDatabase diaryDatabase = DiaryDatabase.getInstance(this);
        diaryDatabase.open();
        String noteId = diaryDatabase.insertNote(values);
        diaryDatabase.close();

        // firebase
        Analytics.logEvent(this, "note_added");

        // update note count
        int numberOfNotes = userInfo.getNoteCount();
        // The note count in the user settings rises by one for each row created here, whether or
        // not the user ever types anything.
        userInfo.setNoteCount(numberOfNotes + 1);

        return noteId;
    }

    /**
     * Counts key-up events in the body since the last autosave. The key listener wraps it back to
     * zero when it reaches 10.
     */
    private int keyCount = 0;

    /**
     * Save changes made to a note
     */
    private void saveNote() {
        // Overwrites the row for noteId with the current fields. Title and body are trimmed before
        // storage.
        Logger.trace();
        String date = (String) dateEditText.getTag();
        // The tag must be a 10-character yyyy-MM-dd string. A missing tag or one of any other
        // length is replaced by today's date.
        if (date == null || date.length() != 10) {
            date = getTodayDate();
        }
        String title = titleEditText.getText().toString().trim();
        String body = bodyEditText.getText().toString().trim();
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("title", title);
        values.put("body", body);
        // Clears the synced column on every save.
        values.putNull("synced");
        DiaryDatabase diaryDatabase = DiaryDatabase.getInstance(this);
        diaryDatabase.open();
        diaryDatabase.updateNote(this.noteId, values);
        diaryDatabase.close();
    }

    /**
     * Delete note
     */
    private void deleteNote() {
        // get note
        Map<String, String> note = loadNote(this.noteId);
        // delete note
        DiaryDatabase diaryDatabase = DiaryDatabase.getInstance(this);
        diaryDatabase.open();
        // A row with an rid value is only marked as deleted, while a row without one is removed at
        // once. Either way the caller then gets RESULT_OK and the screen closes.
        if (note.get("rid") != null) {
            // mark the note as deleted (the synchronizer will delete it later)
            diaryDatabase.markNoteDeleted(note.get("id"));
        } else {
            // delete it immediately
            diaryDatabase.deleteNote(note.get("id"));
        }
        // The database is closed before the result is set and finish is called.
        diaryDatabase.close();
        // send result to caller/main activity
        setResult(RESULT_OK);
        // close activity
        finish();
    }

    //
    // help functions
    //

    /**
     * @return string Current date in current timezone of the device
     */
    private String getTodayDate() {
        // Formats the device's current time in its default time zone with a pattern that always
        // yields 10 characters. That length is what saveNote checks the tag against.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String today = sdf.format(calendar.getTime());
        // fallback if something goes wrong with the formatter
        if (today == null || today.length() != 10) {
            // The fallback keeps the same 10-character shape, so the length checks in callers
            // still accept it.
            today = "2015-01-01";
        }
        return today;
    }

    /**
     * Show or hide the banner ads based on whether they are blocked
     */
    private void updateBannerVisibility() {
        // When banners are allowed, only the configured banner is made visible. The other one
        // stays hidden, as onCreate set it.
        if (isBannerAdBlocked()) {
            topBannerAd.setVisibility(View.GONE);
            bottomBannerAd.setVisibility(View.GONE);
        } else {
            if ("top".equals(userInfo.getBannerPosition())) {
                topBannerAd.setVisibility(View.VISIBLE);
            } else {
                bottomBannerAd.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Seeds the picker with today and overrides it with the date stored in the tag. The month is
     * kept 1-based in this method.
     */
    private void showDatePicker() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1; // Note: zero based!
        int day = now.get(Calendar.DAY_OF_MONTH);

        // get date from current activity_note date
        String noteDate = (String) dateEditText.getTag();
        if (noteDate != null) {
            // The tag is split on "-" into year, month and day, each parsed as base 10. A tag of
            // the form yyyy-03-07 gives month 3 and day 7.
            String dateParts[] = noteDate.split("-");
            year = Integer.parseInt(dateParts[0], 10);
            month = Integer.parseInt(dateParts[1], 10);
            day = Integer.parseInt(dateParts[2], 10);
        }

        // MonthOfYear (the month that should be displayed) starts at 0
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, year, month - 1, day);

        // The picker takes a zero-based month, hence month - 1 when it is created: month 3 from
        // the tag opens on index 2. It is dismissed on pause and shown under the tag
        // "Datepickerdialog", which onResume uses to find it again.
        datePickerDialog.dismissOnPause(true);
        datePickerDialog.vibrate(false);
        datePickerDialog.setTitle(null);
        datePickerDialog.setVersion(DatePickerDialog.Version.VERSION_2);
        datePickerDialog.setAccentColor(userInfo.getBackgroundColor());
        datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
    }

    /**
     * Ask before deleting note
     */
    private void confirmDelete() {
        // Builds a cancelable confirmation where only Yes calls deleteNote. The shown dialog is
        // kept in alertDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.do_you_want_to_delete_this_note);
        builder.setCancelable(true);
        builder.setPositiveButton(
                R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteNote();
                    }
                }
        );

        builder.setNegativeButton(R.string.no, null);

        alertDialog = builder.show();
    }

    /**
     * Disable the emoji buttons if android old, and enable if not
     * Also hide buttons if user is on android 2.x which do not support the emoji palette
     */
    private void updateEmojiButtons() {
        // Rebuilds the palette buttons from scratch on each call. It can be called repeatedly
        // because emotionsLines is emptied before any row is added.
        Logger.trace();

        // Below API 16 without premium, the toggle, upgrade and play buttons are all hidden and no
        // palette is built.
        if (!isRewardUnlockedPremium() && Build.VERSION.SDK_INT < 16) {
            emotionsToggle.setVisibility(View.GONE);
            emojiPremiumUpgrade.setVisibility(View.GONE);
            emojiRewardPlay.setVisibility(View.GONE);
        } else {
            // The toggle shows only while the palette is closed, so the two are never visible
            // together.
            if (emojiPalette.getVisibility() == View.VISIBLE) {
                emotionsToggle.setVisibility(View.GONE);
            } else {
                emotionsToggle.setVisibility(View.VISIBLE);
            }

            // show play or upgrade buttons based on player type or ads are ready
            emojiPremiumUpgrade.setVisibility(View.GONE);
            emojiRewardPlay.setVisibility(View.GONE);

            Logger.log("emojireward1: " + isRewardBlocked() + ". error:" + getRewardBlockReason());

            // With rewarded video enabled, the play button shows when there is no block reason,
            // and otherwise the upgrade button shows unless premium is owned. With rewarded video
            // disabled, neither button shows.
            if (isRewardedVideoEnabled()) {
                if (!isRewardBlocked()) {
                    emojiRewardPlay.setVisibility(View.VISIBLE);
                } else if (!isRewardUnlockedPremium()) {
                    emojiPremiumUpgrade.setVisibility(View.VISIBLE);
                }
            }

            // Both sides are 50dp converted to pixels for this display. Weight 1 lets the buttons
            // share a row's width.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                    getResources().getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                    getResources().getDisplayMetrics());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px, height, 1);

            emotionsLines.removeAllViews();

            // emojis
            String[] lines = {
                    "\ud83d\ude00,\ud83d\ude01,\ud83d\ude02,\ud83d\ude03,\ud83d\ude04,\ud83d\ude05,\ud83d\ude06",
                    "\ud83d\ude09,\ud83d\ude0a,\ud83d\ude0b,\ud83d\ude0e,\ud83d\ude0d,\ud83d\ude18,\ud83d\ude17",
                    "\ud83d\ude19,\ud83d\ude1a,\u263a,\ud83d\ude42,\ud83d\ude34,\ud83d\ude07,\ud83d\udc73"
            };
            // Each line is a comma-separated list that grows seven entries at a time. The base set
            // is 7 plus two blocks, giving 21 per line. The reward-or-premium branch adds 7 more,
            // for 28, and premium adds six more blocks, for 70 per line. Buttons are cut from the
            // sprite sheet by position alone, so the entry order must match the sheet's column
            // order.
            lines[0] += ",\ud83d\ude14,\ud83d\ude15,\ud83d\ude16,\ud83d\udc87,\ud83d\ude37,\ud83d\udc7b,\ud83d\udc7d";
            lines[1] += ",\ud83d\ude1b,\ud83d\ude32,\ud83d\ude1e,\ud83d\ude1f,\ud83d\ude24,\ud83d\ude22,\ud83d\ude2d";
            lines[2] += ",\ud83d\ude26,\ud83d\ude27,\ud83d\ude28,\ud83d\ude29,\ud83d\ude2c,\ud83d\ude30,\ud83d\ude31";
            lines[0] += ",\ud83d\ude4f,\ud83d\udca9,\ud83c\udf39,\ud83d\udcaa,\ud83c\udf85,\ud83c\udf4c,\ud83c\udf4d";
            lines[1] += ",\ud83d\udc7f,\ud83d\udc78,\ud83d\udc82,\ud83d\udc6e,\ud83d\udc72,\ud83d\udc77,\ud83c\udf1e";
            lines[2] += ",\ud83d\udc8b,\ud83d\udc98,\u2764\ufe0f,\ud83d\udc93,\ud83d\udc94,\ud83d\udc95,\ud83d\udc96";
            // This branch is reached with either premium or the rewarded unlock.
            if (isRewardUnlockedPremium() || userInfo.isEmojiRewardUnlocked()) {
                lines[0] += ",\ud83d\udc41,\ud83d\udc6b,\ud83d\udc53,\ud83d\udc8f,\ud83d\udc54,\ud83d\udc55,\ud83d\udc56";
                lines[1] += ",\ud83d\udc57,\ud83d\udc58,\ud83d\udc59,\ud83d\udc5a,\ud83d\udc5b,\ud83d\udc5c,\ud83d\udc5d";
                lines[2] += ",\u26be,\ud83c\udf92,\ud83d\udc5e,\ud83d\udc5f,\ud83d\udc60,\ud83d\udc61,\ud83d\udc62";
            }
            // This branch is reached with premium only.
            if (isRewardUnlockedPremium()) {
                lines[0] += ",\ud83d\udc35,\ud83d\udc12,\ud83d\udc36,\ud83d\udc15,\ud83d\udc29,\ud83d\udc3a,\ud83d\udc31";
                lines[1] += ",\ud83d\udc08,\ud83d\udc4c,\ud83d\udc2f,\ud83d\udc05,\ud83d\udc06,\ud83d\udc34,\ud83d\udc0e";
                lines[2] += ",\u270c,\ud83d\udc2e,\ud83d\udc02,\ud83d\udc03,\ud83d\udc04,\ud83d\udc37,\ud83d\udc16";
                lines[0] += ",\ud83c\udf56,\ud83c\udf57,\ud83c\udf54,\ud83c\udf5f,\ud83c\udf55,\ud83d\udc3c,\ud83d\udc18";                    // food, animals
                lines[1] += ",\ud83d\udc85,\ud83d\udca3,\ud83c\udf72,\ud83c\udf71,\ud83c\udf58,\ud83c\udf59,\ud83c\udf5a";                    // beauty, bomb, asian food
                lines[2] += ",\ud83c\udf5b,\ud83c\udf5c,\ud83c\udf5d,\ud83c\udf60,\ud83c\udf62,\ud83c\udf63,\ud83c\udf64";                    // more food
                lines[0] += ",\ud83c\udf65,\ud83c\udf61,\ud83c\udf66,\ud83c\udf67,\ud83c\udf68,\ud83c\udf69,\ud83c\udf6a";                    // more food, ice cream
                lines[1] += ",\ud83c\udf82,\ud83c\udf70,\ud83c\udf6b,\ud83c\udf6c,\ud83c\udf6d,\ud83c\udf6e,\ud83c\udf6f";                    // cakes, candy
                lines[2] += ",\ud83c\udf7c,\u2615,\ud83c\udf75,\ud83c\udf76,\ud83d\udc23,\ud83c\udf77,\ud83c\udf78";                    // drinks
                lines[0] += ",\ud83d\ude94,\ud83d\ude95,\ud83d\ude96,\ud83d\ude97,\ud83d\ude98,\ud83d\ude99,\ud83d\ude9a";                    // cars
                lines[1] += ",\ud83d\ude9b,\ud83d\ude9c,\ud83d\udeb2,\u26fd,\ud83c\udf0e,\ud83d\uddfc,\ud83d\udea8";                    // globe, tokyo
                lines[2] += ",\ud83d\udea5,\ud83d\udea6,\ud83d\udea7,\u2693,\u26f5,\ud83d\udea3,\ud83d\udea4";                    // traffic, ships
                lines[0] += ",\ud83c\udf83,\ud83c\udf84,\ud83c\udf86,\ud83c\udf87,\u2728,\ud83c\udf88,\ud83c\udf89";                    // halloween, fireworks
                lines[1] += ",\ud83c\udf8a,\ud83c\udf8b,\ud83c\udf8c,\ud83c\udf8d,\ud83c\udf8e,\ud83c\udf8f,\ud83c\udf90";                    // bamboo, new year
                lines[2] += ",\ud83c\udf91,\ud83c\udf80,\ud83c\udf81,\ud83d\uddfd,\u2708,\ud83d\udec0,\ud83d\udebf";                    // gift, statue
                lines[0] += ",\ud83c\udfac,\ud83c\udf1e,\ud83d\udcfa,\ud83d\udcf7,\ud83d\udcf8,\ud83d\udcf9,\ud83d\udcfc";                    // film, sun, tv, cameras, video
                lines[1] += ",\ud83d\udd0d,\ud83d\udd0e,\ud83d\udd2c,\ud83d\udd2d,\ud83d\udce1,\u2601,\ud83d\udca1";                    // search, microscope, telescope, antenna, cloud, bulb
                lines[2] += ",\ud83d\udd26,\ud83c\udfee,\ud83d\udcd4,\ud83d\udcd5,\ud83d\udcd6,\ud83d\udcd7,\ud83d\udcd8";                    // flash light, paper lantern, books
            }

            Logger.log("length: " + lines[0].split(",").length);

            // Builds one horizontal, centered layout per row. The loop builds exactly three,
            // matching the three strings in lines.
            LinearLayout[] lineLayouts = new LinearLayout[lines.length];
            for (int i = 0; i < 3; i++) {
                lineLayouts[i] = new LinearLayout(this);
                LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                lineLayouts[i].setLayoutParams(lineLayoutParams);
                lineLayouts[i].setOrientation(LinearLayout.HORIZONTAL);
                lineLayouts[i].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }

            // image related
            int resId = getResources().getIdentifier("sheet4", "drawable", getPackageName());
            // The sprite sheet is looked up by resource name at runtime. rowHeight splits its
            // height into three equal bands, one for each line.
            Bitmap backgroundImage = BitmapFactory.decodeResource(getResources(), resId);
            Logger.log("w: " + backgroundImage.getWidth() + " x " + backgroundImage.getHeight());

            int x, y, rowHeight;
            int lines_count = 3;
            rowHeight = backgroundImage.getHeight() / lines_count;

            for (int i = 0; i < lines_count; i++) {
                x = 0;
                y = rowHeight * i;
                int j = 1;
                for (String emoji : lines[i].split(",")) {
                    // image
                    ImageButton imageButton = new ImageButton(this);
                    imageButton.setMinimumWidth(px);
                    imageButton.setTag(emoji);
                    imageButton.setOnClickListener(emojiClickListener);
                    // Each button shows a crop 115 pixels wide and one row high, starting at x.
                    // The sheet must be wide enough for every entry, because createBitmap rejects
                    // a crop that runs past the bitmap's edge.
                    imageButton.setImageBitmap(Bitmap.createBitmap(backgroundImage, x, y, 115, rowHeight));
                    imageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageButton.setPadding(0, 0, 0, 0);
                    // add button to line layout
                    lineLayouts[i].addView(imageButton, params);
                    x += 124;
                    // x advances 124 per emoji, plus 9 after every seventh. Emoji 1 to 7 start at
                    // 0, 124 and so on up to 744, and emoji 8 starts at 868 + 9 = 877.
                    if (j % 7 == 0) {
                        // extra spacing after every 7th emoji in the sprite sheet
                        x += 9;
                    }
                    j++;
                }
                // add the line to the overall container
                emotionsLines.addView(lineLayouts[i]);
            }

        }
    }

    /**
     * Takes a 1-based month and builds the zero-padded tag, so (y, 3, 7) gives y-03-07. The
     * visible text is built from the unpadded y-3-7 form, and SimpleDateFormat accepts
     * single-digit fields when parsing that pattern.
     */
    private void setDate(int year, int monthOfYear, int dayOfMonth) {
        String date = "" + year + "-";
        date = monthOfYear < 10 ? date + "0" + monthOfYear + "-" : date + monthOfYear + "-";
        date = dayOfMonth < 10 ? date + "0" + dayOfMonth : date + dayOfMonth;

        dateEditText.setError(null);
        dateEditText.setText(formatDate(year + "-" + monthOfYear + "-" + dayOfMonth));
        dateEditText.setTag(date);
    }

    /**
     * Opens and closes the database around a single read. Callers read the date, title, body, id
     * and rid keys from the returned map.
     */
    private Map<String, String> loadNote(String id) {
        DiaryDatabase diaryDatabase = DiaryDatabase.getInstance(this);
        diaryDatabase.open();
        Map<String, String> data = diaryDatabase.getNote(id);
        diaryDatabase.close();
        return data;
    }

    /**
     * Format from ISO 8601 string to longer more human friendly string like "Friday, September 25, 2015"
     */
    @SuppressLint("SimpleDateFormat")
    private String formatDate(String date) {
        // Turns an ISO date into its long display form. The weekday name comes from
        // SimpleDateFormat in the default locale, and the rest comes from the device's long date
        // format.
        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date parsedDate = new Date();
        try {
            // If parsing fails, parsedDate keeps the current date, so today's date is shown instead.
            parsedDate = isoDateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The first letter is uppercased afterwards for locales whose weekday names are lowercase,
        // so "friday" becomes "Friday".
        SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE");
        String dayOfTheWeek = weekdayFormat.format(parsedDate);
        String formattedDate = DateFormat.getLongDateFormat(this).format(parsedDate);
        String newDate = dayOfTheWeek + ", " + formattedDate;
        // make sure the first letter is in upper case
        newDate = newDate.substring(0, 1).toUpperCase(Locale.getDefault()) + newDate.substring(1);
        return newDate;
    }

    /**
     * Reverses showEmojiPalette but leaves the keyboard as it is.
     */
    private void hideEmojiPalette() {
        emojiPalette.setVisibility(View.GONE);
        emotionsToggle.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The picker reports a zero-based month, so 1 is added for setDate and for the tag:
        // monthOfYear 8 becomes "09".
        setDate(year, monthOfYear + 1, dayOfMonth);

        String date = "" + year + "-";
        date = monthOfYear + 1 < 10 ? date + "0" + (monthOfYear + 1) + "-" : date + (monthOfYear + 1) + "-";
        date = dayOfMonth < 10 ? date + "0" + dayOfMonth : date + dayOfMonth;
        dateEditText.setTag(date);
    }

    @Override
    public void onBackPressed() {

        // While the palette is open, Back only closes it and the note stays open.
        if (emojiPalette.getVisibility() == View.VISIBLE) {
            hideEmojiPalette();
        } else {
            // super.onBackPressed finishes the activity, but saveNote still runs in this same
            // call, so the note is written as the screen closes.
            super.onBackPressed();
            // saves note when going back
            saveNote();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_note);

        // find views
        dateEditText = (EditText) findViewById(R.id.date);
        titleEditText = (EditText) findViewById(R.id.title);
        bodyEditText = (LinedEditText) findViewById(R.id.body);
        topBannerAd = (AdView) findViewById(R.id.banner_ad_top);
        bottomBannerAd = (AdView) findViewById(R.id.banner_ad_bottom);
        emotionsToggle = (ImageButton) findViewById(R.id.emotions_toggle);
        emojiPalette = findViewById(R.id.emoji_palette);
        emotionsLines = (LinearLayout) findViewById(R.id.emotions_lines);
        emojiRewardPlay = findViewById(R.id.emoji_action_reward_play);
        emojiPremiumUpgrade = findViewById(R.id.emoji_action_premium_upgrade);
        dummyView = findViewById(R.id.dummy);
        final ImageView deleteButton = (ImageView) findViewById(R.id.tb_delete);
        ImageView shareButton = (ImageView) findViewById(R.id.tb_share);
        TextView toolbarTitle = (TextView) findViewById(R.id.tb_title);
        View backButton = findViewById(R.id.tb_back);
        View dateLayout = findViewById(R.id.date_layout);
        View dateImage = findViewById(R.id.date_icon);
        final View emojiCloseButton = findViewById(R.id.emoji_palette_close);

        // hidden by default, shown later when they are needed
        emotionsToggle.setVisibility(View.GONE);
        emojiPalette.setVisibility(View.GONE);

        topBannerAd.setVisibility(View.GONE);
        bottomBannerAd.setVisibility(View.GONE);
        // Gives the emoji listener a target even if no field has gained focus yet.
        focusedEditText = titleEditText; // must have a default

        // Text size in sp, text color and, further down, the typeface all come from the user
        // settings and apply to the date, title and body alike.
        int textSize = userInfo.getTextSize();
        int textColor = userInfo.getTextColor();

        // maximum number of characters in the note body
        int maxLengthText = getResources().getInteger(R.integer.max_length_body_text);
        // This maximum-length filter is applied only to the body, further down in this method.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxLengthText);

        Typeface typeface = super.loadTypeface(userInfo.getFont());

        titleEditText.setTextColor(textColor);
        titleEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        dateEditText.setTextColor(textColor);
        dateEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        bodyEditText.setTextColor(textColor);
        bodyEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        bodyEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only key-up events are counted, so one press and release counts once. Returning
                // false leaves the key to the view's normal handling.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Logger.log(keyCode + ", keyEvent:" + event.getAction() + ", " + event.toString());
                    keyCount++;
                    if (keyCount == 10) {
                        // reset key count
                        keyCount = 0;
                        // save note when 10 keys have been typed
                        saveNote();
                    }
                }
                return false;
            }
        });
        shareButton.setVisibility(View.VISIBLE);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareNote();
            }
        });

        // watch ad and get reward
        emojiRewardPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackRewardPlay();
            }
        });

        emojiCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideEmojiPalette();
            }
        });

        toolbarTitle.setText(R.string.write_your_note);

        // save the note and go back to the previous activity
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveNote();
                finish();
            }

        });

        // show delete option; for a new note it's like canceling the creation of the note
        deleteButton.setVisibility(View.VISIBLE);
        // For a note created in this session, deleting removes the row that createNote inserted.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });

        // hide the emoji palette when clicking on the title or body
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideEmojiPalette();
            }
        };

        // A focus change updates focusedEditText and closes the palette. Clicks on a field that
        // already has focus close it through clickListener instead.
        titleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    focusedEditText = titleEditText;
                    hideEmojiPalette();
                }
            }
        });

        bodyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    focusedEditText = bodyEditText;
                    hideEmojiPalette();
                }
            }
        });

        bodyEditText.setOnClickListener(clickListener);
        titleEditText.setOnClickListener(clickListener);

        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true for every editor action, so the title consumes all of them. Only
                // NEXT moves focus to the body.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    bodyEditText.requestFocus();
                }
                return true;
            }
        });

        dateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        dateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        bodyEditText.setFilters(filterArray);
        dateEditText.setTypeface(typeface);
        titleEditText.setTypeface(typeface);
        bodyEditText.setTypeface(typeface);

        // don't consume editor actions in the body
        bodyEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves every editor action in the body to default handling.
                return false;
            }
        });

        emotionsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmojiPalette();
            }
        });

        // start in-app-billing activity when user hits button 'upgrade to premium'
        emojiPremiumUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the billing screen. When this activity comes back, onResume refreshes the
                // emoji buttons.
                Intent takeDiaryPremiumIntent = new Intent(getBaseContext(),
                        InAppBillingActivity.class);
                startActivityForResult(takeDiaryPremiumIntent, 0);
            }
        });

        // first check for activity_note id Bundle data
        if (savedInstanceState != null) {
            // After recreation only the id is restored here. The field text comes back through the
            // views' own saved state, so the database is not read again.
            this.noteId = savedInstanceState.getString("noteId");
        } else {
            // get activity_note id using the intent which started this activity
            this.noteId = getIntent().getStringExtra("id");
            // Without an id extra, a new row is inserted first so that later saves and deletes
            // have a target.
            if (this.noteId == null) {
                // new activity_note, so we need to create an row in database beforehand
                // using it to keep track of activity when clicking back and forward etc...
                this.noteId = createNote();
            }
            // load note
            Map<String, String> noteMap = loadNote(this.noteId);
            // The raw stored date goes into the tag, which saveNote and showDatePicker read, while
            // the text shows its long formatted form.
            dateEditText.setText(formatDate(noteMap.get("date")));
            dateEditText.setTag(noteMap.get("date"));
            titleEditText.setText(noteMap.get("title"));
            bodyEditText.setText(noteMap.get("body"));
            Logger.log("Note: " + noteMap);
        }

        // activity_note paper lines
        if (!userInfo.isLinesEnabled()) {
            // FFFFFF (white) because note has no background
            bodyEditText.setLineColor(Color.parseColor("#FFFFFF"));
        }

        // prepare soft input menu (used for emoji palette)
        prepareSoftInput();

        // load ads
        loadAds();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A picker left open survives recreation as a fragment, but its date listener still refers
        // to the previous activity instance. Reattaching it under the tag set in showDatePicker
        // makes picks reach this instance.
        DatePickerDialog datePickerDialog = (DatePickerDialog) getFragmentManager().findFragmentByTag("Datepickerdialog");
        if (datePickerDialog != null) {
            datePickerDialog.setOnDateSetListener(this);
        }
        // Runs on every resume, so the banner and emoji-button state follow changes made
        // elsewhere, such as a purchase.
        updateBannerVisibility();
        updateEmojiButtons();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under the same key that onCreate reads back.
        savedInstanceState.putString("noteId", this.noteId);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
            datePickerDialog = null;
        }
    }

}
