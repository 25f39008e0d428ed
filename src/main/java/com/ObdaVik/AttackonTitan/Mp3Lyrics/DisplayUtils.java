/*
 * Static, uninstantiable helpers that read orientation and pixel width from the given context's
 * resources on each call, so they follow the current rotation.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {
    private DisplayUtils() {
    }

    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** In pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
