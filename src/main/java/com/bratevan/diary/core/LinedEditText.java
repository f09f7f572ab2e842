/*
 * Draws ruled lines under the text lines of an editable field, covering the whole visible height
 * even when there is little text. The line colour comes from a resource at construction.
 */
package com.bratevan.diary.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import androidx.appcompat.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.bratevan.diary.R;

public class LinedEditText extends AppCompatEditText {

    private final Rect textBounds = new Rect();
    private final Paint linePaint = new Paint();

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLineColor(context.getResources().getColor(R.color.textEditLineColor));
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int visibleLineCount = getHeight() / getLineHeight(); //количество строк рисуемых на экране
        // Taking the larger count lets short text still fill the field with lines and long text
        // get one line per text line; e.g. height 600 and line height 40 give 15 lines even if
        // only 3 hold text.
        int count = getLineCount() > visibleLineCount ? getLineCount() : visibleLineCount; //если строк с текстом больше, чем количество строк на экране,
                                                                               //то используем их количество

        Rect r = textBounds;

        // The first line's baseline starts the loop, and the left and right of its bounds set each
        // line's width.
        int baseline = getLineBounds(0, r);

        //рисуем линию
        for (int i = 0; i < count; i++) {
            canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, linePaint);
            baseline += getLineHeight();
        }

        // Lines are drawn first so the text is painted over them.
        super.onDraw(canvas);
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
    }

}
