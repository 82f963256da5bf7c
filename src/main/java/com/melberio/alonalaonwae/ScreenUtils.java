/*
 * Answers two questions about the display from a Context's resources: whether the current
 * configuration is landscape, and the length of the screen's shorter side in pixels.
 */
package com.melberio.alonalaonwae;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The display's width in portrait: its shorter side, in pixels. */
    public static int getPortraitWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Both 1080 by 1920 and 1920 by 1080 give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
