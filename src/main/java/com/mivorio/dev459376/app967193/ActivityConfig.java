package com.mivorio.dev459376.app967193;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

/**
 * What a screen knows of its place among the app's sections.
 */
public final class ActivityConfig {
    private ActivityConfig() {
    }

    /** The activity's position in activity_000_classes, or -1 when it is not a section. */
    public static int getParentIndex(Activity activity) {
        String[] classNames = activity.getResources().getStringArray(R.array.activity_000_classes);
        String prefix = activity.getPackageName() + ".";
        for (int i = 0; i < classNames.length; i++) {
            if (activity.getClass().getName().equals(prefix + classNames[i])) {
                return i;
            }
        }
        return -1;
    }

    /** The theme's primary colour. */
    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true);
        return value.data;
    }

    /** The name shown for the app in texts such as "listening to …". */
    public static String getThemeLabel(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
