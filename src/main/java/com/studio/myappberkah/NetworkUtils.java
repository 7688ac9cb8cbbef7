/*
 * Static helpers behind a private constructor. They read system state through
 * AndromoApplication.getContext() on each call, so answers reflect the moment of the call and
 * nothing is kept.
 */
package com.studio.myappberkah;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network and cache checks for code that has no Context of its own; they use the application context.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The audio cache keeps its downloads in the app's files folder: caching works while that
     * folder can be written.
     */
    static boolean isCachingEnabled() {
        File folder = AndromoApplication.getContext().getFilesDir();
        // getFilesDir can give null when the folder cannot be made; that reads as no caching.
        return folder != null && folder.canWrite();
    }

    /**
     * Downloads start only while a network is there to fetch them over.
     */
    static boolean isDownloadAllowed() {
        return isNetworkAvailable();
    }
}
