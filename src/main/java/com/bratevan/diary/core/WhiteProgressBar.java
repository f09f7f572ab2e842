/*
 * A progress bar whose indeterminate drawable is tinted white, whichever of the three constructors
 * creates it.
 */
package com.bratevan.diary.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class WhiteProgressBar extends ProgressBar {
    public WhiteProgressBar(Context context) {
        super(context);
        tintWhite();
    }

    public WhiteProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        tintWhite();
    }

    public WhiteProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tintWhite();
    }

    private void tintWhite() {
        Drawable drawable = getIndeterminateDrawable();
        if (drawable != null) {
            // SRC_IN keeps the drawable's shape and alpha but replaces its colour with white; a
            // bar without an indeterminate drawable is left as is.
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
    }
}
