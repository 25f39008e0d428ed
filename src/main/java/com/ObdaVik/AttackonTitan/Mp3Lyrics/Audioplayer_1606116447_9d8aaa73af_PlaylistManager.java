/*
 * Loads, expands and saves a playlist on an IntentService worker thread, driven by intents
 * carrying ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL, and reports each outcome as a
 * local broadcast. The static currentPlaylist is the state the actions share: a successful load
 * sets it, expand reads and replaces it, and save reads it, so expanding or saving before any load
 * ends in an error broadcast. Every status change goes through setStatus, which keeps it in a
 * volatile field and persists it to shared preferences, where readStatus and the is... helpers
 * read it. Cancel is handled in onStartCommand on the main thread, so it can flag work already
 * running.
 */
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

public class Audioplayer_1606116447_9d8aaa73af_PlaylistManager extends IntentService {
    /**
     * Returns the prefix that begins every ACTION_ and BROADCAST_ constant below.
     */
    public static String getActionPrefix() {
        return "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1606116447_9d8aaa73af.PlaylistManager.";
    }
    /**
     * Preferences file used by both writeStatus and static readStatus, so other components read
     * the status this service wrote.
     */
    private static final String PREFS_NAME =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1606116447_9d8aaa73af.PlaylistManager";
    public Audioplayer_1606116447_9d8aaa73af_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1606116447_9d8aaa73af_PlaylistManager");
    }
    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent assigns it on the worker thread; it holds the loader of the latest load or
     * save.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only while expanding, before the resource arrays are read, so a cancel can reach it
     * during addTracks.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status passed to setStatus; sendErrorBroadcast and the not-loaded broadcast report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public static final String ACTION_LOAD =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1606116447_9d8aaa73af.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1606116447_9d8aaa73af.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1606116447_9d8aaa73af.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1606116447_9d8aaa73af.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1606116447_9d8aaa73af.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1606116447_9d8aaa73af.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1606116447_9d8aaa73af.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1606116447_9d8aaa73af.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1606116447_9d8aaa73af.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.FILENAME";
    /**
     * Maximum file age for a load; when absent onHandleIntent uses one day, and a value of zero or
     * below disables the staleness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only together with a non-empty filename; see the saveAfterExpanding computation.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static, so a playlist loaded by one service instance is still there for the next expand or
     * save.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A loader used for saving is left running while status is SAVING; only a load in progress
        // is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags,
                              int startId) {
        if (intent != null) {
            // Handled here rather than in onHandleIntent because the worker thread processes
            // intents one at a time, so a queued cancel would only arrive after the work it should
            // stop. The intent is still passed to super, but onHandleIntent has no branch for it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service at once, which runs onDestroy instead of waiting for the queue
                // to drain.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSeconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once; the error broadcast then has no
                // filename extra when it was null.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    final Playlist playlist =
                            loadPlaylist(filename, maxAgeMilliSeconds);
                    // Cancellation wins even over a successful load; in that case loadPlaylist may
                    // already have notified AudioService, but currentPlaylist is not updated.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist == null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    Playlist newPlaylist = null;
                    final String playlistId = playlist.id;
                    // Callers must supply all four resource IDs; the default 0 is not a valid
                    // resource ID.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" gives false and nothing is saved; a null filename with
                    // the extra true gives true, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cancel already flagged: report with the current playlist's id and skip
                    // building.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else {
                        final Resources resources =
                                getResources();
                        // If resources are null, newPlaylist stays null and the ERROR_EXPANDING
                        // branch below runs.
                        if (resources != null) {
                            // The new playlist keeps the current one's id, title, description,
                            // cover art, category and version, and takes its tracks from the four
                            // parallel resource arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistBuilder builder = expander;
                            builder.description = playlist.description;
                            builder.coverArt = playlist.coverArt;
                            builder.category = playlist.category;
                            builder.version = playlist.version;
                            newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Checked before the null result, so a cancel during addTracks is reported as
                    // cancelled, not as an error.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // currentPlaylist is replaced just below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // Saving runs only after the expanded broadcast, so receivers first get
                        // PLAYLIST_EXPANDED and then either PLAYLIST_SAVED or ERROR, with status
                        // moving through SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null currentPlaylist or filename leads savePlaylist to ERROR_SAVING and an
                // error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }
    /**
     * Returns a playlist only when the load is neither cancelled nor failed and the file is fresh;
     * otherwise it returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        Playlist localPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before loading, so time spent reading the file does not count toward its age.
            final long currentTimeMilliSeconds =
                    System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load sets no status here; status stays LOADING and onHandleIntent
            // detects the cancel through the loader.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long fileTimeMilliSeconds =
                        loader.timestamp;
                final long fileAgeMilliSeconds =
                        currentTimeMilliSeconds - fileTimeMilliSeconds;
                // Example: with a one-day limit of 86,400,000 ms and a file timestamp two days
                // back, the age is 172,800,000 ms and exceeds the limit, so the result is STALE
                // and null. A negative age, meaning a timestamp in the future, is stale too.
                if (((maxAgeMilliSeconds > 0))
                        && ((fileAgeMilliSeconds < 0) ||
                        (fileAgeMilliSeconds > maxAgeMilliSeconds))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    localPlaylist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(localPlaylist);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException exception) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
    }
    /**
     * Requires a non-null playlist and a non-empty filename; either way exactly one SAVED or ERROR
     * broadcast is sent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader; onDestroy skips cancelling it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }
    /**
     * Every status change goes through here so the field and the persisted copy stay equal.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        writeStatus(KEY_STATUS, playlistStatus);
    }
    private void writeStatus(String key, PlaylistStatus playlistStatus) {
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously on the worker thread, so a readStatus right after
                // sees the new value.
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when nothing was stored yet. valueOf throws for a string that is not a
     * constant name; writeStatus stores only name() values, so renaming an enum constant breaks
     * reading values stored earlier.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(KEY_STATUS)) {
            final String statusString =
                    preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            localPlaylistStatus =
                    PlaylistStatus.valueOf(statusString);
        }
        return localPlaylistStatus;
    }
    /**
     * Reads the persisted status, not the field, so callers need no service instance; the result
     * is the last status written even if the service has since stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    /**
     * True only for LOADING or EXPANDING, read from preferences like isExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    /**
     * True only for SAVING or EXPANDING, read from preferences like isExpanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent =
                new Intent(ACTION_LOAD, null, context, Audioplayer_1606116447_9d8aaa73af_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 turns off the staleness check, so a file of any age loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Carries only the filename; the playlist itself is still in currentPlaylist.
     */
    private void sendSavedBroadcast(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Reports the status as it is when sending, so callers must call setStatus first; filename and
     * id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String id) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
