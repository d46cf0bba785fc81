package com.selratia.adham_slimane;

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
 * Intents are handled one at a time on a worker thread. onStartCommand runs on the main thread, so
 * it can see CANCEL while a job is running. Status is also stored in shared preferences so other
 * components can read it through getStatus.
 */
public class Audio540972_PlaylistManager extends IntentService {

	public static String getActionPrefix() {
		return "com.selratia.adham_slimane.Audio540972.PlaylistManager.";
	}

	// current playlist
	private static Playlist currentPlaylist;
	/**
	 * Shared by the whole process. Load and expand replace it from the worker thread, but only
	 * after a result that was not cancelled.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// loader and expander used for loading and expanding playlists in background thread
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// has the manager been cancelled?
	private volatile boolean cancelled;
	
	/**
	 * Volatile because the worker thread writes these fields while onDestroy and onStartCommand
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;

	public Audio540972_PlaylistManager() {
        super("Audio540972_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// cancel ongoing operations - unless we're saving
		if (status != PlaylistStatus.SAVING) {
			// The loader is left alone while saving so a save in progress is not abandoned. The
			// expander is cancelled in every case.
			if ((playlistStorage != null) && (playlistStorage.isReading() || playlistStorage.isWriting())) {
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// listen for the close action, and close down immediately
		String action;
		if (intent != null) {
			action = intent.getAction();
			// CANCEL is caught here because onHandleIntent would only see it after the running job
			// finishes. The intent is still passed on to super below, and onHandleIntent then
			// ignores it.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				// cancel ongoing operations
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			// load playlist command received
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours. createLoadIntent sends 0, which turns
				// off the age check.
				long maxAgeMS = intent.getLongExtra("com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if ((filename != null) && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMS);
					// Cancellation can come from the CANCEL flag, the loader, or the expander, so
					// all three are checked.
					if (!cancelled && (playlistStorage == null || !playlistStorage.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) { // check that not cancelled either in loadPlaylist call before or already
						if (loadedPlaylist == null) {
							// not able to load playlist - send the status broadcast
							Intent statusIntent = new Intent();
							statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status holds whatever loadPlaylist left: NOT_FOUND, STALE or
							// ERROR_LOADING, which is also set if the loader reported failure
							// without throwing.
							statusIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.STATUS", status.name());
							statusIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
							localBroadcastManager.sendBroadcast(statusIntent);
						}
						else {
							// playlist loaded, so set current playlist and send the status broadcast if possible
							if (loadedPlaylist != null) {
								Intent statusIntent = new Intent();
								statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio540972_PlaylistManager.currentPlaylist = loadedPlaylist;
								statusIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
								statusIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
								localBroadcastManager.sendBroadcast(statusIntent);
							}
						}
						return;
					} else { // load operation was cancelled
						// cancelled - don't set current playlist - pass message on to say cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else { // no filename supplied
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			// expand playlist command received
			if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandFromPlaylist = Audio540972_PlaylistManager.currentPlaylist;
				if (expandFromPlaylist == null) { // nothing to expand from
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept so error broadcasts can name the source playlist.
				String expandFromPlaylistId = expandFromPlaylist.id;
				Playlist expandedPlaylist = null;
				
				// All four extras must be given. 0 is not a valid resource id, and getStringArray
				// throws Resources.NotFoundException for it.
				int filesResID = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResID = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descsResID = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResID = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				String filename = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME");
				// An empty filename turns off saving. A null filename still lets a save run, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra("com.selratia.adham_slimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled) { // check if cancelled this very instant
					// cancelled and expanded playlist still null
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandFromPlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						String[] files = null;
						String[] titles = null;
						String[] descs = null;
						String[] trackTypes = null;
						
						playlistExpander = new Playlist.PlaylistExpander(expandFromPlaylist.id, expandFromPlaylist.name);
						if (playlistExpander != null) {
							files = resources.getStringArray(filesResID);
							titles = resources.getStringArray(titlesResID);
							descs = resources.getStringArray(descsResID);
							trackTypes = resources.getStringArray(trackTypesResID);

							playlistExpander.assetFolder = expandFromPlaylist.assetFolder;
							playlistExpander.defaultDescription = expandFromPlaylist.defaultDescription;
							playlistExpander.defaultType = expandFromPlaylist.defaultType;
							playlistExpander.version = expandFromPlaylist.version;
								
							// expand the playlist
							expandedPlaylist = playlistExpander.expand(files, titles, descs, trackTypes).build();
						}
					}
				}
				
				if ((playlistExpander != null) && playlistExpander.isCancelled()) { // check that not cancelled either in expand call before or already
					// cancelled - don't set current playlist - need a message to say cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandFromPlaylistId);
					return;
				} else {
					if (expandedPlaylist != null) {
						// successfully expanded
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// set current playlist
						if (expandedPlaylist != null) {
							Intent statusIntent = new Intent();
							statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio540972_PlaylistManager.currentPlaylist = expandedPlaylist;
							statusIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(statusIntent);
						}
						
						// automatic save
						if (saveAfterExpanding == true) {
							// savePlaylist overwrites EXPANDED with SAVING, then SAVED or
							// ERROR_SAVING, so the final status reflects the save.
							savePlaylist(expandedPlaylist, filename);
							return;
						}
					} else { // failure
						// failed to expand
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandFromPlaylistId);
						return;
					}
				}
				return;
			}
			// save playlist command received
			if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME");
				
				// Saves whatever playlist is current. If there is none, ERROR_SAVING is broadcast.
				savePlaylist(Audio540972_PlaylistManager.currentPlaylist, filename);
				
				return;
			}
			// cancel operations command received, but we will be stopping anyway, so nothing further to do
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				return;
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist loadedPlaylist = null;
		
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long currentTime = System.currentTimeMillis();
				
				playlistStorage.read(Audio540972_PlaylistManager.this, filename);
				if (playlistStorage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					// Example: with maxAgeMS 86400000 and lastModified 25 h before currentTime,
					// the latency is 90000000, which is over the limit, so the playlist is STALE.
					long lastModifiedLatency = currentTime - playlistStorage.fileTimestamp;
					
					// check that playlist in a valid storage state and maximum age has not been exceeded
					if ((maxAgeMS <= 0L) || ((lastModifiedLatency >= 0L) && (lastModifiedLatency <= maxAgeMS))) {
						// get playlist from storage loader
						loadedPlaylist = playlistStorage.createPlaylist(Audio540972_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else { // show not fresh, and leave status as not fresh anyway if it was indeed not loaded
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) { // NO FILE FOUND
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlistToSave, String saveAsFilename) {
		if ((playlistToSave != null) && (saveAsFilename != null) && !"".equals(saveAsFilename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// The loader field is replaced so that onDestroy, seeing SAVING, leaves this save
			// running.
			playlistStorage = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistStorage == null) {
				return;
			}
			try {
				playlistStorage.write(Audio540972_PlaylistManager.this, saveAsFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent statusIntent = new Intent();
				statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
				statusIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", saveAsFilename);
				localBroadcastManager.sendBroadcast(statusIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// failure to save, or no playlist or filename supplied
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveAsFilename, null);
	}

	/**
	 * commit() writes synchronously, so getStatus called from another component sees the new value
	 * at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences("com.selratia.adham_slimane.Audio540972.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("STATUS", status.name());

				preferencesEditor.commit();
			}
		}
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name matches no constant, so
	 * PlaylistStatus names must stay stable.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences("com.selratia.adham_slimane.Audio540972.PlaylistManager", MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context); 
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD",
	    		null, context, Audio540972_PlaylistManager.class);
	    
	    loadIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
	    // a max age of 0 disables the staleness check
	    loadIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    
	    return loadIntent;
	}

	/**
	 * The STATUS extra copies the current field, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String expandFromPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
		}
		if (expandFromPlaylistId != null) {
			errorIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.PLAYLIST_ID", expandFromPlaylistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

}
