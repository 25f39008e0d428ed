/*
 * Adapts the shared AudioplayerActivity to one playlist. The playlist hooks forward to static
 * methods of Audioplayer_1606116447_9d8aaa73af_PlaylistManager. The lyrics and track-info hooks
 * each build a new helper that receives this activity and, where given, the item. In this class
 * the six info strings are read only by trackInfoFields, and nothing here writes them.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.content.Intent;

/**
 * A player screen on Audioplayer_1606116447_9d8aaa73af_PlaylistManager.
 */
public class Audioplayer_1606116447_9d8aaa73af extends AudioplayerActivity {
    String infoUri;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoLyrics;
    String infoDescription;
    boolean infoDialogShown;
    /** The lyrics URL whose fetch failed last. */
    String fetchErrorMessage;

    @Override
    String playlistPrefix() {
        return Audioplayer_1606116447_9d8aaa73af_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent() {
        return Audioplayer_1606116447_9d8aaa73af_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1606116447_9d8aaa73af_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1606116447_9d8aaa73af_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    LyricsFetcher.LyricsCallback lyricsCallback(AudioItem item) {
        return new AudioItemLyricsCallback(this, item);
    }

    @Override
    DialogCallback trackInfoCallback(AudioItem item) {
        return new AudioItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable noFileTask(AudioItem item) {
        return new AudioItemTrackInfoRunnable(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new UnableToGetTrackInfoRunnable(this);
    }

    @Override
    String[] trackInfoFields() {
        // A new array is built on each call from the fields' current values, so later writes to
        // the fields do not alter an array already returned. A field that was never set appears as
        // null.
        return new String[] {infoUri, infoTitle, infoArtist, infoAlbum, infoLyrics, infoDescription};
    }
}
