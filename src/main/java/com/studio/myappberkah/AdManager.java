/*
 * Static calls for loading and refreshing a content ad. Every method body is empty, so the
 * container passed to loadContentAd is left untouched.
 */
package com.studio.myappberkah;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here. No ad is ever loaded: the content ad
 * slot stays empty.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout container) {
    }

    static void refresh() {
    }
}
