/*
 * A holder of static lookups for the podcast player; its private constructor blocks instances.
 */
package com.studio.myappberkah;

import android.content.Context;

/**
 * The podcast player settings. No setting chooses another player, so the type is always STREAM.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
