package com.ObdaVik.AttackonTitan.Mp3Lyrics;

/** Gets the track info that a player screen shows in its info dialog. */
public interface DialogCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
