/*
 * Drives the shared player screen. onCreate registers a local receiver for the playlist service's
 * and the audio cache's broadcasts. It binds AudioCacheService, which makes CACHE_FILE its current
 * cache, and asks the playlist service to load. onBroadcast then requests an expansion from the
 * resource arrays when no saved playlist exists, or shows the loaded or expanded playlist and
 * passes it to AudioService. For a finished or already cached download it records the local path
 * on the matching track, starts playback when needed and fetches the lyrics. A long press reads
 * the file's tags in a TrackInfoTask while dialog 3 shows, and the subclass's callbacks fill
 * dialog 2.
 */
package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen that every version shares: a grid of the playlist's tracks and their lyrics.
 * It loads the playlist through the version's playlist service (expanding it from the string
 * arrays on the first start), downloads a tapped track through AudioCacheService with autoplay and
 * shows its lyrics, and shows a long-pressed track's info in dialog 2. It hands the playlist it shows
 * to AudioService and keeps the audio cache in CACHE_FILE. Each version names its playlist service
 * and the helpers that take the results.
 */
public abstract class AudioplayerActivity extends Activity {
    /**
     * PLAYLIST_FILE goes into the subclass's load intent; CACHE_FILE is the cache name made
     * current in AudioCacheService once the service is bound.
     */
    static final String PLAYLIST_FILE = "playlist";
    static final String CACHE_FILE = "audio_cache";
    private static final String EXTRA = FileDownloader.EXTRA;
    /**
     * Prefix of the audio cache broadcasts. Only DOWNLOADED and ALREADY_IN_CACHE are registered
     * with it, so any action with this prefix that reaches onBroadcast is one of those two.
     */
    private static final String CACHE_BROADCAST = FileDownloader.PREFIX + ".AudioCache.broadcast.";

    private final TrackAdapter adapter = new TrackAdapter();
    private TextView lyricsView;
    private LyricsFetcher lyricsFetcher;
    /**
     * At most one tag read is kept; stopTrackInfoFetch cancels it before a new one starts or the
     * screen is destroyed.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * The last long-pressed track, set even when it has no file, because the callbacks of both
     * paths end in updateTrackIndex.
     */
    private AudioItem selectedTrack;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcast(intent);
        }
    };
    /**
     * Only points AudioCacheService at CACHE_FILE once it is bound; the binding lasts until
     * onDestroy unbinds it.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ((ServiceBinder<AudioCacheService>) binder).getService().changeCurrent(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /** The action prefix of the version's playlist service. */
    abstract String playlistPrefix();

    /** The version's playlist service's intent that loads PLAYLIST_FILE. */
    abstract Intent loadIntent();

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract LyricsFetcher.LyricsCallback lyricsCallback(AudioItem item);

    abstract DialogCallback trackInfoCallback(AudioItem item);

    /** Shows dialog 2 for a track that has no file. */
    abstract Runnable noFileTask(AudioItem item);

    /** Shows that the track info could not be read. */
    abstract Runnable trackInfoErrorTask();

    /** The lines of dialog 2. */
    abstract String[] trackInfoFields();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView grid = findViewById(R.id.tracks);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);
        lyricsView = findViewById(R.id.lyrics);
        IntentFilter filter = new IntentFilter();
        // The three playlist actions are built from the subclass's prefix, so each version's
        // screen hears only its own playlist service.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(playlistPrefix() + "broadcast." + name);
        }
        filter.addAction(CACHE_BROADCAST + "DOWNLOADED");
        filter.addAction(CACHE_BROADCAST + "ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The receiver is registered before the load is started, so the playlist service's reply
        // can't arrive unheard.
        startService(loadIntent());
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and binding made in onCreate, and cancels a pending lyrics fetch
        // and tag read so their callbacks don't reach a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        if (lyricsFetcher != null) {
            lyricsFetcher.cancel(true);
        }
        stopTrackInfoFetch();
        super.onDestroy();
    }

    private void onBroadcast(Intent intent) {
        String action = intent.getAction();
        // The load found no saved playlist. A new empty one titled from resources becomes current,
        // and the service is asked to expand it from the four string arrays and save it
        // afterwards. The EXPAND intent is a copy of loadIntent with its action replaced, so it
        // keeps the load intent's component and extras.
        if ((playlistPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
            setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
            startService(new Intent(loadIntent()).setAction(playlistPrefix() + "action.EXPAND")
                .putExtra(Audioplayer_1609731940_cdaa6423dc_PlaylistManager.ACTION_EXPAND_PARAM_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1609731940_cdaa6423dc_PlaylistManager.ACTION_EXPAND_PARAM_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1609731940_cdaa6423dc_PlaylistManager.ACTION_EXPAND_PARAM_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1609731940_cdaa6423dc_PlaylistManager.ACTION_EXPAND_PARAM_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1609731940_cdaa6423dc_PlaylistManager.ACTION_EXPAND_PARAM_SAVE_AFTER_EXPANDING, true));
        } else if (action.startsWith(CACHE_BROADCAST)) {
            // Cache broadcasts carry the source URI and the local TO_PATH, and a URI the grid
            // doesn't show is ignored. ALREADY_IN_CACHE starts AudioService here through
            // playIntent; DOWNLOADED starts no playback here.
            AudioItem item = findTrack(intent.getStringExtra(EXTRA + "FROM_URI"));
            if (item != null) {
                item.path = intent.getStringExtra(EXTRA + "TO_PATH");
                if ((CACHE_BROADCAST + "ALREADY_IN_CACHE").equals(action)) {
                    startService(playIntent(item));
                }
                // An unfinished fetch for an earlier track is cancelled before the new one starts,
                // so only one fetch is kept at a time.
                if (lyricsFetcher != null) {
                    lyricsFetcher.cancel(true);
                }
                lyricsFetcher = new LyricsFetcher(lyricsCallback(item));
                lyricsFetcher.fetch(item.uri);
            }
        } else if (currentPlaylist() != null) {
            // Any other registered action is PLAYLIST_LOADED or PLAYLIST_EXPANDED. The playlist is
            // read from the subclass, not from the intent. It is handed to AudioService so that
            // URIs can be resolved there, and its own track list is shown. When no playlist is
            // current, nothing changes.
            AudioService.onPlaylistLoaded(currentPlaylist());
            adapter.show(currentPlaylist().tracks);
        }
    }

    private AudioItem findTrack(String uri) {
        // Searches only the tracks the grid shows, so a cache broadcast that arrives before the
        // playlist is shown finds nothing.
        for (AudioItem item : adapter.tracks) {
            if (item.uri.equals(uri)) {
                return item;
            }
        }
        return null;
    }

    /** The intent that has AudioService play the track. */
    private Intent playIntent(AudioItem item) {
        // Only the URI is sent. AudioService resolves it against the playlist it was handed and
        // plays that track's path, so the track must be in that playlist and have a path.
        return new Intent(this, AudioService.class).putExtra(AudioService.EXTRA_FROM_URI, item.uri);
    }

    /** Downloads the track into the cache; AudioService plays it once it is there. */
    void onTrackTapped(AudioItem item) {
        // The request code is the URI's hash, so each track gets its own PendingIntent. Requests
        // with equal hashes share one PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras
        // with the latest track's. FLAG_IMMUTABLE stops the receiver from filling in or changing
        // the intent.
        startService(new Intent(FileDownloader.PREFIX + ".AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class)
            .putExtra(EXTRA + "FROM_URI", item.uri)
            .putExtra(EXTRA + "AUTOPLAY", true)
            .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(this, item.uri.hashCode(), playIntent(item),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
    }

    /** Reads the track's tags while dialog 3 shows, or shows dialog 2 without them. */
    void onTrackLongPressed(AudioItem item) {
        selectedTrack = item;
        // A path can still be set after its file has been deleted, for instance when the cache
        // evicts it, so the file's existence decides between reading tags and the no-file dialog.
        if (item.path != null && new File(item.path).exists()) {
            // A previous read is cancelled first, so its result can't fill dialog 2 for the wrong
            // track.
            stopTrackInfoFetch();
            showDialog(3);
            trackInfoTask = new TrackInfoTask(trackInfoCallback(item), trackInfoErrorTask());
            trackInfoTask.execute(item.path);
        } else {
            noFileTask(item).run();
        }
    }

    void showLyrics(AudioItem item, LyricsResult result) {
        // The title always heads the view; a null result or null lyrics shows the no_lyrics string
        // in their place.
        lyricsView.setText(item.title + "\n\n" + (result != null && result.lyrics != null ? result.lyrics : getString(R.string.no_lyrics)));
    }

    /**
     * cancel(false) lets a running read finish, but AsyncTask then skips onPostExecute, so neither
     * the callback nor onError runs.
     */
    void stopTrackInfoFetch() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(false);
            trackInfoTask = null;
        }
    }

    /** Makes the long-pressed track the playlist's current one. */
    void updateTrackIndex() {
        Playlist playlist = currentPlaylist();
        // AudioItem keeps Object's identity equals, so only the very object held in the playlist
        // matches; any other object leaves currentIndex as it was.
        if (playlist != null && playlist.tracks.contains(selectedTrack)) {
            playlist.currentIndex = playlist.tracks.indexOf(selectedTrack);
        }
    }

    void updateViews() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is an indeterminate spinner shown while TrackInfoTask reads tags; the
        // subclass's callbacks close it with removeDialog(3).
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            // The message starts empty but not null, so the AlertDialog builds its message view
            // and onPrepareDialog can set the text later.
            AlertDialog info = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage("")
                .setPositiveButton(android.R.string.ok, null).create();
            // Made anew for the next track, with that track's fields.
            info.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    removeDialog(2);
                }
            });
            return info;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Null and empty fields are skipped and the rest are joined with newlines; for
            // example, title "A", artist "" and album "B" give "A\nB".
            StringBuilder text = new StringBuilder();
            for (String field : trackInfoFields()) {
                if (field != null && !field.isEmpty()) {
                    text.append(text.length() > 0 ? "\n" : "").append(field);
                }
            }
            ((AlertDialog) dialog).setMessage(text);
        }
    }

    /** Reads a file's tags off the main thread; a file that can't be read runs onError. */
    private static final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
        /**
         * Read in this order and passed in the same order to TrackInfo: title, artist, album,
         * genre, year.
         */
        private static final int[] KEYS = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_GENRE, MediaMetadataRetriever.METADATA_KEY_YEAR};
        private final DialogCallback callback;
        private final Runnable onError;

        TrackInfoTask(DialogCallback callback, Runnable onError) {
            this.callback = callback;
            this.onError = onError;
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // A RuntimeException from setDataSource or from extraction makes the result null,
                // which sends onPostExecute to onError.
                retriever.setDataSource(paths[0]);
                String[] tags = new String[KEYS.length];
                for (int i = 0; i < KEYS.length; i++) {
                    String tag = retriever.extractMetadata(KEYS[i]);
                    // Missing tags become empty strings, so TrackInfo gets no null fields from
                    // here.
                    tags[i] = tag == null ? "" : tag;
                }
                return new TrackInfo(tags[0], tags[1], tags[2], tags[3], tags[4]);
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    // The retriever is released in every case; the catch covers platforms where
                    // release declares IOException.
                    retriever.release();
                } catch (IOException | RuntimeException ignored) {
                    // nothing is left to free
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            // A null result means the read failed. This runs on the main thread, so both branches
            // may touch dialogs and views.
            if (info != null) {
                callback.onTrackInfo(info);
            } else {
                onError.run();
            }
        }
    }

    /** The grid's cells: a track's title and description; tap and long press act on it. */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Holds the playlist's own list, not a copy, so the paths onBroadcast sets are on the same
         * objects the playlist keeps.
         */
        private List<AudioItem> tracks = new ArrayList<>();

        void show(List<AudioItem> shown) {
            tracks = shown;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_cell, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(item.title);
            ((TextView) holder.itemView.findViewById(R.id.description)).setText(item.description);
            // Listeners are set on every bind, so a recycled cell acts on the track it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTrackTapped(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onTrackLongPressed(item);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
