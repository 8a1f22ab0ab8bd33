package com.selratia.belmirs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>The PlaylistManager class provides and manages the {@link Playlist}
 * associated with the application</p>
 * 
 * <p>Provides background services for loading an existing 
 * playlist file, for parsing a playlist description and creating
 * a Playlist object, and for saving a playlist to a file.
 * </p>
 * 
 * <p>The respective services are requested using startService(); the
 * PlaylistManager handles them on a background thread and then broadcasts
 * the results via an Intent.</p>
 * 
 */
public class Audio546673_PlaylistManager extends IntentService
{
	// Playlist information
	private static Playlist currentPlaylist;
	/**
	 * Static, so the playlist outlives each service instance within the process; it is not
	 * persisted.
	 */
	static void setCurrentPlaylist(Playlist _p) {currentPlaylist = _p;}
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	
	// PlaylistFile and necessary bits
	private volatile Playlist.PlaylistCache playlistFile;    // Loading or saving PlaylistFile.
	private volatile Playlist.PlaylistBuilder playlistBuilder; // Expanding
	private volatile boolean cancelled;             // set when a cancel request arrives

	// Status of the manager; also stored in preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Notifies listeners about status changes.
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	// Private constants
	private static final String ACTION_PREFIX = "com.selratia.belmirs.Audio546673.PlaylistManager.";
	/**
	 * Receivers can build the broadcast action names from this prefix.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	// Name of the preferences file holding the status.
	private static final String PREFS_NAME = "com.selratia.belmirs.Audio546673.PlaylistManager";

	// Default maximum age of a loaded playlist (one day).
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	// Intents used internally for this service.
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extras
	private static final String EXTRA_PREFIX = "com.selratia.belmirs.PlaylistManager.extra.";

	// Shared
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// LoadPlaylist
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	// ExpandPlaylist
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Creates an IntentService
	 */
	public Audio546673_PlaylistManager()
	{
		super("Audio546673_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel pending operations, if any.
		if (status != PlaylistStatus.SAVING)
		{
			if ((playlistFile != null) &&
				(playlistFile.isLoading() || playlistFile.isSaving()))
			{
				playlistFile.state = Playlist.PlaylistCache.LoaderState.CANCELLED;
			}
		}
		if ((playlistBuilder != null) &&
			(playlistBuilder.isPending() || playlistBuilder.isRunning()))
		{
			playlistBuilder.cancel();				
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent _i, int _flags, int _startId)
	{
		if (_i != null)
		{
			final String action = _i.getAction();
			// Cancel is handled here, on the main thread, because onHandleIntent runs requests one
			// at a time; a CANCEL queued behind a running load or expand would only be seen after
			// that work finished. The flags set here are volatile so the worker thread sees them.
			if (ACTION_CANCEL.equals(action))
			{
				// Cancel any pending operations.
				cancelled = true;
				if (playlistFile != null) playlistFile.state = Playlist.PlaylistCache.LoaderState.CANCELLED;
				if (playlistBuilder != null) playlistBuilder.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent ignores it when it comes
		// up.
		return super.onStartCommand(_i, _flags, _startId);
	}

	/**
	 * <p>Service entry points</p>
	 * 
	 * <p>onHandleIntent is invoked on the worker thread to handle the 
	 * request passed in the Intent. Thus these operations are performed 
	 * in synchronous fashion.</p>
	 *  
	 * <p>We have an internal action for each service supported, 
	 * e.g. LOAD to load an existing playlist, EXPAND to expand
	 * a description of a playlist from the application resources, 
	 * SAVE to save a playlist to a file.</p>
	 * 
	 * @param _i	Intent specified by subclasses.
	 */
	@Override
	protected void onHandleIntent(Intent _i)
	{
		if (_i == null) return;
		
		// Get specified action.
		final String action = _i.getAction();		
		
		// Load existing playlist
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = _i.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent.
			final long maxAgeMillisecs = _i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}			
			else
			{
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Any cancel signal counts here: the service flag, the loader, or a builder still
				// held from an expand.
				if ((cancelled) || 
					((playlistFile != null) && playlistFile.isCancelled()) ||
					((playlistBuilder != null) && playlistBuilder.isCancelled()))
				{
					// We're cancelled; bag it!
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// We've loaded the playlist; broadcast its new status
					if (newPlaylist != null)
					{
						if (newPlaylist != null)
						{
							// Broadcast the playlist as having been loaded
							Intent broadcastThis = new Intent();
							broadcastThis.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastThis.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = newPlaylist;
							broadcastThis.putExtra(EXTRA_FILENAME, filename);
							broadcastThis.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastThis);
						}
					}
					else
					{
						// Playlist wasn't loaded; don't complain, just broadcast the status and finish.
						Intent broadcastThis = new Intent();
						broadcastThis.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastThis.addCategory(Intent.CATEGORY_DEFAULT);
						// Says why nothing was loaded: for example STALE, NOT_FOUND or
						// ERROR_LOADING. This is not sent as an error broadcast.
						broadcastThis.putExtra(EXTRA_STATUS, status.name());
						broadcastThis.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastThis);
					}
				}
			}
		}

		// Expand existing description
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// Parameter extraction
			
			Playlist existingPlaylist = currentPlaylist; // Use the current playlist as a base
			
			if (existingPlaylist == null)
			{
				// Nothing to expand from
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Captured here so the error broadcasts below can still name the playlist.
			String playlistID = existingPlaylist.id;
			
			// All four resource IDs must be supplied. An absent extra stays 0, which is not a
			// valid resource ID, and getStringArray then throws Resources.NotFoundException.
			int filesResID = _i.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResID = _i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResID = _i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResID = _i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = _i.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check. If the save flag is set, savePlaylist then
			// reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename)) && _i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist newPlaylist = null;

			// Check for cancellation
			if (cancelled)
			{
				// Cancelled; broadcast
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, existingPlaylist.id);
				return;
			}
			else
			{
				// Expand $newPlaylist from the raw data arrays from the app resources, and metadata from $existingPlaylist.
				if (existingPlaylist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						playlistBuilder = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.folder);
						if (playlistBuilder != null)
						{						
							String[] files = res.getStringArray(filesResID);
							String[] titles = res.getStringArray(titlesResID);
							String[] descriptions = res.getStringArray(descriptionsResID);
							String[] trackTypes = res.getStringArray(trackTypesResID);

							// Tracks come from the four resource arrays; owner, load mode and the
							// modes are copied from the current playlist.
							Playlist.PlaylistBuilder builder = playlistBuilder;
							builder.owner = existingPlaylist.owner;
							builder.loadMode = existingPlaylist.loadMode;
							builder.shuffleMode = existingPlaylist.shuffleMode;
							builder.repeatMode = existingPlaylist.repeatMode;
							newPlaylist = builder
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
			}
			
			// Checked after build because a cancel can arrive while tracks are being added.
			if ((playlistBuilder != null) && (playlistBuilder.isCancelled()))
			{
				// Cancelled; broadcast and return
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);				
			}
			else if (newPlaylist != null)
			{
				// Succeeded to here; broadcast and return
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(existingPlaylist);
				if (newPlaylist != null)
				{
					// Broadcast the playlist as having been expanded
					Intent broadcastThis = new Intent();
					broadcastThis.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastThis.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast, so receivers that call getCurrentPlaylist see the
					// expanded playlist.
					currentPlaylist = newPlaylist;
					broadcastThis.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					localBroadcastManager.sendBroadcast(broadcastThis);
				}
				// The save runs on the same worker thread after the EXPANDED broadcast, so
				// receivers get EXPANDED before SAVED or an error.
				if (saveAfterExpanding)
				{
					savePlaylist(newPlaylist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
		}

		// Save current playlist
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			String filename = _i.getStringExtra(EXTRA_FILENAME);
			// If there is no current playlist or no filename, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}

		// Cancel
		else if (ACTION_CANCEL.equals(action))
		{
			// Handled in onStartCommand.
		}
	}

	/**
	 * <p>Loads the current playlist from the specified file</p>
	 * 
	 * <p>Loads the playlist, updates the status and preferences.</p>
	 *
	 * @param _filename			file of current playlist
	 * @param _dataRecencyMillisecs	max age of playlist in milliseconds to consider fresh
	 * @return Playlist loaded, or null on error
	 */
	private Playlist loadPlaylist(String _filename, long _dataRecencyMillisecs)
	{
		Playlist result = null;
		playlistFile = new Playlist.PlaylistCache();
		if (playlistFile == null) return null;	// just in case
		try
		{
			// Check the file age if specified.
			final long lastModified = System.currentTimeMillis();
			playlistFile.load(this, _filename);
			if ((playlistFile.isCancelled()) || playlistFile.hasFailed())
			{
				// Cancelled or failed; nothing loaded.
				if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			}
			else
			{
				// Age is measured against the clock reading taken just before load() ran.
				final long dataAgeInMillisecs = lastModified - playlistFile.timestamp;
				// A max age of 0 or less turns the age check off. A timestamp in the future also
				// counts as stale. For example, with the one-day default of 86400000 ms, a file
				// written 25 hours ago has an age of 90000000 ms and is STALE, so null is
				// returned.
				if ((_dataRecencyMillisecs > 0) && ((dataAgeInMillisecs < 0) || (dataAgeInMillisecs > _dataRecencyMillisecs)))
				{
					// File is stale
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					// File is fresh; just load it.
					result = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);					
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// File not found.  Don't complain; perhaps file doesn't exist yet.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			// Error loading playlist.
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * <p>Save the playlist to a file using the specified file name.</p>
	 * 
	 * <p>Saves the playlist to <code>_filename</code>, updates the status.
	 * </p>
	 * 
	 * @param _playlist		playlist to save
	 * @param _filename		filename to save playlist to
	 */
	private void savePlaylist(final Playlist _playlist, final String _filename)
	{
		if ((_playlist == null) ||	// Nothing to do if no playlist to save
			(_filename == null) ||	// Need a filename to save to
			("".equals(_filename)))	// Need a filename to save to
		{	
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(_filename, null);			
		}
		else
		{
			// Set again here because a save that follows an expand arrives with status EXPANDED;
			// without SAVING, onDestroy would cancel the write.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistCache(_playlist);
			if (playlistFile == null) return;	// just in case
			try
			{
				playlistFile.save(this, _filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast the playlist as having been saved
				Intent broadcastThis = new Intent();
				broadcastThis.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastThis.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastThis.putExtra(EXTRA_FILENAME, _filename);
				localBroadcastManager.sendBroadcast(broadcastThis);
			}
			catch (IOException e)
			{
				// Error saving playlist.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(_filename, null);
			}
		}
	}
	
	/**
	 * <p>Set the current status of the PlaylistContext manager.</p>
	 * <p>The status is also saved to preferences so we can recover 
	 * in case of crashes or terminations</p>
	 *  
	 * @param _status
	 */
	private void setStatus(PlaylistStatus _status)
	{
		// Save status in field and preferences for later
		status = _status;
		
		// Obtain preferences instance
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", _status.name());
				// commit() writes synchronously, so the status is on disk before any broadcast
				// that follows. Callers run on the worker thread, so the main thread is not
				// blocked.
				prefsEditor.commit();
			}
		}			
	}
	
	/**
	 * Returns the current status of the Playlist manager.
	 * 
	 * @param _context	the current context
	 */
	static PlaylistStatus getStatus(ContextWrapper _context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Obtain preferences instance
		SharedPreferences prefs = _context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			// With no stored status, for example before the first request, UNKNOWN is returned.
			if (prefs.contains("STATUS"))
			{
				// The stored name must match a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException otherwise.
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * <p>Check if playlist is being expanded.</p>
	 * 
	 * <p>Checks if the playlist is being expanded (i.e., if the 
	 * status of the PlaylistContext manager is expanding). </p>
	 *  
	 * @param 	_context	the current context
	 * @return	true if status is EXPANDING, false otherwise
	 */
	static boolean isExpanding(ContextWrapper _context)
	{
		return (getStatus(_context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * <p>Check if playlist is being loaded or expanded.</p>
	 * 
	 * <p>Checks if the playlist is being loaded or expanded (i.e., if the 
	 * status of the PlaylistContext manager is loading or expanding). </p>
	 *  
	 * @param _context	the current context
	 * @return			true if status is LOADING or EXPANDING, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper _context)
	{
		PlaylistStatus status = getStatus(_context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * <p>Check if playlist is being saved or expanded.</p>
	 * 
	 * <p>Checks if the playlist is being saved or expanded (i.e., if the 
	 * status of the PlaylistContext manager is saving or expanding). </p>
	 *  
	 * @param _context	the current context
	 * @return			true if status is SAVING or EXPANDING, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper _context)
	{
		PlaylistStatus status = getStatus(_context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * <p>Creates an intent for loading a playlist.</p>
	 * 
	 * @param _context		the current context
	 * @param _filename		playlist file to load
	 * @return					the Intent configured for LOAD
	 */
	static Intent createLoadIntent(Context _context, String _filename)
	{
		// Load playlist from a file, if one exists; any age is accepted.
		final Intent intent = new Intent(ACTION_LOAD, null, _context, Audio546673_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, _filename); 
		// 0 turns off the age check in loadPlaylist, so a file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * <p>Broadcasts an Intent describing an error.</p>
	 * 
	 */
	private void broadcastError(String _filename, String _playlistID)
	{
		Intent broadcastThis = new Intent();
		broadcastThis.setAction(BROADCAST_ERROR);
		broadcastThis.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status field, so callers must call setStatus before broadcastError.
		broadcastThis.putExtra(EXTRA_STATUS, status.name());
		if (_filename != null)
		{
			broadcastThis.putExtra(EXTRA_FILENAME, _filename);
		}
		if (_playlistID != null)
		{
			broadcastThis.putExtra(EXTRA_PLAYLIST_ID, _playlistID);
		}
		localBroadcastManager.sendBroadcast(broadcastThis);
	}
}
