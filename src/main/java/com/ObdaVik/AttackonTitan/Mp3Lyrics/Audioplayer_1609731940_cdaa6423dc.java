/*
 * Adapts AudioplayerActivity to one playlist through static methods of
 * Audioplayer_1609731940_cdaa6423dc_PlaylistManager. It builds a new helper for each lyrics or
 * track-info request and gives each helper this activity. In this class the track fields are read
 * only by trackInfoFields, and nothing here writes them.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.content.Intent;

/**
 * The launcher's player screen, on Audioplayer_1609731940_cdaa6423dc_PlaylistManager.
 */
public class Audioplayer_1609731940_cdaa6423dc extends AudioplayerActivity {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackYear;
    String trackComment;
    boolean trackInfoReady;
    /** The lyrics URL whose fetch failed last. */
    String lyricsErrorUrl;

    @Override
    String playlistPrefix() {
        return Audioplayer_1609731940_cdaa6423dc_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent() {
        return Audioplayer_1609731940_cdaa6423dc_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1609731940_cdaa6423dc_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1609731940_cdaa6423dc_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    LyricsFetcher.LyricsCallback lyricsCallback(AudioItem item) {
        return new AudioItemCallback(this, item);
    }

    @Override
    DialogCallback trackInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable noFileTask(AudioItem item) {
        return new ResetTrackInfoTask(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new ShowTrackErrorTask(this);
    }

    @Override
    String[] trackInfoFields() {
        // The six slots here are title, artist, album, genre, year and comment, whereas the other
        // player screens put different fields in these positions.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackYear, trackComment};
    }
}
