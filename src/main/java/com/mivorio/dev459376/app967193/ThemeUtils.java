package com.mivorio.dev459376.app967193;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads values from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points to, or 0 when the theme does not set it. */
    public static int getThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    public static TypedValue getTypedValue(Context context, int resId) {
        TypedValue value = new TypedValue();
        context.getResources().getValue(resId, value, true);
        return value;
    }

    public static int getColorData(TypedValue value) {
        return value.data;
    }
}
