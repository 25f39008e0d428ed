package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for asynchronously handling operations on
 * a playlist on a background thread.
 */
public class Audioplayer_1609731940_cdaa6423dc_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with other components. Only a
     * successful load or expand, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * The preferences file used by saveStatus and readStatus is named after this prefix without
     * its trailing dot, so changing it orphans any stored status.
     */
    public static String getActionPrefix() {
        return "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1609731940_cdaa6423dc.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Accepted actions for a {@link Intent} passed to
     * {@link #onHandleIntent(Intent)}.
     */
    private static final String ACTION_LOAD =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1609731940_cdaa6423dc.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1609731940_cdaa6423dc.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1609731940_cdaa6423dc.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1609731940_cdaa6423dc.PlaylistManager.action.CANCEL";


    /** Parameters for a {@link #ACTION_LOAD} {@link Intent}. */
    public static final String ACTION_LOAD_PARAM_FILENAME =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.FILENAME";
    /**
     * A missing extra means 86400000 ms (24 h); zero or a negative value turns the age check in
     * loadPlaylist off.
     */
    public static final String ACTION_LOAD_PARAM_MAX_AGE_MILLISECS =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Parameters for a {@link #ACTION_EXPAND} {@link Intent}. */
    public static final String ACTION_EXPAND_PARAM_FILES_RES_ID =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.FILES_RES_ID";
    public static final String ACTION_EXPAND_PARAM_TITLES_RES_ID =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.TITLES_RES_ID";
    public static final String ACTION_EXPAND_PARAM_DESCRIPTIONS_RES_ID =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String ACTION_EXPAND_PARAM_TRACK_TYPES_RES_ID =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Ignored when the filename extra is empty. The filename is read under
     * ACTION_LOAD_PARAM_FILENAME, which holds the same key string as PARAM_FILENAME.
     */
    public static final String ACTION_EXPAND_PARAM_SAVE_AFTER_EXPANDING =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Filename parameter shared by several actions and broadcasts. */
    public static final String PARAM_FILENAME =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.FILENAME";

    /**
     * The id of the current playlist, broadcasted with the
     * {@link #BROADCAST_PLAYLIST_EXPANDED} and
     * {@link #BROADCAST_PLAYLIST_LOADED} broadcasts.
     */
    public static final String PARAM_PLAYLIST_ID =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.PLAYLIST_ID";
    /** The playlist status, broadcasted with the {@link #BROADCAST_PLAYLIST_NOT_LOADED} broadcast. */
    public static final String PARAM_STATUS =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.STATUS";
    /**
     * Broadcasts that this service can send and that an
     * {@link android.content.BroadcastReceiver} must be registered for to handle the appropriate
     * broadcasts.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1609731940_cdaa6423dc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1609731940_cdaa6423dc.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1609731940_cdaa6423dc.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1609731940_cdaa6423dc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1609731940_cdaa6423dc.PlaylistManager.broadcast.ERROR";

    /**
     * Used to flag that the operation in an active operation is cancelled. Note that if no
     * operation is active this flag will remain set.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Mirrored into SharedPreferences by setStatus so the static status checks can read it without
     * a service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1609731940_cdaa6423dc_PlaylistManager() {
        super("Audioplayer_1609731940_cdaa6423dc_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any operation that is still reading, writing or expanding.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // Skipped while status is SAVING, so onDestroy leaves an ongoing write running.
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while onHandleIntent is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing in this class clears the flag, so later LOAD and EXPAND intents handled by
            // this instance are reported as cancelled.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Terminate the service.
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Do the work of the service depending on the contents of the given {@link Intent}.
     *
     * @param intent Intent, may be null.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so a missing filename moves LOADING to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(ACTION_LOAD_PARAM_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(ACTION_LOAD_PARAM_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancelled expander left over from an earlier EXPAND also blocks this load,
                    // because playlistExpander is never cleared.
                    if (!cancelled &&
                            ((playlistLoader == null
                                    || !playlistLoader.isCancelled())
                                    && (playlistExpander == null
                                    || !playlistExpander.isCancelled()))) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, so receivers calling getCurrentPlaylist
                            // see the loaded playlist.
                            Audioplayer_1609731940_cdaa6423dc_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(PARAM_FILENAME, filename);
                            broadcast.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        } else {
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(PARAM_STATUS, status.name());
                            broadcast.putExtra(PARAM_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist; the expansion works from this one even if
                // currentPlaylist changes meanwhile.
                Playlist playlist, oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String currentPlaylistId = oldPlaylist.id;
                    // All four resource ids must be supplied; the default 0 is not a valid array
                    // id for getStringArray.
                    final int filesResId = intent.getIntExtra(ACTION_EXPAND_PARAM_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(ACTION_EXPAND_PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(ACTION_EXPAND_PARAM_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypesResId = intent.getIntExtra(ACTION_EXPAND_PARAM_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(ACTION_LOAD_PARAM_FILENAME);
                    // A null filename passes this check, so the later savePlaylist call ends in
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(ACTION_EXPAND_PARAM_SAVE_AFTER_EXPANDING,
                            false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        Resources resources;
                        if ((resources = getResources()) != null) {
                            // The builder keeps the old id and name, so the expanded playlist has
                            // the same id as the one it replaces.
                            this.playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                    oldPlaylist.title);
                            // Resource arrays holding the files, titles, descriptions and
                            // track types of the tracks to add.
                            final String[] fileUrls = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.artist = oldPlaylist.artist;
                            playlistExpander.coverArt = oldPlaylist.coverArt;
                            playlistExpander.category = oldPlaylist.category;
                            playlist = playlistExpander.addTracks(fileUrls, titles, descriptions,
                                    trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }

                    // Cancellation wins even when build returned a playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify the audio service.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Switched before sending, so receivers reading getCurrentPlaylist get
                        // the expanded playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                        // Runs after the broadcast; status then goes EXPANDED, SAVING, then SAVED
                        // or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                } else {
                    // No current playlist to expand, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist p = currentPlaylist;
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                    // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Load the playlist at the given {@code filename} using the given {@code maxAgeMillisecs}.
     *
     * @param filename      The filename to load.
     * @param maxAgeMillisecs The max age in milliseconds of the loaded playlist.
     *
     * @return The loaded playlist or {@code null} if loading fails.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            // Taken before reading so the time spent reading does not add to the age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled read returns null and leaves status at LOADING; a failed one sets
            // ERROR_LOADING.
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                final long age = now - playlistLoader.timestamp;
                // Example: max age 86400000 and a timestamp two hours old gives age 7200000,
                // so FRESH. A timestamp in the future gives a negative age and counts as STALE
                // unless the check is off.
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Notify the audio service of the loaded playlist.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // Must stay before the IOException clause, since FileNotFoundException is its
            // subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Save the given {@code playlist} with the given {@code filename}.
     *
     * @param playlist The playlist to be saved.
     * @param filename The filename used to save it.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING below.
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replaces the loader, so a CANCEL during the write targets this writer.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the playlistManager {@link PlaylistStatus} to the given {@code status}.
     *
     * @param status The new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every change is persisted synchronously; callers run on the worker thread, where
        // blocking is acceptable.
        saveStatus("STATUS", status);
    }

    /**
     * Save the given {@code value} of the {@link PlaylistStatus} under the given {@code key}.
     *
     * @param key   The string key.
     * @param value the status value.
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        // Must produce the same file name as readStatus: the action prefix without its last
        // character.
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit() writes the status synchronously.
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Read and return the {@link PlaylistStatus} of the playlistManager.
     *
     * @return The audio playlistManager status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for a stored name that is no longer a
                // PlaylistStatus constant, so constant names must stay stable.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Check if a playlist is being expanded.
     *
     * @return true when the playlistManager is doing some expansion work, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, which stays in preferences after the service
        // stops.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if a playlist is being loaded or expanded.
     *
     * @return true when the service is loading or expanding the playlist,
     * false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if a playlist is being saved or expanded.
     *
     * @return true when the service is saving or expanding the playlist,
     * false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Create the Intent to start this {@link IntentService} with the given parameters for this
     * service.
     *
     * @param context Context, Context: Activity or Context in which this is called.
     * @param fileName  String: the fileName of the playlist to load.
     *
     * @return The intent that can be used to start this service.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Audioplayer_1609731940_cdaa6423dc_PlaylistManager.ACTION_LOAD, null, context,
                Audioplayer_1609731940_cdaa6423dc_PlaylistManager.class);
        intent.putExtra(ACTION_LOAD_PARAM_FILENAME, fileName);
        // Zero turns the age check off, so any readable file is loaded.
        intent.putExtra(ACTION_LOAD_PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcast a result of the various actions possible with
     * {@link #BROADCAST_PLAYLIST_SAVED} broadcast.
     *
     * @param filename The filename used to save the playlist.
     */
    private void broadcastSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PARAM_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Broadcast a result of the various actions possible with
     * {@link #BROADCAST_ERROR} broadcast.
     *
     * @param filename The filename of the current playlist.
     * @param id       The id of the current playlist.
     */
    private void broadcastError(final String filename, final String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, which tells receivers which step failed.
        broadcast.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(PARAM_FILENAME, filename);
        }
        if (id != null) {
            broadcast.putExtra(PARAM_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(broadcast);
    }
}
