/*
 * Looks up this package's own PackageInfo and returns its versionName, or an empty string when the
 * package manager cannot find the package.
 */
package com.studio.myappberkah;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version as the manifest declares it.
 */
final class AppVersion {
    private AppVersion() {
    }

    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
