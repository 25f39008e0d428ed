package com.ObdaVik.AttackonTitan.Mp3Lyrics;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@code IntentService} that runs on a background thread to load a {@code Playlist} from a file
 * and store it for later use by an {@code AudioService} instance. It also performs the
 * expansion of the basic information on a {@code Playlist} and saves the results.
 * <P>
 * When the loading, expanding or saving of a {@code Playlist} finishes, this service broadcasts
 * a local notification. To receive that notification, a client of this service should register
 * a {@code BroadcastReceiver}.
 */
public class Audioplayer_1607436712_3f12c1087a_PlaylistManager extends IntentService
{
	//----------------------------------------------------------------------
	// CONSTANTS and INNER CLASSES
	//----------------------------------------------------------------------

	//----------------------------------------------------------------------
	// DEBUGGING
	//----------------------------------------------------------------------
	/** A string used for identifying this class in debugging output. */
	public static final String DEBUG_TAG = "Audioplayer_1607436712_3f12c1087a_PlaylistManager";
	
	/**
	 * Prefix prepended to all intents sent and received by instances of this class.
	 */
	private static final String PREFIX = "com.ObdaVik.AttackonTitan.Mp3Lyrics.Audioplayer_1607436712_3f12c1087a.PlaylistManager.";
	
	//----------------------------------------------------------------------
	// PREFERENCES
	//----------------------------------------------------------------------
	/**
	 * A constant that represents the name of the {@code SharedPreferences}
	 * used by instances of this class.
	 */
	private static final String PREF_NAME = PREFIX.substring(0, PREFIX.length() - 1);
	
	/** A constant string for the {@code SharedPreferences} key for the status. */
	private static final String KEY_STATUS = "STATUS";
	
	//----------------------------------------------------------------------
	// ACTIONS
	//----------------------------------------------------------------------
	/**
	 * Action for loading a {@code Playlist}.
	 */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	
	
	/**
	 * Action for expanding the basic information in a {@code Playlist}
	 */
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	/**
	 * Action for saving the current {@code Playlist}.
	 * Expects a file name.
	 */
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	/** Cancels the pending action, if any. */
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	//----------------------------------------------------------------------
	// BROADCASTS
	//----------------------------------------------------------------------
	/**
	 * Broadcast sent by this service when it has loaded a {@code Playlist}.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast sent by this service when it has expanded a {@code Playlist}.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast sent by this service when it has saved a {@code Playlist}.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
		PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast sent by this service when it was unable to load a {@code Playlist}.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast sent by this service when it encounters an error while loading,
	 * expanding, or saving a {@code Playlist}, or when one of these was cancelled.
	 */
	public static final String BROADCAST_ERROR =
		PREFIX + "broadcast.ERROR";

	//----------------------------------------------------------------------
	// EXTRAS
	//----------------------------------------------------------------------
	/** Extra containing the filename of a {@code Playlist}. */
	public static final String EXTRA_PLAYLIST_FILENAME = "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.FILENAME";
	
	/** Extra containing the maximum acceptable age of a {@code Playlist}. */
	public static final String EXTRA_MAX_AGE = "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Extra containing the id of a <code>Playlist</code>. */
	public static final String EXTRA_PLAYLIST_ID = "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.PLAYLIST_ID";

	/** Extra containing the <code>PlaylistStatus</code> name. */
	public static final String EXTRA_STATUS = "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.STATUS";

	/** Extra containing the resource id for the raw file names. */
	public static final String EXTRA_FILES_RES_ID = "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.FILES_RES_ID";

	/** Extra containing the resource id for the song titles. */
	public static final String EXTRA_TITLES_RES_ID = "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.TITLES_RES_ID";

	/** Extra containing the resource id for the song descriptions. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Extra containing the resource id for the track types. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Extra containing the flag telling if the <code>Playlist</code> is saved after being expanded. */
	public static final String EXTRA_SAVE_AFTER_EXPAND = "com.ObdaVik.AttackonTitan.Mp3Lyrics.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
	//----------------------------------------------------------------------
	// DEFAULTS
	//----------------------------------------------------------------------
	/** One day in milliseconds. */
	private static final long DEFAULT_MAX_AGE = 1000 * 3600 * 24;

	//----------------------------------------------------------------------
	// FIELDS
	//----------------------------------------------------------------------
	/**
	 * A reference to the current {@code Playlist}. This field gets populated
	 * when a {@code Playlist} has been loaded or expanded.
	 */
	private static Playlist s_playlist;

	/** Sends broadcasts to local receivers. */
	private LocalBroadcastManager m_manager;
	
	/** The {@code Playlist} loader object that does all the work of loading. */
	private volatile Playlist.PlaylistLoader m_pll;
	
	/** The {@code Playlist} builder object that does all the work of expanding. */
	private volatile Playlist.PlaylistBuilder m_plb;

	/** The status of the most recent service activity. */
	private volatile PlaylistStatus m_status;
	
	/**
	 * Tells if the current loading or expansion has been cancelled.
	 */
	private volatile boolean m_cancelled;

	//----------------------------------------------------------------------
	// CONSTRUCTORS and HELPERS
	//----------------------------------------------------------------------
	/** Constructor. */
	public Audioplayer_1607436712_3f12c1087a_PlaylistManager()
	{
		// The name passed to super names the worker thread. The status starts as UNKNOWN so that
		// m_status.name() in the broadcast helpers never sees null.
		super(DEBUG_TAG);
		m_status = PlaylistStatus.UNKNOWN;

	} // end constructor
	
	/**
	 * Sets the <code>Playlist</code> that the clients may retrieve for
	 * its own service calls.
	 * <P>
	 * This method is only package accessible so only service classes in
	 * this package may set it.
	 * 
	 * @param playlist the <code>Playlist</code> to set or <code>null</code> to clear it
	 */
	static void setCurrentPlaylist(Playlist playlist) { s_playlist = playlist; }
	
	/**
	 * Get the currently loaded {@code Playlist}, if any. It may be <code>null</code>.
	 * <P>
	 * This method is only package accessible so only service classes in
	 * this package may retrieve it.
	 * 
	 * @return the {@code Playlist}, if any, or <code>null</code> if none
	 */
	static Playlist getCurrentPlaylist() { return s_playlist; }

	//----------------------------------------------------------------------
	// SERVICE
	//----------------------------------------------------------------------
    @Override
    public void onCreate()
    {
    	super.onCreate();

		// Every send helper uses m_manager. onCreate runs before any intent is handled, so the
		// manager is always set by then.
		m_manager = LocalBroadcastManager.getInstance(this);

    } // end method onCreate
    
    @Override
    public void onDestroy()
    {
    	// This cancels any load or expand before the service goes away. A loader that is saving is
    	// left running.
    	stopLoading();
    	super.onDestroy();
    }
    
    /**
     * This runs on the main thread, unlike onHandleIntent. A cancel therefore reaches the loader
     * and builder while the worker thread is still busy with an earlier intent. The cancel intent
     * is still queued through super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if(intent != null)
    	{
    		String action = intent.getAction();

       		if(ACTION_CANCEL.equals(action))
       		{
       			cancelLoading();
    			stopSelf();
       		}
    	}
    	
		return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Get the intent
		if(intent == null) return;

		// Get the action
		String action = intent.getAction();
			
		// LOADING is stored first, so other components polling readStatus see the load before it
		// finishes.
		if(ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
    		// Get the filename and maximum age of the Playlist
    		String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
    		// A missing extra falls back to one day, 1000 * 3600 * 24 = 86,400,000 ms. A value of
    		// 0 or less turns off the staleness check.
    		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

    		// No file to load from
    		if(fileName == null || "".equals(fileName))
    		{
    			// A null file name gets no filename extra in the broadcast. An empty one is sent
    			// as it is.
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			sendErrorBroadcast(fileName, null);
    			return;
    		}

   			// loadPlaylist sets its own status on each outcome: FRESH, STALE, NOT_FOUND or
   			// ERROR_LOADING.
   			Playlist playlist = loadPlaylist(fileName, maxAge);
   			
   	 		// Loading cancelled?
        	if(m_cancelled ||
        	   (m_pll != null && m_pll.isCancelled()) ||
        	   (m_plb != null && m_plb.isCancelled()))
        	{
        		// Cancellation is checked only after loadPlaylist returns. A playlist already
        		// handed to AudioService inside loadPlaylist is then not broadcast. The builder is
        		// checked too, since m_plb can remain from an earlier expand.
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		sendErrorBroadcast(fileName, null);
        		return;
        	}

   			if(playlist == null)
   			{
   				// A null playlist covers a missing, stale or unreadable file and a loader error.
   				// The EXTRA_STATUS extra tells receivers which case happened.
   				sendStatusBroadcast(BROADCAST_PLAYLIST_NOT_LOADED, fileName, null);
				return;
   			}

   			// Playlist has been loaded, broadcast a notification
   			sendPlaylistBroadcast(
   				BROADCAST_PLAYLIST_LOADED,
   				fileName, playlist);

			return;

		} // end if(ACTION_LOAD.equals(action))

		// Expansion works on the playlist already held in s_playlist, so a load must have
		// succeeded first.
		if(ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Get the Playlist objects
			Playlist basicPlaylist = getCurrentPlaylist();
			if(basicPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}

			// See if the Playlist should be saved after expanding
			boolean saveAfterExpanding = false;
			String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			// A null file name passes this check. savePlaylist then rejects it with ERROR_SAVING
			// and an error broadcast.
			saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);

			// Get array identifiers
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			// A missing extra gives 0. Resources.getStringArray throws Resources.NotFoundException
			// for that id, and nothing here catches it.
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		Resources res = getResources();
    	
			// Expand the Playlist
			Playlist extendedPlaylist = null;
			if(m_cancelled)
			{
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		sendErrorBroadcast(null, basicPlaylist.id);
        		return;
        	}
        	else if(res != null)
    		{
    			// The builder is kept in a field so that cancelLoading and stopLoading, running on
    			// the main thread, can cancel it. The builder only takes the id and title, so the
    			// remaining fields are copied below.
    			m_plb = new Playlist.PlaylistBuilder(basicPlaylist.id, basicPlaylist.title);
    				// Just use the current Playlist's information
    	
    			// Get the arrays
    			String[] files = res.getStringArray(filesResId);
    			String[] titles = res.getStringArray(titlesResId);
    			String[] descriptions = res.getStringArray(descriptionsResId);
    			String[] trackTypes = res.getStringArray(trackTypesResId);

   				m_plb.description = basicPlaylist.description;
   				m_plb.artist = basicPlaylist.artist;
   				m_plb.album = basicPlaylist.album;
   				m_plb.coverArt = basicPlaylist.coverArt;
    			extendedPlaylist = m_plb.addTracks(files, titles, descriptions, trackTypes).build();


    		} // end if(res != null)

			// A cancel that arrived during the build wins over a playlist that was built anyway.
			if(m_plb != null && m_plb.isCancelled())
			{
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		sendErrorBroadcast(null, basicPlaylist.id);
				return;
			}

        	if(extendedPlaylist != null)
			{
        		// EXPANDED is set before the save. A save that follows moves the status on to
        		// SAVING and then SAVED or ERROR_SAVING.
        		setStatus(PlaylistStatus.EXPANDED);
        		
        		// Hand the extended playlist to the audio service
        		AudioService.onPlaylistExpanded(extendedPlaylist);

        		// And let the listeners know
    			sendPlaylistBroadcast(
    				BROADCAST_PLAYLIST_EXPANDED,
    				null, extendedPlaylist);

    			// And save it
    			if(saveAfterExpanding)
    				savePlaylist(extendedPlaylist, fileName);
			}
			else
			{
				// This is reached when build produced no playlist, or when nothing was built.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, basicPlaylist.id);
			}

			return;

		} // end if(ACTION_EXPAND.equals(action))
			
		if(ACTION_SAVE.equals(action))
		{
			// SAVING is also what stopLoading checks, to keep a loader that is saving from being
			// cancelled.
			setStatus(PlaylistStatus.SAVING);

			// Get the Playlist objects
			Playlist playlist = getCurrentPlaylist();
			String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

			// This saves whatever s_playlist holds. After an expand, that is the expanded
			// playlist, because sendPlaylistBroadcast replaced it. A null playlist gives
			// ERROR_SAVING.
			savePlaylist(playlist, fileName);

			return;

		} // end if(ACTION_SAVE.equals(action))
			
		if(ACTION_CANCEL.equals(action))
		{
			// The cancel was already acted on in onStartCommand. The queued copy needs no work
			// here.
			return;

		} // end if(ACTION_CANCEL.equals(action))
											
	} // end onHandleIntent(Intent)

	//----------------------------------------------------------------------
	// PRIVATE HELPERS
	//----------------------------------------------------------------------
	
	/**
	 * Attempts to load a <code>Playlist</code> from a file. If the file
	 * is found, then the following additional criteria must apply to use
	 * the <code>Playlist</code>:
	 * <ol><li>its age must be less than or equal to the specified
	 * maximum age</li>
	 * </ol>
	 * If all the criteria are satisfied, then the <code>Playlist</code>
	 * is created immediately from the information in the file and returned.
	 * 
	 * @param fileName the name of the file that contains the <code>Playlist</code>
	 * @param maxAge the maximum allowed age of the underlying <code>Playlist</code>
	 * 			contents
	 * @return a <code>Playlist</code> instance created from the file or
	 * 			<code>null</code> if the file could not be found,
	 * 			the age of the file was older than the maximum, or
	 * 			the <code>Playlist</code> could not be created
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		// Create the loader
		m_pll = new Playlist.PlaylistLoader();

		long now;
		long timestamp;
		Playlist playlist = null;
		
		// FileNotFoundException must stay ahead of IOException because it is a subclass. Otherwise
		// NOT_FOUND would never be set.
		try
		{
			// Load the loader
    		now = System.currentTimeMillis();
    		m_pll.load(this, fileName);

    		if(m_pll.isCancelled())
    		{
    			// Loading cancelled
    			return null;
    		}

    		if(m_pll.hasFailed())
    		{
    			setStatus(PlaylistStatus.ERROR_LOADING);
        		return null;
    		}

    		// Find out if the contents are stale
    		timestamp = m_pll.timestamp;
    		// The age is measured from just before the load started. For example, with the default
    		// maxAge of 86,400,000 and a file written 25 hours earlier, age = 90,000,000 and the
    		// contents are stale. A timestamp in the future gives a negative age, which is also
    		// treated as stale.
    		long age = now - timestamp;
    		if(maxAge > 0 && (age < 0 || age > maxAge))
    		{
    			// Contents are stale
    			setStatus(PlaylistStatus.STALE);
    			return null;
    		}

    		// Create the corresponding Playlist object
    		playlist = m_pll.createPlaylist(this);
    		// The audio service receives the playlist here, before the caller checks for a cancel.
    		setStatus(PlaylistStatus.FRESH);
    		
    		// Hand the loaded playlist to the audio service
    		AudioService.onPlaylistLoaded(playlist);
    		
			return playlist;
		}
		catch(FileNotFoundException ex)
		{
			// Did not find the file
			setStatus(PlaylistStatus.NOT_FOUND);

			return null;
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_LOADING);
			
			return null;
		}
		
	} // end method loadPlaylist(String, long)
	
	/**
	 * Saves a <code>Playlist</code> to a file.
	 * 
	 * @param playlist the <code>Playlist</code> to be saved
	 * @param fileName the file to use for storing the <code>Playlist</code>
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// Parameters valid?
		if(playlist == null || fileName == null || "".equals(fileName))
		{
			// This sends ERROR_SAVING without touching m_pll, so a loader still running keeps its
			// reference.
			setStatus(PlaylistStatus.ERROR_SAVING);
    		sendErrorBroadcast(fileName, null);
			return;
		}
		
		// m_pll is replaced by a loader wrapping the playlist. A cancel after this point targets
		// the save and not an earlier load.
		setStatus(PlaylistStatus.SAVING);
		
		// Create the loader
		m_pll = new Playlist.PlaylistLoader(playlist);

		// Can't do anything if no loader was created
		
		try
		{
			// Save
			m_pll.save(this, fileName);

    		// SAVED is only set once save returned without an IOException.
    		setStatus(PlaylistStatus.SAVED);
    		sendSavedBroadcast(fileName);
    	}
    	catch(IOException ex)
    	{
    		ex.printStackTrace();
		
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		sendErrorBroadcast(fileName, null);
		}
		
	} // end method savePlaylist(Playlist, String)
	
	//----------------------------------------------------------------------
	// PLAYLIST MANAGER HELPERS
	//----------------------------------------------------------------------
	/**
	 * Cancels a loading operation in progress by setting the flag used
	 * by this class's thread and notifying the objects doing the
	 * loading and expanding.
	 */
	private void cancelLoading()
	{
		// This runs on the main thread while the worker uses these objects, which is why the
		// fields are volatile. The flag is set first so onHandleIntent sees the cancel even if the
		// loader or builder is not created yet.
		m_cancelled = true;
		if(m_pll != null) m_pll.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if(m_plb != null) m_plb.cancel();
		
	} // end cancelLoading()
	
	/**
	 * Stops any loading or expanding still in progress. A loader is
	 * left alone while the status tells that a save is going on.
	 */
	private void stopLoading()
	{
		// The loader is skipped while SAVING, so that destroying the service does not cut off a
		// save partway through.
		if(m_status != PlaylistStatus.SAVING && m_pll != null &&
		   (m_pll.isPending() || m_pll.isRunning()))
			m_pll.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if(m_plb != null && (m_plb.isPending() || m_plb.isRunning())) m_plb.cancel();
		
	} // end stopLoading()
	
	/**
	 * Sets the internal playlist manager status.
	 * 
	 * @param status a {@code PlaylistStatus} value
	 * 
	 */
	private void setStatus(PlaylistStatus status)
	{
		// m_status feeds the EXTRA_STATUS extra of later broadcasts. The preference copy lets
		// other components check the status through readStatus without an instance of this
		// service.
		m_status = status;

		// Update preferences for quick checking later
		putStatusPref(KEY_STATUS, status);

	} // end method setStatus(PlaylistStatus)

	/**
	 * Updates a single preference identified by the key.
	 * 
	 * @param key the preference identifier
	 * @param playlistStatus the status to update
	 * 
	 * @see #setStatus(PlaylistStatus)
	 */
	private void putStatusPref(String key, PlaylistStatus playlistStatus)
	{
		// Update the preferences
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if(prefs == null) return;

		// Update just this key
		SharedPreferences.Editor ed = prefs.edit();
		if(ed == null) return;
		ed.putString(key, playlistStatus.name());
        // commit writes synchronously, so a readStatus right after sees the new value.
        ed.commit();

        return;

	} // end method putStatusPref(String, PlaylistStatus)
	
	/**
	 * Reads the stored status preference.
	 * 
	 * @param wrapper the {@code ContextWrapper} that holds the preferences
	 * 
	 * @return the corresponding {@link PlaylistStatus} or
	 * 			{@link PlaylistStatus#UNKNOWN} if nothing was found
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		// Read the preferences
		SharedPreferences prefs = wrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if(prefs == null) return playlistStatus;
		// valueOf throws IllegalArgumentException if the stored name is no longer a PlaylistStatus
		// constant. Renaming a constant therefore breaks previously stored values.
		if(prefs.contains(KEY_STATUS)) playlistStatus = PlaylistStatus.valueOf(
			prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return playlistStatus;

	} // end method readStatus(ContextWrapper)

	/**
	 * Finds out if the current playlist is actively being expanded.
	 * 
	 * @return <code>true</code> if the playlist is being expanded or
	 * 			<code>false</code> if it is not being expanded
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		// This reads the stored preference, not m_status, so it works from any component with a
		// Context.
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
		
	} // end method isExpanding(ContextWrapper)
	
	/**
	 * Finds out if the current playlist is actively being loaded or expanded.
	 * 
	 * @return <code>true</code> if the playlist is being loaded or expanded or
	 * 			<code>false</code> otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
		
	} // end method isLoadingOrExpanding(ContextWrapper)
	
	/**
	 * Finds out if the current playlist is actively being saved or expanded.
	 * 
	 * @return <code>true</code> if the playlist is being saved or expanded or
	 * 			<code>false</code> otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
		
	} // end method isSavingOrExpanding(ContextWrapper)
	
	/**
	 * Creates an {@code Intent} for starting the loading operation.
	 * 
	 * @param context the current {@code Context}
	 * @param fileName the name of the file to load from
	 * @return an {@code Intent} for loading the playlist
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(
				ACTION_LOAD,
				null, context,
				Audioplayer_1607436712_3f12c1087a_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
		// A max age of 0 turns off the staleness check, so a load started from this intent accepts
		// a file of any age.
		intent.putExtra(EXTRA_MAX_AGE, 0L);

		return intent;
		
	} // end method createLoadIntent(Context, String)
	
	//----------------------------------------------------------------------
	// COMMUNICATION WITH ACTIVITY
	//----------------------------------------------------------------------

	/**
	 * Sends a broadcast that a playlist has been successfully loaded or expanded.
	 * 
	 * @param action the broadcast action
	 * @param filename the file used to load the playlist, if any
	 * @param playlist the resulting {@code Playlist}
	 */
	private void sendPlaylistBroadcast(
		String action,
		String filename,
		Playlist playlist)
	{
		// s_playlist is set before sending, so receivers calling getCurrentPlaylist get this
		// playlist. playlist must not be null, since its id is read.
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Make the playlist available to clients
		s_playlist = playlist;

		// Get the file name
		if(filename != null) intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

		// Send the playlist id
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		// Send the broadcast
		m_manager.sendBroadcast(intent);
		
	} // end method sendPlaylistBroadcast(String, String, Playlist)
	
	/**
	 * Sends a broadcast that the playlist has been successfully saved.
	 * 
	 * @param filename the file used to save the playlist
	 */
	private void sendSavedBroadcast(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Get the file name
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

		// Send the broadcast
		m_manager.sendBroadcast(intent);
		
	} // end method sendSavedBroadcast(String)
	
	/**
	 * Sends an error broadcast when a playlist operation failed or was cancelled.
	 * 
	 * @param filename the file used for the playlist, if any
	 * @param playlistId the playlist id, if any
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Send the status
		intent.putExtra(EXTRA_STATUS, m_status.name());

		// Get the file name
		if(filename != null) intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

		// Send the playlist id
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		// Send the broadcast
		m_manager.sendBroadcast(intent);
		
	} // end method sendErrorBroadcast(String, String)
	
	/**
	 * Sends a broadcast that a playlist was not loaded.
	 * 
	 * @param broadcast the broadcast identifier
	 * @param filename the file used to load the playlist
	 * @param playlistId the playlist id, if any
	 */
	private void sendStatusBroadcast(String broadcast, String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(broadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Send the status
		intent.putExtra(EXTRA_STATUS, m_status.name());

		// Get the file name
		if(filename != null) intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

		// Send the playlist id
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		// Send the broadcast
		m_manager.sendBroadcast(intent);
		
	} // end method sendStatusBroadcast(String, String, String)
		
	/**
	 * Returns the action prefix.
	 * 
	 * @return the prefix
	 */
	public static String getActionPrefix() { return PREFIX; }

	//----------------------------------------------------------------------

} // end class PlaylistManager
