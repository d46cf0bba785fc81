package com.selratia.adham_slimane;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The style an attribute of the theme points at, or 0.
     */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of a (themed) context.
     */
    static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour given, dimmed by the theme's disabled alpha.
     */
    static int getInactiveColor(Context context, int color) {
        TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float alpha = array.getFloat(0, 0.5f);
        array.recycle();
        return (color & 0x00FFFFFF) | ((int) (((color >>> 24) & 0xFF) * alpha) << 24);
    }

    static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
