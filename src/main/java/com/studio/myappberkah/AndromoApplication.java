/*
 * Application entry point: it installs MultiDex as the base context attaches, then onCreate stores
 * the application context and resources in static fields and runs AppInitializer.
 * configureTracking uses that stored context, so it needs onCreate to have run. getContext returns
 * null until then.
 */
package com.studio.myappberkah;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {
    private static Context context;

    private static Resources resources;

    public static Context getContext() {
        return context;
    }

    static void configureTracking(boolean optedOut) {
        if (optedOut) {
            AnalyticsManager.disable();
        } else {
            AnalyticsManager.enable(context);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes from secondary dex files can be
        // loaded during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resources = this.getResources();
        AndromoApplication.context = this.getApplicationContext();

        AppInitializer.initialize();
    }
}
