/*
 * An immutable value: every field is final and fixed at construction, and empty() hands out the
 * same instance every time, so an identity check such as assertSame can recognise "no data".
 */
package com.studio.myappberkah;

/**
 * A live stream's figures as its Shoutcast status page gives them. empty() is the one shared
 * "no data" value: the screens tell it apart by reference.
 */
public class StreamInfo {
    /**
     * Its empty title keeps getSongTitle non-null even for the shared no-data value.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while the stream is on the air, 0 when not. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    /**
     * Package-private, so only classes in this package, such as the status-page parser, build
     * these.
     */
    StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
               int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song being sent; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
