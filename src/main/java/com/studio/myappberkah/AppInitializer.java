/*
 * Reads the analytics opt-out preference and hands it to AndromoApplication.configureTracking. A
 * key that was never written counts as not opted out.
 */
package com.studio.myappberkah;

import android.preference.PreferenceManager;

/**
 * Start-up work run from AndromoApplication.onCreate, once the application context is set.
 */
final class AppInitializer {
    /** Default shared preferences key of the user's analytics opt-out choice. */
    static final String PREF_ANALYTICS_OPT_OUT = "analytics_opt_out";

    private AppInitializer() {
    }

    static void initialize() {
        boolean optedOut = PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getContext())
                .getBoolean(PREF_ANALYTICS_OPT_OUT, false);
        AndromoApplication.configureTracking(optedOut);
    }
}
