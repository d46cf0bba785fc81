/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a named file through a
 * Playlist.PlaylistLoader, rejects it when it is older than the allowed age, and stores the result
 * in a static shared playlist. An expand takes that shared playlist, fills it from four resource
 * string arrays through a Playlist.PlaylistExpander, replaces the shared playlist and may then
 * save it, while a save writes the shared playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, which the static helpers read. A cancel intent
 * is handled in onStartCommand on the main thread, so it can reach a running loader or expander
 * while the worker is busy.
 */
package com.selratia.adham_slimane;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540969_PlaylistManager extends IntentService {
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled, since every result and error broadcast goes
		// through this in-process manager.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is reading or writing is marked cancelled on destroy, except while the
		// status is SAVING, so a save in progress is not interrupted; a pending or running
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting()))
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent because this runs as soon as the intent
			// arrives, while queued intents wait for the worker; setting the flag and the loader
			// state lets a running read or expansion see the cancel.
			if (Audio540969_PlaylistManager.this.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				
				stopSelf();
			}
		}
	    
	    // The cancel intent is still passed on, so it is also queued to onHandleIntent, where its
	    // branch does nothing.
	    return(super.onStartCommand(intent, flags, startId));
	}
	
	public Audio540969_PlaylistManager() {
	    super("Audio540969_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Resources resources;
		
		if (intent != null) {
			Playlist playlist;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, one day; createLoadIntent passes 0,
				// which turns the age check off in loadPlaylist.
				final long maxAgeFromIntent = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				
				// A null or empty filename ends the load with ERROR_LOADING and an error
				// broadcast, before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeFromIntent);
					
					// Any cancel signal wins over the load result, even when a playlist was read,
					// so receivers get CANCELLED_LOADING instead of a loaded playlist.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist travels through the static shared field; the
								// broadcast carries only the filename and id, so receivers fetch
								// it with getSharedPlaylist.
								Audio540969_PlaylistManager.setSharedPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING,
							// which is also set when the loader reported failure.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever playlist the last load, expand or setSharedPlaylist
				// call left in the shared field.
				playlist = Audio540969_PlaylistManager.getSharedPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Kept before expansion so that cancel and error broadcasts name the playlist
					// that was being expanded.
					final String originalPlaylistId = playlist.id;
					// The four resource ids name string arrays of file names, titles, descriptions
					// and track types, read below and passed together to expand.
					final int resIdFilenames = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveToFile = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not the empty string; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ! "".equals(saveToFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					// A cancel received before expansion starts ends here with CANCELLED_EXPANDING
					// and the original playlist id.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							resources = getResources();
							if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (this.expander != null) {
									String[] arrayFilenames = resources.getStringArray(resIdFilenames);
									String[] arrayTitles = resources.getStringArray(resIdTitles);
									String[] arrayDescriptions = resources.getStringArray(resIdDescriptions);
									String[] arrayTrackTypes = resources.getStringArray(resIdTrackTypes);
									// The source playlist's default description, asset folder,
									// default type and version are copied onto the expander before
									// expand runs.
									this.expander.defaultDescription = playlist.defaultDescription;
									this.expander.assetFolder = playlist.assetFolder;
									this.expander.defaultType = playlist.defaultType;
									this.expander.version = playlist.version;
									expandedPlaylist = this.expander.expand(arrayFilenames, arrayTitles, arrayDescriptions, arrayTrackTypes).build();
								}
							}
						}
					}
					
					// A cancelled expander is checked first, so a cancel wins even if build
					// returned a playlist; a null result without a cancel becomes ERROR_EXPANDING.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is called before the broadcast is sent and before the
						// shared playlist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio540969_PlaylistManager.setSharedPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving comes after the EXPANDED broadcast, so receivers may see EXPANDED
						// followed by SAVED or an ERROR_SAVING error broadcast.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, saveToFile);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the current shared playlist; a null playlist or missing filename becomes
				// ERROR_SAVING inside savePlaylist.
				savePlaylist(Audio540969_PlaylistManager.getSharedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {//this part is already handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the playlist only when it was read without cancel or failure and is fresh enough;
	 * every other path returns null with the reason in the status (ERROR_LOADING, STALE,
	 * NOT_FOUND), while a cancelled read leaves LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeFromIntent) {
		final long ageLimit;
		long currentTime;
		
		//load the playlist
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null)
			return(null);
		
		try {
			// The time is taken before the read, so the time spent reading is not counted in the
			// file's age.
			currentTime = System.currentTimeMillis();
			
			this.loader.read(this, filename);
			if (this.loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (this.loader.isCancelled() || this.loader.hasFailed())
				return(null);
			
			final Playlist playlist;
			// Example: with a limit of 3600000 ms and a file timestamp 5000000 ms old, age exceeds
			// the limit and the status is STALE; a timestamp in the future gives a negative age,
			// also STALE; a limit of 0 or less skips the check.
			long age = currentTime - this.loader.fileTimestamp;
			ageLimit = maxAgeFromIntent;
			if (ageLimit > 0 && (age < 0 || age > ageLimit))
				setStatus(PlaylistStatus.STALE);
			else {
				playlist = this.loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is called only for a fresh playlist; a stale file is neither turned
				// into a playlist nor returned.
				AudioService.onPlaylistLoaded(playlist);
				
				return(playlist);
			}
		} catch (FileNotFoundException fnfe) {
			// A missing file is reported as NOT_FOUND; this catch must precede the IOException
			// one, since FileNotFoundException extends IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return(null);
	}
	
	/**
	 * Writes the playlist through a new loader wrapping it and broadcasts PLAYLIST_SAVED with the
	 * filename; bad input or an IOException from write ends in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onStartCommand can cancel the write; onDestroy leaves it alone
			// while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlistToSave);
			if (this.loader == null)
				return;
			
			try {
				this.loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
		
	/**
	 * commit writes synchronously, so getStatus called from another component sees the new status
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		
		SharedPreferences prefs = getSharedPreferences("com.selratia.adham_slimane.Audio540969.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", s.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been written once; because it lives in preferences, the
	 * last status outlasts the service instance that wrote it.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = wrapper.getSharedPreferences("com.selratia.adham_slimane.Audio540969.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return(status);
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return(Audio540969_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = Audio540969_PlaylistManager.getStatus(wrapper);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = Audio540969_PlaylistManager.getStatus(wrapper);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Builds an explicit LOAD intent for this service with a max age of 0, so loads started
	 * through it are never marked STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio540969_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return(intent);
	}
	
	public static String getActionPrefix() { return(ACTION_PREFIX); }
	
	/**
	 * Every error broadcast carries the current status name, so the status must be set first;
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String newPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (newPlaylistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
		
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Request and broadcast actions all begin with this prefix, which getActionPrefix exposes; the
	 * extras use a different prefix.
	 */
	private static final String ACTION_PREFIX = "com.selratia.adham_slimane.Audio540969.PlaylistManager.";
	private static final String ACTION_LOAD = "com.selratia.adham_slimane.Audio540969.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.selratia.adham_slimane.Audio540969.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.selratia.adham_slimane.Audio540969.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.selratia.adham_slimane.Audio540969.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.selratia.adham_slimane.Audio540969.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.selratia.adham_slimane.Audio540969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.selratia.adham_slimane.Audio540969.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.selratia.adham_slimane.Audio540969.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.selratia.adham_slimane.Audio540969.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.selratia.adham_slimane.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.selratia.adham_slimane.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.selratia.adham_slimane.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.selratia.adham_slimane.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.selratia.adham_slimane.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.adham_slimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.adham_slimane.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.adham_slimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so the playlist outlives the service instance that produced it, and the next EXPAND
	 * or SAVE request reads it here.
	 */
	private static Playlist sharedPlaylist;
	
	static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; } 
	static Playlist getSharedPlaylist() { return(sharedPlaylist); }
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
}
