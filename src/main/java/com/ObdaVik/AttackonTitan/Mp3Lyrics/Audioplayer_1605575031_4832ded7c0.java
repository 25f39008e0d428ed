/*
 * Binds the shared player screen to Audioplayer_1605575031_4832ded7c0_PlaylistManager and supplies
 * the callbacks the screen runs. The lyrics callback shows the lyrics for the item it captured and
 * keeps the last failure text. The tag callback and NoFileTask fill the info fields, make the
 * long-pressed track current and open dialog 2, whose lines come from trackInfoFields. The error
 * task closes the progress dialog and shows a toast. The info fields are shared state, rewritten
 * before each opening of dialog 2.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen on Audioplayer_1605575031_4832ded7c0_PlaylistManager, with its own helper classes.
 */
public class Audioplayer_1605575031_4832ded7c0 extends AudioplayerActivity {
    /**
     * Lines of dialog 2, read by onPrepareDialog in this order. Null or empty ones are left out,
     * so infoComment, which both fillers set to empty, never shows.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Set to true each time dialog 2 is filled; nothing here resets it.
     */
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

    /**
     * A fresh array on each call, in a fixed order: title, artist, album, year, comment,
     * description.
     */
    @Override
    String[] trackInfoFields() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription};
    }

    /**
     * Lyrics callback tied to one player and the item the lyrics were requested for.
     */
    static final class ItemLyricsCallback implements LyricsFetcher.LyricsCallback {
        final Audioplayer_1605575031_4832ded7c0 owner;
        final AudioItem item;

        ItemLyricsCallback(Audioplayer_1605575031_4832ded7c0 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(LyricsResult result) {
            // Passes on the item captured at request time, not whatever is playing when the result
            // arrives.
            owner.showLyrics(item, result);
        }

        @Override
        public final void onState(String text, int state) {
            // only NOT_FOUND and IO_ERROR update the shown message
            if (state == LyricsFetcher.NOT_FOUND || state == LyricsFetcher.IO_ERROR) {
                // Other codes leave the previous message in place.
                owner.lyricsMessage = text;
            }
        }
    }

    static final class ItemTrackInfoCallback implements DialogCallback {
        final Audioplayer_1605575031_4832ded7c0 owner;
        final AudioItem item;

        ItemTrackInfoCallback(Audioplayer_1605575031_4832ded7c0 audioplayer, AudioItem audio_item) {
            owner = audioplayer;
            item = audio_item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            // Closes the progress dialog and drops the finished task, so a later long press starts
            // afresh.
            owner.removeDialog(3);
            owner.stopTrackInfoFetch();
            // Title and description come from the playlist item, not from the tags; only artist,
            // album and year come from the file, and the genre tag is not shown.
            owner.infoTitle = item.title;
            if (trackinfo != null) {
                owner.infoArtist = trackinfo.artist;
                owner.infoAlbum = trackinfo.album;
                owner.infoYear = trackinfo.year;
            } else {
                // A null trackinfo is filled like a missing file, though TrackInfoTask passes only
                // results that aren't null.
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoYear = "";
            }
            owner.infoComment = "";
            owner.infoDescription = item.description;
            owner.updateTrackIndex();
            // Every info field and trackInfoShown is set before showDialog(2) is called.
            owner.trackInfoShown = true;
            owner.updateViews();
            owner.showDialog(2);
        }
    }

    static final class NoFileTask implements Runnable {
        final Audioplayer_1605575031_4832ded7c0 owner;
        final AudioItem item;

        NoFileTask(Audioplayer_1605575031_4832ded7c0 audioplayer, AudioItem audio_item) {
            owner = audioplayer;
            item = audio_item;
        }

        @Override
        public final void run() {
            // Same steps as ItemTrackInfoCallback, with empty tag fields; when this runs from a
            // long press on a track with no file, no dialog 3 or read was started, so these two
            // calls find nothing to stop.
            owner.removeDialog(3);
            owner.stopTrackInfoFetch();
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
            owner.infoComment = "";
            owner.infoDescription = item.description;
            owner.updateTrackIndex();
            owner.trackInfoShown = true;
            owner.updateViews();
            owner.showDialog(2);
        }
    }

    static final class TrackInfoErrorTask implements Runnable {
        final Audioplayer_1605575031_4832ded7c0 owner;

        TrackInfoErrorTask(Audioplayer_1605575031_4832ded7c0 audioplayer) {
            owner = audioplayer;
        }

        @Override
        public final void run() {
            // Leaves the info fields and dialog 2 as they were; the failed task stays in
            // trackInfoTask until the next stopTrackInfoFetch.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
