package com.selratia.adham_slimane;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
	A {@link IntentService} subclass for handling asynchronous load, expand and save requests in a service on a separate handler thread.
	
	<p>To use this service, send it an Intent with action {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} or {@link #ACTION_SAVE}.
	Optionally use action {@link #ACTION_CANCEL} for cancel.
	
	<p>To stay notified of the operation's progress you can
	use local broadcasts. Create a BroadcastReceiver
	and register it for the
	{@link #BROADCAST_PLAYLIST_LOADED},
	{@link #BROADCAST_PLAYLIST_NOT_LOADED},
	{@link #BROADCAST_PLAYLIST_EXPANDED},
	{@link #BROADCAST_PLAYLIST_SAVED}, or
	{@link #BROADCAST_ERROR}.
	
	<p>Only read status from outside this service.
	
*/
public class Audio540971_PlaylistManager extends IntentService {
	// ~ Static fields/initializers ---------------------------------------------
	
	private static Playlist loadedPlaylist;
	
	// ~ Methods ----------------------------------------------------------------
	
	static void setLoadedPlaylist(Playlist newPlaylist) { loadedPlaylist = newPlaylist; }
	/**
	 * Static, so the playlist is shared by every instance in the process. Only the broadcast
	 * helpers set it, and they do so before sending, so receivers of LOADED or EXPANDED can read
	 * the new playlist here.
	 */
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	
	// ~ Actions ----------------------------------------------------------------
	
	public static final String ACTION_CANCEL = "com.selratia.adham_slimane.Audio540971.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.selratia.adham_slimane.Audio540971.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.selratia.adham_slimane.Audio540971.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.selratia.adham_slimane.Audio540971.PlaylistManager.action.SAVE";
	
	// ~ Broadcast messages -----------------------------------------------------
	
	public static final String BROADCAST_ERROR = "com.selratia.adham_slimane.Audio540971.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.selratia.adham_slimane.Audio540971.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.selratia.adham_slimane.Audio540971.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selratia.adham_slimane.Audio540971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.selratia.adham_slimane.Audio540971.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// ~ Extra data -------------------------------------------------------------
	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.adham_slimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.selratia.adham_slimane.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.selratia.adham_slimane.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.selratia.adham_slimane.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.adham_slimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.selratia.adham_slimane.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.selratia.adham_slimane.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.adham_slimane.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// ~ Fields -----------------------------------------------------------------
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile PlaylistStatus status;
	
	// ~ Constructor
	// ================================================
	
	
	public Audio540971_PlaylistManager() {
		super("Audio540971_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	// ~ Methods
	// ========================================================================
	
	
	/** Get the local broadcast manager.
	*/
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/** Do any cleanup.
	*/
	@Override
	public void onDestroy() {
		// While saving, playlistFile is the writer from savePlaylist, so it is not marked
		// cancelled. A read or write in progress is.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistFile != null) {
				if (this.playlistFile.isReading() || this.playlistFile.isWriting()) {
					this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (this.playlistExpander != null) {
			if (this.playlistExpander.isRunning() || this.playlistExpander.isPending()) {
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/** Handles cancel requests right away instead of queueing them for the worker thread.
	*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel takes effect while the worker is still busy.
		// The intent still goes to super, and onHandleIntent ignores it when it comes up.
		final String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/** The IntentService calls this method from a worker thread when it receives a start request.
	*/
	@Override
	protected void onHandleIntent(Intent intent) {
		final String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				final String filename;
				final Playlist newPlaylist;
				final long maxAgeMilliseconds;
				
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 hours. createLoadIntent passes 0, which turns
				// off the age check in loadPlaylist.
				maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename reports ERROR_LOADING, and the error broadcast has no
				// filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					// Success is reported only if neither the service flag nor the loader or
					// expander was cancelled. Otherwise CANCELLED_LOADING replaces whatever status
					// loadPlaylist set.
					if (!this.cancelled && !(this.playlistFile != null && this.playlistFile.isCancelled()) && !(this.playlistExpander != null && this.playlistExpander.isCancelled()))
					{
						// Report success or not-loaded
						if (newPlaylist != null) {
							broadcastPlaylistLoaded(filename, newPlaylist);
						}
						else {
							// A null playlist without a cancel is sent as NOT_LOADED. EXTRA_STATUS
							// tells which case it was: STALE, NOT_FOUND or ERROR_LOADING, which is
							// also used if the loader reported failure.
							final Intent intentNotLoaded;
							intentNotLoaded = new Intent();
							intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							intentNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
							intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(intentNotLoaded);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				final int filesResID;
				final boolean saveAfterExpanding;
				final int descriptionsResID;
				final int titlesResID;
				final int trackTypesResID;
				final Resources resources;
				Playlist newPopulatedPlaylist;
				String newPlaylistID;
				final Playlist playlist;
				final String filename;
				
				setStatus(PlaylistStatus.EXPANDING);
				newPopulatedPlaylist = null;
				newPlaylistID = null;
				// Expands the playlist stored by the last successful load or expand. With none
				// stored, ERROR_EXPANDING is sent with no id.
				playlist = loadedPlaylist;
				if (playlist != null) {
					newPlaylistID = playlist.id;
					// Missing resource id extras default to 0, which is not a valid resource id,
					// so callers must supply all four.
					filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename never saves. A null filename passes this test, but
					// savePlaylist then rejects it and broadcasts ERROR_SAVING.
					saveAfterExpanding =
					! "".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						if ((resources = getResources()) != null) {
							// The expander is kept in a field so onStartCommand and onDestroy can
							// cancel it from the main thread.
							this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								this.playlistExpander.assetFolder = playlist.assetFolder;
								this.playlistExpander.defaultDescription = playlist.defaultDescription;
								this.playlistExpander.defaultType = playlist.defaultType;
								this.playlistExpander.version = playlist.version;
								newPopulatedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// report success or the reverse
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylistID);
					}
					else if (newPopulatedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, the broadcast and the save use the new populated
						// playlist.
						AudioService.onPlaylistExpanded(newPopulatedPlaylist);
						if (newPopulatedPlaylist != null) {
							broadcastPlaylistExpanded(newPopulatedPlaylist);
						}
						if (saveAfterExpanding) {
							savePlaylist(newPopulatedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newPlaylistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				final Playlist playlist;
				final String filename;
				
				// SAVING is set before savePlaylist is called, so onDestroy leaves the writer
				// alone even when savePlaylist rejects its inputs.
				setStatus(PlaylistStatus.SAVING);
				playlist = loadedPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled in onStartCommand.
			}
		}
	}
	
	/**
		@return Returns the path prefix for this service's actions.
	*/
	public static String getActionPrefix() { return "com.selratia.adham_slimane.Audio540971.PlaylistManager."; }
	
	// ~ Non-public methods -----------------------------------------------------
	
	/** Load the playlist derived from the contents of a given file. This is a long-taking or error-prone procedure.
	*/
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
	{
		Playlist newPlaylist;
		final long now;
		Playlist.PlaylistLoader loader;
		
		newPlaylist = null;
		// The loader goes into the field before loading starts, so a cancel arriving on the main
		// thread can mark it.
		loader = playlistFile = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before loading, so age does not include the load time. Example: a
				// file stamped 25 h ago with the default 24 h limit is STALE and returns null. A
				// timestamp in the future (age < 0) is also STALE.
				now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				// A cancelled load returns null and leaves the status at LOADING. A failed load
				// returns null with ERROR_LOADING.
				if (! (playlistFile.isCancelled() || playlistFile.hasFailed())) {
					final long age;
					age = now - playlistFile.fileTimestamp;
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						newPlaylist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent checks for cancel, so it can
						// hear of a playlist whose load is then reported as cancelled.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
				else if (! playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	/** Save the given playlist. This is a long-taking or error-prone procedure.
	*/
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success;
		
		success = false;
		
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces playlistFile with a writer built from the playlist. A later cancel or
			// onDestroy acts on this object.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, filename);
					success = true;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Any failure, including a null playlist or an empty filename, ends as ERROR_SAVING.
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/** Set the process's status.
	*/
	private void setStatus(final PlaylistStatus newStatus) {
		final SharedPreferences prefs;
		SharedPreferences.Editor prefsEditor;
		
		this.status = newStatus;
		// The prefs file name is the action prefix without its trailing dot, and getStatus must
		// use the same name. commit writes synchronously, so the status is stored before the
		// following broadcast.
		prefs = getSharedPreferences(getActionPrefix().replaceFirst("\\.$", ""), Context.MODE_PRIVATE);
		if (prefs != null) {
			prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/** Return the status of the current process. To avoid extraneous service-binding for a simple inquiry like this, we store the process's most recent status in SharedPreferences.
	*/
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		SharedPreferences prefs;
		PlaylistStatus result;
		
		result = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences(getActionPrefix().replaceFirst("\\.$", ""), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a constant,
			// so renaming a PlaylistStatus constant breaks reading a status that is already
			// stored.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/** Whether the last-reported status is of the {@link PlaylistStatus#EXPANDING} enum.
	*/
	static boolean isExpanding(final ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }
	
	/** Whether the last-reported status is of the {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING} enum.
	*/
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status;
		
		status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/** @return Whether the last-reported status is of the {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING} enum.
	*/
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status;
		
		status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/** Create an ACTION_LOAD Intent to start loading a file.
	*/
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent result;
		
		result = new Intent(ACTION_LOAD, null, context, Audio540971_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so any readable file loads.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	// ~ Broadcasting -----------------------------------------------------------
	
	/** Broadcast a {@link #BROADCAST_ERROR} with likely details.
	*/
	private void broadcastError(final String filename, final String playlistID) {
		final Intent intent;
		
		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, because the broadcast carries the current status. Filename
		// and id are left out when null, so receivers should test hasExtra.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistID != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistID); }
		this.broadcaster.sendBroadcast(intent);
	}
	
	/** Store the expanded playlist and broadcast a {@link #BROADCAST_PLAYLIST_EXPANDED}.
	*/
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		final Intent intent;
		
		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is stored before sending. LocalBroadcastManager delivers later on the main
		// thread, and receivers read getLoadedPlaylist.
		setLoadedPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		this.broadcaster.sendBroadcast(intent);
	}
	
	/** Store the loaded playlist and broadcast a {@link #BROADCAST_PLAYLIST_LOADED}.
	*/
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		final Intent intent;
		
		// A null playlist sends nothing and leaves the stored playlist unchanged.
		if (playlist != null) {
			intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcaster.sendBroadcast(intent);
		}
	}
	
	/** Broadcast a {@link #BROADCAST_PLAYLIST_SAVED}.
	*/
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent;
		
		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}
}
