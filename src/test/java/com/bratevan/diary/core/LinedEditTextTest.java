package com.bratevan.diary.core;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinedEditTextTest {

    /** Keeps the lines drawn on it: their baselines and colours. */
    private static class LineCanvas extends Canvas {
        final List<Float> ys = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            ys.add(startY);
            colors.add(paint.getColor());
        }
    }

    @Test
    public void rulesOneLineUnderEachTextLineInTheSetColour() {
        LinedEditText editText = new LinedEditText(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        editText.setText("one\ntwo\nthree\nfour\nfive");
        editText.setLineColor(Color.RED);
        editText.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        editText.layout(0, 0, 400, 10);

        LineCanvas canvas = new LineCanvas();
        editText.draw(canvas);

        // The view is shorter than one line, so the text's five lines set the count.
        assertEquals(5, canvas.ys.size());
        for (int i = 0; i < canvas.ys.size(); i++) {
            assertEquals(Color.RED, (int) canvas.colors.get(i));
            if (i > 0) {
                assertEquals(editText.getLineHeight(), canvas.ys.get(i) - canvas.ys.get(i - 1), 0.01f);
            }
        }
    }
}
