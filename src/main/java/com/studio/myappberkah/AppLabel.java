/*
 * Resolves the application's label: getLabelId reads the manifest's labelRes, and getLabel turns
 * such an id into text.
 */
package com.studio.myappberkah;

import android.content.Context;

/**
 * The app's name, as the manifest labels the application.
 */
final class AppLabel {
    private AppLabel() {
    }

    /** The string resource of the application's label. */
    static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
