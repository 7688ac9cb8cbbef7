/*
 * Keeps one process-wide analytics flag: enable sets it, disable clears it and isEnabled reads it.
 * The context passed to enable and the arguments of logScreenView are not used.
 */
package com.studio.myappberkah;

import android.content.Context;

/**
 * Stand-in for the analytics service, which is not rebuilt here. It only keeps whether analytics
 * are enabled, which the About screen reads; nothing is tracked or sent, and the screen views the
 * screens report are dropped.
 */
public final class AnalyticsManager {
    /**
     * Volatile, so a change made on one thread is seen by readers on any other.
     */
    private static volatile boolean enabled;

    private AnalyticsManager() {
    }

    static void enable(Context context) {
        enabled = true;
    }

    static void disable() {
        enabled = false;
    }

    static boolean isEnabled() {
        return enabled;
    }

    static void logScreenView(String title, String type) {
    }
}
