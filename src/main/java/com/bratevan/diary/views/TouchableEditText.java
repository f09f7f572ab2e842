package com.bratevan.diary.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText whose screens handle touches themselves (the account picker on the first tap); its
 * performClick counts those touches as clicks.
 */
public class TouchableEditText extends AppCompatEditText {

    public TouchableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
