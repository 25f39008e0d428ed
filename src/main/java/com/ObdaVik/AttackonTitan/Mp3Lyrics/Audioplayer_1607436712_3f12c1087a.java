/*
 * Adapts AudioplayerActivity to one playlist and carries its own helpers for lyrics and track
 * info. Playlist hooks forward to static methods of
 * Audioplayer_1607436712_3f12c1087a_PlaylistManager. The other hooks build helpers that hold this
 * activity and write its fields directly. ItemTrackInfoCallback and NoFileTask both fill the six
 * edit fields, set showingEditDialog and then open dialog 2, while trackInfoFields hands those
 * fields back in a fixed order.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen on Audioplayer_1607436712_3f12c1087a_PlaylistManager, with its own helper classes.
 */
public class Audioplayer_1607436712_3f12c1087a extends AudioplayerActivity {
    /**
     * The six edit strings are written by the two helpers that open dialog 2, and trackInfoFields
     * reads them back in the order title, artist, album, year, comment, path.
     */
    String editTitle;
    String editArtist;
    String editAlbum;
    String editYear;
    String editComment;
    String editPath;
    /**
     * Both helpers that open dialog 2 set this to true, and no code in this class resets it.
     */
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
        return new ItemLyricsCallback(this, item);
    }

    @Override
    DialogCallback trackInfoCallback(AudioItem item) {
        return new ItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable noFileTask(AudioItem item) {
        return new NoFileTask(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new TrackInfoErrorTask(this);
    }

    @Override
    String[] trackInfoFields() {
        return new String[] {editTitle, editArtist, editAlbum, editYear, editComment, editPath};
    }

    /**
     * Callback for a lyrics fetch started for item.
     */
    static final class ItemLyricsCallback implements LyricsFetcher.LyricsCallback {
        final Audioplayer_1607436712_3f12c1087a player;
        final AudioItem item;

        ItemLyricsCallback(Audioplayer_1607436712_3f12c1087a player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onResult(LyricsResult result) {
            // The item passed on is the one captured when this callback was made, not whichever
            // track is current when the result arrives. result.lyrics is null when none were found
            // or the fetch failed.
            player.showLyrics(item, result);
        }

        @Override
        public final void onState(String url, int code) {
            // Only IO_ERROR and NOT_FOUND store the url. Other codes leave lyricsUrl unchanged.
            if((code == LyricsFetcher.IO_ERROR) || (code == LyricsFetcher.NOT_FOUND)) {
                // LyricsFetcher calls onState only from its main-thread hooks, so this write runs
                // on the activity's UI thread.
                player.lyricsUrl = url;
            }
        }
    }

    /**
     * Receives the tags read for item, fills the edit fields and then opens dialog 2.
     */
    static final class ItemTrackInfoCallback implements DialogCallback {
        final Audioplayer_1607436712_3f12c1087a player;
        final AudioItem item;

        ItemTrackInfoCallback(Audioplayer_1607436712_3f12c1087a player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        /**
         * Title and path always come from item, and comment is always cleared. A null trackInfo leaves
         * artist, album and year empty rather than null.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed and the tag fetch is stopped before any field changes, the same
            // opening steps NoFileTask uses.
            player.removeDialog(3);
            player.stopTrackInfoFetch();
            player.editTitle = item.title;
            if(trackInfo != null) {
                player.editArtist = trackInfo.artist;
                player.editAlbum = trackInfo.album;
                player.editYear = trackInfo.year;
            }
            else {
                player.editArtist = "";
                player.editAlbum = "";
                player.editYear = "";
            }

            player.editComment = "";
            player.editPath = item.path;
            player.updateTrackIndex();
            // The flag is set before showDialog(2).
            player.showingEditDialog = true;
            player.updateViews();
            player.showDialog(2);
        }
    }

    /**
     * Runs exactly the steps of ItemTrackInfoCallback.onTrackInfo(null), in the same order, as a
     * Runnable, so both paths leave the activity in the same state.
     */
    static final class NoFileTask implements Runnable {
        final Audioplayer_1607436712_3f12c1087a player;
        final AudioItem item;

        NoFileTask(Audioplayer_1607436712_3f12c1087a player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        /**
         * Opens dialog 2 with only title and path from item, and with artist, album, year and comment
         * empty.
         */
        @Override
        public final void run() {
            player.removeDialog(3);
            player.stopTrackInfoFetch();
            player.editTitle = item.title;
            player.editArtist = "";
            player.editAlbum = "";
            player.editYear = "";
            player.editComment = "";
            player.editPath = item.path;
            player.updateTrackIndex();
            player.showingEditDialog = true;
            player.updateViews();
            player.showDialog(2);
        }
    }

    /**
     * Unlike the other two helpers, it neither stops the tag fetch nor touches the edit fields or
     * showingEditDialog.
     */
    static final class TrackInfoErrorTask implements Runnable {
        final Audioplayer_1607436712_3f12c1087a player;

        TrackInfoErrorTask(Audioplayer_1607436712_3f12c1087a player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed first.
            player.removeDialog(3);
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
