/*
 * A ProgressBar whose indeterminate spinner is tinted white at construction, using the constructor
 * that layout inflation calls with XML attributes.
 */
package com.bratevan.diary.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class WhiteProgressBar extends ProgressBar
{
    public WhiteProgressBar (Context context, AttributeSet attrs)
    {
        super (context, attrs);

        applyWhiteTint();
    }

    private void applyWhiteTint ()
    {
        Drawable indeterminateDrawable = getIndeterminateDrawable();

        // The indeterminate drawable can be null, so the tint is skipped in that case.
        if (indeterminateDrawable != null)
        {
            // SRC_IN keeps the drawable's shape and paints it solid white.
            indeterminateDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
    }

}
