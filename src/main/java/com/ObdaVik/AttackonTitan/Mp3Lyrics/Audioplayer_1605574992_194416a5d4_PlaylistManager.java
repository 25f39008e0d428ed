/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks a branch by action and calls
 * handleActionLoad, handleActionExpand or savePlaylist, which share the static currentPlaylist and
 * the volatile loader and expander fields. Every status change goes through setStatus, which also
 * writes it to SharedPreferences so the static getStatus, isLoading, isExpanding and isSaving
 * helpers work without a service instance. A CANCEL intent is acted on in onStartCommand on the
 * main thread, while earlier work may still be running. An expand works on currentPlaylist, so it
 * needs an earlier successful load or a setCurrentPlaylist call.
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

public class Audioplayer_1605574992_194416a5d4_PlaylistManager extends IntentService
{
    private static final String EXTRA_PREFIX = "com.ExampleApps.AttackonTitan.Mp3Lyrics.PlaylistManager.extra";
    /**
     * Each action and broadcast name below starts with one of these prefixes, so the names stay
     * distinct from those of other components.
     */
    private static final String ACTION_PREFIX = "com.ExampleApps.AttackonTitan.Mp3Lyrics.Audioplayer_1605574992_194416a5d4.PlaylistManager.action";
    private static final String BROADCAST_PREFIX = "com.ExampleApps.AttackonTitan.Mp3Lyrics.Audioplayer_1605574992_194416a5d4.PlaylistManager.broadcast";
    public static final String LOAD_PLAYLIST = ACTION_PREFIX + '.' + "LOAD";
    public static final String EXPAND_PLAYLIST = ACTION_PREFIX + '.' + "EXPAND";
    public static final String SAVE_PLAYLIST = ACTION_PREFIX + '.' + "SAVE";
    public static final String CANCEL_ACTION = ACTION_PREFIX + '.' + "CANCEL";
    /**
     * Extra keys shared by the request intents sent to this service and the broadcasts it sends
     * back.
     */
    public static final String FILENAME = EXTRA_PREFIX + '.' + "FILENAME";
    public static final String PLAYLIST_ID = EXTRA_PREFIX + '.' + "PLAYLIST_ID";
    public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + '.' + "MAX_AGE_MILLISECS";
    public static final String FILES_RES_ID = EXTRA_PREFIX + '.' + "FILES_RES_ID";
    public static final String TITLES_RES_ID = EXTRA_PREFIX + '.' + "TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + '.' + "DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + '.' + "TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + '.' + "SAVE_AFTER_EXPANDING";
    public static final String STATUS = EXTRA_PREFIX + '.' + "STATUS";
    /* intents broadcasted by this class: */
    public static final String PLAYLIST_LOADED_ACTION = BROADCAST_PREFIX + '.' + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = BROADCAST_PREFIX + '.' + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_ACTION = BROADCAST_PREFIX + '.' + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_ACTION = BROADCAST_PREFIX + '.' + "PLAYLIST_SAVED";
    public static final String ERROR_ACTION = BROADCAST_PREFIX + '.' + "ERROR";
    /**
     * SharedPreferences file that holds the last status under STATUS_TAG, read back by getStatus.
     */
    private static final String PREFS_NAME = "com.ExampleApps.AttackonTitan.Mp3Lyrics.Audioplayer_1605574992_194416a5d4.PlaylistManager";
    private static final String STATUS_TAG = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives each short-lived service instance and the package-level
     * getters and setters reach it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy and onStartCommand read or change worker state from the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set from onStartCommand on the main thread and checked on the worker thread in the LOAD and
     * EXPAND branches.
     */
    private volatile boolean cancelled;

    /**
     * Returns the shared start of ACTION_PREFIX and BROADCAST_PREFIX, ending in a dot.
     */
    public static String getActionPrefix() { return "com.ExampleApps.AttackonTitan.Mp3Lyrics.Audioplayer_1605574992_194416a5d4.PlaylistManager."; }

    public Audioplayer_1605574992_194416a5d4_PlaylistManager()
    {
        super("Audioplayer_1605574992_194416a5d4_PlaylistManager");
    }

    /**
     * Lets other classes in the package set the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader left over from a save is not marked cancelled, so only load work is stopped
        // here; a running expander is cancelled in all cases.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a CANCEL can reach the
        // loader and expander of an intent already being handled in onHandleIntent.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (CANCEL_ACTION.equals(action))
            {
                cancelled = true;

                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if((expander != null))
                    expander.cancel();

                stopSelf();
            }
        }

        // The CANCEL intent is still handed to the superclass, so it is also queued and later
        // reaches the empty CANCEL branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (LOAD_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // Defaults to one day when the extra is absent; a value of zero or less turns the
                // staleness check in handleActionLoad off.
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = handleActionLoad(filename, maxAge);

                // Checked after the load returns, so a CANCEL that arrived during the load sends
                // ERROR_ACTION with CANCELLED_LOADING even if a playlist was built.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before broadcasting so receivers that call getCurrentPlaylist get the
                    // new playlist.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(FILENAME, filename);
                    broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                {
                    // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(STATUS, status.name());
                    broadcastIntent.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if(EXPAND_PLAYLIST.equals(action))
            {
                // Set before the null check so isExpanding and isLoading report true from here on.
                setStatus(PlaylistStatus.EXPANDING);
                // currentPlaylist is snapshotted here, but handleActionExpand reads
                // the field again on its own.
                Playlist playlistToExpand = currentPlaylist;

                if(playlistToExpand != null)
                {
                    String playlistID = playlistToExpand.id;
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // A missing filename gives null, which passes this check; savePlaylist then
                    // rejects null and reports ERROR_SAVING.
                    boolean save = (!"".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;

                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else
                        playlist = handleActionExpand(filesResId, titlesResId, descriptionsResId, trackTypesResId);

                    // Catches a CANCEL that came in while handleActionExpand was running.
                    if((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Runs after PLAYLIST_EXPANDED_ACTION is sent, so receivers see the expand
                        // result before the save result.
                        if(save)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(SAVE_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                // Saves whatever currentPlaylist holds; null leads to ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
            }
            else if(CANCEL_ACTION.equals(action))
            {

            }
        }
    }

    private Playlist handleActionLoad(String filename, long maxAgeMillis)
    {
        Playlist newPlaylist = null;
        // Stored in the field so onStartCommand and onDestroy can mark it cancelled while load
        // runs.
        loader = new Playlist.PlaylistLoader();

        try
        {
            // Taken before loading, so the time spent reading the file does not add to the age.
            long millisecsNow = System.currentTimeMillis();
            loader.load(this, filename);

            if(!loader.isCancelled() && !loader.hasFailed())
            {
                long age = millisecsNow - loader.timestamp;

                // With timestamp 10000, now 15000 and maxAge 3000, age is 5000 and exceeds maxAge,
                // so STALE is set and null returned; a timestamp later than now also counts as
                // STALE.
                if(maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis))
                    setStatus(PlaylistStatus.STALE);
                else
                {
                    newPlaylist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            }
            else if(loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch(FileNotFoundException fe)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return newPlaylist;
    }

    private Playlist handleActionExpand(int filesResID, int titlesResID, int descriptionsResID, int trackTypesResID)
    {
        Playlist newPlaylist = null;
        // Reads the static field again rather than using the caller's snapshot, so the two can
        // differ if another class sets it in between.
        Playlist playlistToExpand = currentPlaylist;

        if(playlistToExpand != null)
        {
            Resources resources = this.getResources();

            if(resources != null)
            {
                // Kept in the field so a CANCEL or onDestroy can call cancel on it during the
                // build.
                expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);

                // A missing resource ID extra gives 0, which getStringArray rejects with
                // Resources.NotFoundException.
                String[] files = resources.getStringArray(filesResID);
                String[] titles = resources.getStringArray(titlesResID);
                String[] descriptions = resources.getStringArray(descriptionsResID);
                String[] trackTypes = resources.getStringArray(trackTypesResID);
                // The builder starts from the current tracks and playback flags, and the four
                // arrays are then passed to addTracks before build.
                expander.tracks = playlistToExpand.tracks;
                expander.repeat = playlistToExpand.repeat;
                expander.shuffle = playlistToExpand.shuffle;
                expander.currentIndex = playlistToExpand.currentIndex;
                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }

        return newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Null playlist, null filename or empty filename all skip the save and fall through to
        // ERROR_SAVING.
        if((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, which is why onDestroy checks for SAVING before marking
            // the loader cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        // Reached on invalid arguments or after a failed save, since a successful save returns
        // early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        // Persisting every change keeps getStatus in step with the in-memory field.
        saveStatus(STATUS_TAG, newStatus);
    }

    private void saveStatus(String tag, PlaylistStatus newStatus)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString(tag, newStatus.name());
                // commit writes synchronously, which is acceptable here because setStatus runs on
                // the worker thread in onHandleIntent.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Before any status has been written, UNKNOWN is returned.
        if(settings != null && settings.contains(STATUS_TAG))
        {
            String statusStr = settings.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return(getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading as well.
        return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as saving too; an expand with SAVE_AFTER_EXPANDING set ends in
        // savePlaylist.
        return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(LOAD_PLAYLIST, null, context, Audioplayer_1605574992_194416a5d4_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A max age of zero disables the staleness check, so any playlist that loads without
        // failure is accepted regardless of its timestamp.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistID)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, such as ERROR_LOADING or
        // CANCELLED_EXPANDING, so receivers can tell the failures apart.
        broadcastIntent.putExtra(STATUS, status.name());
        if(filename != null)
            broadcastIntent.putExtra(FILENAME, filename);
        if(playlistID != null)
            broadcastIntent.putExtra(PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
