package com.bratevan.diary.core;

import android.graphics.Color;

/**
 * Colours as the settings store them: "#RRGGBB" (or "#AARRGGBB") strings.
 */
public class ColorParser {

    /** The colour of the string, or of the fallback when the string is null or no colour. */
    public static int parseColor(String color, String fallbackColor) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return Color.parseColor(fallbackColor);
        }
    }

    /** "#RRGGBB" of an opaque colour, "#AARRGGBB" otherwise. */
    public static String toHex(int color) {
        if (Color.alpha(color) == 0xFF) {
            return String.format("#%06X", color & 0xFFFFFF);
        }
        return String.format("#%08X", color);
    }
}
