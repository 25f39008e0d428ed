package com.ObdaVik.AttackonTitan.Mp3Lyrics;

/**
 * The state of a playlist service's last operation. The names are stored in shared preferences,
 * so they must stay stable.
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
