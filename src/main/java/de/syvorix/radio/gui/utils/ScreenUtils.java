package de.syvorix.radio.gui.utils;

import android.content.Context;

public class ScreenUtils {
    private ScreenUtils() { }

    /**
     * Converts density independent pixels to pixels of the context's screen.
     */
    public static float dp2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
