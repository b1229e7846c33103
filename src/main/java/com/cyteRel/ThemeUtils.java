/*
 * Reads colours and style ids from a context's theme, so that controls can be tinted to match
 * whatever theme that context carries.
 */
package com.cyteRel;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and themes read from theme attributes.
 */
final class ThemeUtils {

    /**
     * The style an attribute points at, or 0 when it points at none.
     */
    static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Because resolveAttribute is told not to follow references, an attribute that points at a
        // style keeps that style's id in data. A missing attribute, or one holding a plain value
        // such as a colour, gives 0.
        return context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    static Context resolveThemeContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0xDFFFFFFF);
    }

    /**
     * Text colour of a themed context, for the controls in their default state.
     */
    static int defaultTint(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * Secondary text colour of a themed context, which sets a control's other state apart.
     */
    static int activeTint(Context context, int defaultTint) {
        // Falls back to the caller's default tint, so a theme without a secondary text colour
        // gives both states the same colour.
        return resolveColor(context, android.R.attr.textColorSecondary, defaultTint);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        int color = array.getColor(0, fallback);
        // The array is recycled only after the colour has been read from it, and it must not be
        // used again after this.
        array.recycle();
        return color;
    }
}
