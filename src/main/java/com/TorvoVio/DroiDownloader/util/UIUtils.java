/*
 * Static helpers that read the screen configuration and SDK level at call time, so UI code can
 * branch on device class and platform version.
 */
package com.TorvoVio.DroiDownloader.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

/**
 * General, UI specific utilities
 *
 */
public class UIUtils {
    /**
     * Masks screenLayout to its size bits; a large but not extra-large screen, or any
     * pre-Honeycomb device, returns false.
     */
    public static boolean isTablet(Resources res) {
        return ((res.getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    }

    public static boolean isICS() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }
}
