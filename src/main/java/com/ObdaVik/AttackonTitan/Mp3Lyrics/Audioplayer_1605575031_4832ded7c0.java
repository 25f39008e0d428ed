package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.content.Intent;

/**
 * A player screen on Audioplayer_1605575031_4832ded7c0_PlaylistManager; its helpers are the
 * Audioplayer_1605575031_4832ded7c0$16 to $19 classes, which reach it through the access$ methods of
 * AudioplayerActivity.
 */
public class Audioplayer_1605575031_4832ded7c0 extends AudioplayerActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean trackInfoShown;
    /** The lyrics URL whose fetch failed last. */
    String lyricsMessage;

    @Override
    String playlistPrefix() {
        return Audioplayer_1605575031_4832ded7c0_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent() {
        return Audioplayer_1605575031_4832ded7c0_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1605575031_4832ded7c0_PlaylistManager.getPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1605575031_4832ded7c0_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    LyricsFetcher.LyricsCallback lyricsCallback(AudioItem item) {
        return new Audioplayer_1605575031_4832ded7c0$16(this, item);
    }

    @Override
    DialogCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1605575031_4832ded7c0$17(this, item);
    }

    @Override
    Runnable noFileTask(AudioItem item) {
        return new Audioplayer_1605575031_4832ded7c0$18(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new Audioplayer_1605575031_4832ded7c0$19(this);
    }

    @Override
    String[] trackInfoFields() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription};
    }
}
