package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.ObdaVik.AttackonTitan.Mp3Lyrics.Playlist.PlaylistBuilder;
import com.ObdaVik.AttackonTitan.Mp3Lyrics.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each intent in turn on one worker thread and reports results as local broadcasts. The last
 * status is also kept in shared preferences, so other components can read it with getStatus
 * without binding to the service.
 */
public class Audioplayer_1605575031_4832ded7c0_PlaylistManager
		extends IntentService {

	/** The PlaylistManager action string prefix.  This is used to help ensure
	 *  uniqueness of actions in Android manifest files. */
	private static final String SERVICE_ACTION_PREFIX = "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1605575031_4832ded7c0.PlaylistManager.";

	/** Name of the shared preferences holding the last status. */
	private static final String PREFERENCES_NAME = "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1605575031_4832ded7c0.PlaylistManager";

	/** The PlaylistManager action intent for loading a playlist.  The intent
	 *  should include a String extra with a filename, which can be extracted
	 *  as follows: getIntent().getStringExtra(FILENAME_EXTRA_NAME) */
	public static final String ACTION_LOAD
		= SERVICE_ACTION_PREFIX + "action.LOAD";
	/** The PlaylistManager action intent for expanding the loaded playlist into
	 *  a playlist with more information, built from string-array resources.
	 *  An optional filename extra together with SAVE_AFTER_EXPANDING saves the
	 *  expanded playlist afterwards. */
	public static final String ACTION_EXPAND
		= SERVICE_ACTION_PREFIX + "action.EXPAND";
	/** The PlaylistManager action intent for saving the loaded playlist to a
	 *  file.  The intent should include a String extra with a filename, which
	 *  can be extracted as follows:
	 *  getIntent().getStringExtra(FILENAME_EXTRA_NAME) */
	public static final String ACTION_SAVE
		= SERVICE_ACTION_PREFIX + "action.SAVE";
	/** The PlaylistManager action intent for cancelling a load or expand
	 *  action. */
	public static final String ACTION_CANCEL
		= SERVICE_ACTION_PREFIX + "action.CANCEL";

	/** The intent-extra field for a playlist filename. */
	public static final String FILENAME_EXTRA_NAME
		= "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra." + "FILENAME";
	/** The intent-extra field for an age (in milliseconds) used when loading a
	 *  playlist. */
	public static final String MAX_AGE_MILLISECS_EXTRA_NAME
		= "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra." + "MAX_AGE_MILLISECS";
	/** The intent-extra fields for the string-array resource IDs used when
	 *  expanding a playlist. */
	public static final String FILES_RES_ID_EXTRA_NAME
		= "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra." + "FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA_NAME
		= "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra." + "TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA_NAME
		= "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra." + "DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA_NAME
		= "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra." + "TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA_NAME
		= "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra." + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX
		= SERVICE_ACTION_PREFIX + "broadcast.";
	public static final String PLAYLIST_LOADED_BROADCAST =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/** Broadcast sent when loading a playlist yields no playlist, carrying the
	 *  status and the filename. */
	public static final String PLAYLIST_NOT_LOADED_BROADCAST =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ERROR_BROADCAST =
			BROADCAST_PREFIX + "ERROR";
	public static final String PLAYLIST_ID_EXTRA_NAME
		= "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra." + "PLAYLIST_ID";
	public static final String STATUS_EXTRA_NAME
		= "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra." + "STATUS";

	/**
	 * Broadcasts go only to receivers inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/** The playlist most recently loaded or expanded. */
	private static Playlist playlist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader fileLoader;
	private volatile PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1605575031_4832ded7c0_PlaylistManager() {
		super("Audioplayer_1605575031_4832ded7c0_PlaylistManager");
	}

	/**
	 * Static, so the playlist outlives any one service instance and is shared with callers in the
	 * package.
	 */
	static void setPlaylist(final Playlist newPlaylist) {
		playlist = newPlaylist;
	}
	static Playlist getPlaylist() { return playlist; }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only loads and expansions are cancelled when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			PlaylistLoader pl = fileLoader;
			if (pl != null && (pl.isPending() || pl.isRunning())) {
				pl.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		PlaylistBuilder expander = this.expander;
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/** Handles the cancel action right away, before queued intents run. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancelling takes
		// effect at once instead of waiting behind queued work. The flag is not reset within this
		// instance.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			final PlaylistLoader pl = fileLoader;
			if (pl != null) {
				pl.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			final PlaylistBuilder expander = this.expander;
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Resources res;
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The action is to load an existing file
				setStatus(PlaylistStatus.LOADING);
				final String filename
					= intent.getStringExtra(FILENAME_EXTRA_NAME);
				// With no age extra, files older than one day are rejected as stale.
				final long maxAgeMilliSecs = intent.getLongExtra(
					MAX_AGE_MILLISECS_EXTRA_NAME,
					DateUtils.DAY_IN_MILLIS
				);
				if (filename != null && ! "".equals(filename)) {
					Playlist newPlaylist = loadPlaylist( filename, maxAgeMilliSecs);
					// Cancellation can arrive from the main thread while loading, so it is checked
					// after the load returns. It is reported as an error with status
					// CANCELLED_LOADING.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
						// Loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (newPlaylist != null) {
						// Send a playlist-loaded broadcast.
						Intent i = new Intent();
						i.setAction(PLAYLIST_LOADED_BROADCAST);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so receivers find it through
						// getPlaylist.
						playlist = newPlaylist;
						i.putExtra(FILENAME_EXTRA_NAME, filename);
						i.putExtra(PLAYLIST_ID_EXTRA_NAME, newPlaylist.id);
						broadcastManager.sendBroadcast(i);
					} else {
						// File not loaded; send a not-loaded broadcast.
						Intent i = new Intent();
						i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						i.putExtra(STATUS_EXTRA_NAME, status.name());
						i.putExtra(FILENAME_EXTRA_NAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					// The filename wasn't passed.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				boolean saveAfterExpanding = false;
				// Works on a snapshot of the static playlist, so a concurrent setPlaylist cannot
				// change it midway.
				Playlist newPlaylist = null, whatsPlaying = playlist;
				setStatus(PlaylistStatus.EXPANDING);
				if (whatsPlaying != null) {
					// All four resource IDs are needed. A missing extra gives 0, and
					// getStringArray(0) throws Resources.NotFoundException.
					final int filesResId
						=  intent.getIntExtra(FILES_RES_ID_EXTRA_NAME, 0);
					final int titlesResId
						= intent.getIntExtra(TITLES_RES_ID_EXTRA_NAME, 0);
					final int descriptionsResId
						=  intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA_NAME, 0);
					final int trackTypesResId
						= intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA_NAME, 0);
					String filename
						= intent.getStringExtra(FILENAME_EXTRA_NAME);
					// Saving requires SAVE_AFTER_EXPANDING to be true. A null filename passes this
					// check, but savePlaylist then reports ERROR_SAVING.
					if (! "".equals(filename)
					&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_NAME,
						false)) {
						saveAfterExpanding = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, whatsPlaying.id);
						return;
					} else if ((res = getResources()) == null) {
						newPlaylist = null;
					} else {
						// Kept in a field so that onStartCommand and onDestroy can cancel the
						// build.
						expander = new PlaylistBuilder(
							whatsPlaying.id,
							whatsPlaying.title
						);
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// Metadata is carried over from the current playlist, while the tracks
						// come from the resource arrays.
						expander.description = whatsPlaying.description;
						expander.version = whatsPlaying.version;
						expander.category = whatsPlaying.category;
						expander.updated = whatsPlaying.updated;
						newPlaylist = expander.addTracks(
							files,
							titles,
							descriptions,
							trackTypes
						).build();
					}
					// A cancellation during the build discards the result, and nothing is saved.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, whatsPlaying.id);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						Intent i = new Intent();
						i.setAction(PLAYLIST_EXPANDED_BROADCAST);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						playlist = newPlaylist;
						i.putExtra(PLAYLIST_ID_EXTRA_NAME,
							newPlaylist.id);
						broadcastManager.sendBroadcast(i);
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast, so the status moves on from
							// EXPANDED to SAVED or ERROR_SAVING.
							savePlaylist(
								newPlaylist,
								filename
							);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, whatsPlaying.id);
					}
				} else {
					// There is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The action is to save the current playlist to a file
				setStatus(PlaylistStatus.SAVING);
				// Saves the static playlist. A null playlist or a missing or empty filename yields
				// an ERROR_SAVING broadcast.
				savePlaylist(
					playlist,
					intent.getStringExtra(FILENAME_EXTRA_NAME)
				);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/** Loads a playlist file, rejecting it as stale when it is older than
	 *  maxAgeMilliSecs (if that is positive). */
	private Playlist loadPlaylist(
		String filename,
		long maxAgeMilliSecs
	) {
		Playlist newPlaylist = null;
		long curTime;

		fileLoader = new PlaylistLoader();
		try {
			// The time is taken before loading, so time spent loading does not count toward
			// the file's age.
			curTime = System.currentTimeMillis();
			fileLoader.load(this, filename);

			if ( ! fileLoader.isCancelled() && ! fileLoader.hasFailed()) {
				// For example, curTime 100000 and timestamp 40000 give an age of 60000. With a
				// maximum of 50000 the file is STALE. A negative age (a timestamp in the
				// future) is also stale, and a maximum of 0 or less skips the check.
				long age = curTime - fileLoader.timestamp;
				if (maxAgeMilliSecs > 0 && (age < 0
				|| age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					newPlaylist = fileLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
				}
			} else if (fileLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfe) {
			// This catch must stay before the IOException one, since FileNotFoundException is
			// its subclass. It keeps a missing file apart from other I/O errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return newPlaylist;
	}

	/**
	 * Ends with exactly one broadcast: PLAYLIST_SAVED on success, otherwise ERROR_BROADCAST with
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playList, String filename) {
		boolean saved = false;
		if (playList != null && filename != null &&
		! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, and onDestroy skips cancelling it while the status is
			// SAVING.
			fileLoader = new PlaylistLoader(playList);
			try {
				fileLoader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if ( ! saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates both the in-memory status and the preference that getStatus reads.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		putStatusPreference("STATUS", playlistStatus);
	}

	private void putStatusPreference(
		String key,
		PlaylistStatus playlistStatus
	) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously on the worker thread, so readers see the new status
				// as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status was ever written. valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
			Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
			);
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/** Expanding counts as loading, too. */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/** Creates an intent that loads the given playlist file regardless of its
	 *  age. */
	static Intent createLoadIntent(
		Context currentActivityOrApplication,
		String filename
	) {
		// An explicit component intent, so only this service receives it.
		Intent i = new Intent(ACTION_LOAD, null,
			currentActivityOrApplication, Audioplayer_1605575031_4832ded7c0_PlaylistManager.class);
		i.putExtra(FILENAME_EXTRA_NAME, filename);
		// A maximum age of zero means the file's age is ignored.
		i.putExtra(MAX_AGE_MILLISECS_EXTRA_NAME, 0L);
		return i;
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(FILENAME_EXTRA_NAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The current status is always included, while the filename and playlist ID are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ERROR_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS_EXTRA_NAME, status.name());
		if (filename != null) {
			i.putExtra(FILENAME_EXTRA_NAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(PLAYLIST_ID_EXTRA_NAME, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	public static String getActionPrefix() { return SERVICE_ACTION_PREFIX; }

}
