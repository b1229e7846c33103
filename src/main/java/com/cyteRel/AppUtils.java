/*
 * Reads the application's label from its manifest info and the theme's primary text colour, both
 * through the given context.
 */
package com.cyteRel;

import android.content.Context;

/**
 * The app's label and its colour.
 */
final class AppUtils {

    /**
     * The application's label; the colour is the one it is shown in, which plain text drops.
     */
    static String getLabel(Context context, int labelColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static int getLabelColor(Context context) {
        // Resolved against the context's theme, so the colour follows the theme of the screen that
        // asks.
        return ThemeUtils.resolveColor(context, android.R.attr.textColorPrimary);
    }
}
