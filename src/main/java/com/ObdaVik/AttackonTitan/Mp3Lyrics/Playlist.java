/*
 * Holds a serializable playlist and two helpers that produce one. PlaylistBuilder collects tracks
 * from parallel arrays and, through build, hands out a plain Playlist copy. PlaylistLoader reads
 * or writes a single Playlist object with Java serialization in an app-private file. Both keep a
 * volatile state that another thread may set to CANCELLED. Once that happens, build returns null
 * and load returns early, and finish keeps a cancel that arrives during a load or save.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata, its tracks and the play position and modes.
 */
public class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String coverArt;
    public int version;
    public String category;
    public long updated;
    /**
     * The list is public and replaceable, so it may be set to null; PlaylistBuilder.addTracks
     * treats null as empty.
     */
    public List<AudioItem> tracks = new ArrayList<>();
    public int currentIndex;
    public boolean repeat;
    public boolean shuffle;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** Copies every field of source; the track list is copied, its items are shared. */
    Playlist(Playlist source) {
        this(source.id, source.title);
        description = source.description;
        artist = source.artist;
        album = source.album;
        coverArt = source.coverArt;
        version = source.version;
        category = source.category;
        updated = source.updated;
        tracks = new ArrayList<>(source.tracks);
        currentIndex = source.currentIndex;
        repeat = source.repeat;
        shuffle = source.shuffle;
    }

    /**
     * Builds a playlist from string arrays, one track per entry. It may be cancelled from another
     * thread, after which build() gives null.
     */
    public static class PlaylistBuilder extends Playlist {
        /**
         * Starts PENDING. addTracks moves it to RUNNING, build to DONE, and cancel, from any
         * thread, to CANCELLED.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistBuilder(String id, String title) {
            super(id, title);
        }

        /** Appends a track (uri=files[i], titles[i], descriptions[i], trackTypes[i]) per file. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled builder stays cancelled, while calling addTracks after build sets
            // RUNNING again.
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            // The old list is copied rather than appended to, so any reference to it stays
            // unchanged.
            List<AudioItem> added = tracks == null ? new ArrayList<AudioItem>() : new ArrayList<>(tracks);
            // titles, descriptions and trackTypes must each be at least as long as files. A cancel
            // during the loop stops appending and keeps the tracks added so far, and build then
            // returns null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                added.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            tracks = added;
            return this;
        }

        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoadState.DONE;
            // Returns a plain Playlist copy, not the builder, so the result carries no builder
            // state and later addTracks calls do not change it.
            return new Playlist(this);
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist in an app-private file. timestamp is the time the file was
     * saved, taken from the file itself.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so a caller can set CANCELLED from another thread; load and finish
         * both respect it.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Stays 0 until a load succeeds; save does not set it.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is absent. Content that is not a playlist
         * leaves the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            // The file handle is taken only to read lastModified after a successful read.
            File file = context.getFileStreamPath(filename);
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                playlist = (Playlist) in.readObject();
                timestamp = file.lastModified();
                finish(LoadState.DONE);
            } catch (ClassNotFoundException | ClassCastException e) {
                finish(LoadState.FAILED);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                // playlist may be null for a loader made without one and never loaded. A later
                // load then reads back null and ends with state DONE.
                out.writeObject(playlist);
                finish(LoadState.DONE);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        /** A cancel that arrived meanwhile is kept. */
        private void finish(LoadState end) {
            if (!isCancelled()) {
                state = end;
            }
        }

        public Playlist createPlaylist(Context context) {
            // Returns the playlist given to the constructor or the one assigned by the last
            // successful load, and null if there is neither.
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
