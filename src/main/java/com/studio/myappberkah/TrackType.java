/*
 * The enum constant names double as the spellings found in the resources, which fromName depends
 * on.
 */
package com.studio.myappberkah;

/**
 * The kind of a playlist entry, as the track types string array names it: an audio file in the
 * assets under the playlist's folder, an audio file on the web, a live (Shoutcast) stream, or a
 * podcast feed. A podcast feed is the one kind that is expanded into its episodes.
 */
public enum TrackType {
    ASSET,
    REMOTE,
    SHOUTCAST,
    PODCAST;

    public boolean isLiveStream() {
        return this == SHOUTCAST;
    }

    /**
     * Reads a type as the resource arrays spell it ("asset", "remote", "shoutcast", "podcast", in
     * any case). An empty or unknown name gives the fallback.
     */
    public static TrackType fromName(String name, TrackType fallback) {
        if (name != null) {
            for (TrackType type : values()) {
                // The input is trimmed and matched without regard to case, so " Podcast " gives
                // PODCAST; a null name goes straight to the fallback.
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return fallback;
    }
}
