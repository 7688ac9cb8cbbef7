/*
 * Constants fall into groups by job: LOADING and its outcomes, EXPANDING and its outcomes, SAVING
 * and its outcomes, with UNKNOWN first.
 */
package com.studio.myappberkah;

/**
 * The stages of a playlist manager's LOAD, EXPAND and SAVE jobs. The managers store the name in
 * shared preferences and read it back with valueOf, so a renamed constant no longer reads.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
