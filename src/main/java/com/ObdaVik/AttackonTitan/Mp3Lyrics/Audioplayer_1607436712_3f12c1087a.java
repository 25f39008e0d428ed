package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.content.Intent;

/**
 * A player screen on Audioplayer_1607436712_3f12c1087a_PlaylistManager; its helpers are the
 * Audioplayer_1607436712_3f12c1087a$16 to $19 classes, which reach it through the access$ methods of
 * AudioplayerActivity.
 */
public class Audioplayer_1607436712_3f12c1087a extends AudioplayerActivity {
    String editTitle;
    String editArtist;
    String editAlbum;
    String editYear;
    String editComment;
    String editPath;
    boolean showingEditDialog;
    /** The lyrics URL whose fetch failed last. */
    String lyricsUrl;

    @Override
    String playlistPrefix() {
        return Audioplayer_1607436712_3f12c1087a_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent() {
        return Audioplayer_1607436712_3f12c1087a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1607436712_3f12c1087a_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607436712_3f12c1087a_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    LyricsFetcher.LyricsCallback lyricsCallback(AudioItem item) {
        return new Audioplayer_1607436712_3f12c1087a$16(this, item);
    }

    @Override
    DialogCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1607436712_3f12c1087a$17(this, item);
    }

    @Override
    Runnable noFileTask(AudioItem item) {
        return new Audioplayer_1607436712_3f12c1087a$18(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new Audioplayer_1607436712_3f12c1087a$19(this);
    }

    @Override
    String[] trackInfoFields() {
        return new String[] {editTitle, editArtist, editAlbum, editYear, editComment, editPath};
    }
}
