/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: loading goes through loadPlaylist and a Playlist.PlaylistLoader, expanding builds a new
 * playlist from string-array resources with a Playlist.PlaylistExpander, and saving goes through
 * savePlaylist. The static currentPlaylist is shared across service instances and is replaced
 * after a successful load or expand. Every status change is persisted to private
 * SharedPreferences, so other components can query progress through readStatus and its helpers,
 * while onStartCommand handles cancel requests on the main thread before they are queued.
 */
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

public class Audio540979_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it as their source.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by the CANCEL action; checked after a load finishes and before an expander is
	 * created.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio540979_PlaylistManager() {
		super("Audio540979_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist p){
		currentPlaylist=p;
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must exist before any
		// intent is handled.
		this.broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any running load or save, unless a save is in progress.
		if(status!=PlaylistStatus.SAVING)
		if (storage != null && (storage.isReading() || storage.isWriting())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Unlike the loader check above, this runs even while a save is in progress.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle the cancel action immediately instead of queueing it
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread, so it can flag a load or expand already running on the
			// worker thread. The intent is still passed to super below and reaches onHandleIntent,
			// where no branch matches it.
			if ("com.selratia.adham_slimane.Audio540979.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;

				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stopping leads to onDestroy, which repeats the cancellation of the loader and
				// expander.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null ) {
			final String action = intent.getAction();
			if ("com.selratia.adham_slimane.Audio540979.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME");
				// If the extra is absent, the default applies. createLoadIntent passes 0, which
				// turns off the staleness check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra("com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
				
				
				// A null filename also means the error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Returns null when the load was cancelled, failed, was stale or the file was not
				// found; the status it leaves tells which.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// A result is reported only if no cancellation was signalled by the service flag,
				// the loader, or an expander left from an earlier EXPAND.
				if (!cancelled && !(storage != null && storage.isCancelled()) &&
						!(expander != null && expander.isCancelled())) {
					if (playlist != null) {
						// Send Loaded broadcast
						if (playlist != null) {
							Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction("com.selratia.adham_slimane.Audio540979.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on success, after loadPlaylist has already passed the
							// playlist to AudioService.onPlaylistLoaded.
							currentPlaylist=playlist;
							loadedBroadcast.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
							loadedBroadcast.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedBroadcast);
							
							}
					} else {
						// Send Not Loaded broadcast
						Intent notLoadedBroadcast = new Intent();
						notLoadedBroadcast.setAction("com.selratia.adham_slimane.Audio540979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						notLoadedBroadcast.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.STATUS", status.name());
						notLoadedBroadcast.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedBroadcast);
					}
				} else {
					// Cancelled while loading.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.selratia.adham_slimane.Audio540979.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

	
				// Reads the static field once, so the whole expand works from one source playlist.
				final Playlist sourcePlaylist = currentPlaylist;
				
				
				if (sourcePlaylist != null) {
					final String oldPlaylistID=sourcePlaylist.id;
				

					// Each resource id defaults to 0 when its extra is absent; getStringArray then
					// throws Resources.NotFoundException.
					final int trackTracksResId = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILES_RES_ID", 0);
					final int playlistTitlesResId = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int playlistDescriptionsResId = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test, because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					final boolean save = !("".equals(filename)) && intent.getBooleanExtra(
							"com.selratia.adham_slimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
					
					Playlist playlist;
					// A cancel that arrived before this intent stops it here, before any expander
					// exists.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}else {
					
					Resources resources = sourcePlaylist != null ? getResources() : null;
					if (resources != null) {
						// Kept in the field before expanding so that CANCEL or onDestroy on the
						// main thread can reach it.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
		
						if (expander != null) {
							final String[] tracks = resources.getStringArray(trackTracksResId);
							final String[] titles = resources.getStringArray(playlistTitlesResId);
							final String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
		
							Playlist.PlaylistExpander currentExpander = expander;
							currentExpander.assetFolder = sourcePlaylist.assetFolder;
							currentExpander.defaultDescription = sourcePlaylist.defaultDescription;
							currentExpander.defaultType = sourcePlaylist.defaultType;
							currentExpander.version = sourcePlaylist.version;
		
							playlist = currentExpander.expand(tracks,
									titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}
				
				// Checked before the result, so a cancel wins even when expand returned a
				// playlist.
				if (expander != null && expander.isCancelled()) {
					// Expanding was cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistID);
					return;
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist before currentPlaylist
					// is replaced.
					AudioService.onPlaylistExpanded(playlist);

					// Send Expanded broadcast
					if (playlist != null) {
						Intent expandedBroadcast = new Intent();
						expandedBroadcast.setAction("com.selratia.adham_slimane.Audio540979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replaced only after AudioService has been given the new playlist.
						currentPlaylist=playlist;
						expandedBroadcast.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(expandedBroadcast);
						
					}

					if (save) {
						// Saves the expanded playlist, which is now also currentPlaylist. The
						// status moves through SAVING to SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistID);
				}
				} else {
					// No source playlist exists, so the error broadcast has neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.selratia.adham_slimane.Audio540979.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE always writes the static current playlist; no intent extra selects a
				// playlist.
				Playlist playlist = currentPlaylist;

				final String filename = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME");
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Returns a playlist only for a file that was read and is fresh enough, and null in every
	 * other case, leaving the reason in status. The loader stays in storage so cancel paths can
	 * reach it while read runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Taken before read, so time spent reading does not count toward the file's age.
				long now = System.currentTimeMillis();
				storage.read( this, filename);
				if (storage.isCancelled() || storage.hasFailed()) {
					// Cancelled or failed while loading, so just return.
					if (storage.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - storage.fileTimestamp;
					// A negative age means fileTimestamp lies in the future and is treated as stale.
					// For example, with fileTimestamp 1000, now 5000 and max 3000, the age is 4000,
					// which gives STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.createPlaylist( this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Any path that does not return after a successful write falls through to the error at the
	 * end: a null playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename!=null && !filename.equals("")) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces storage with a writer; onDestroy leaves it alone while status is SAVING.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			
			try {
				storage.write( this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Send Saved broadcast
				Intent savedBroadcast = new Intent();
				savedBroadcast.setAction("com.selratia.adham_slimane.Audio540979.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				savedBroadcast.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(savedBroadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory status that broadcasts report and persists it. commit writes
	 * synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist the status so other components can read it
		SharedPreferences preferences = getSharedPreferences("com.selratia.adham_slimane.Audio540979.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.selratia.adham_slimane.Audio540979.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * These helpers read the persisted status, so they report the last status written even after
	 * the service has been destroyed.
	 */
	static boolean isExpanding(ContextWrapper serviceContext) {
		PlaylistStatus status = readStatus(serviceContext);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper serviceContext) {
		PlaylistStatus status = readStatus(serviceContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper serviceContext) {
		PlaylistStatus status = readStatus(serviceContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit LOAD intent for this service with a maximum age of 0, so the file is
	 * accepted regardless of how old it is.
	 */
	static Intent createLoadIntent(Context applicationContext, String filename) {
		Intent i = new Intent("com.selratia.adham_slimane.Audio540979.PlaylistManager.action.LOAD",
				null, applicationContext, Audio540979_PlaylistManager.class);

		i.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Reports the current status name. The filename and playlist id are attached only when they
	 * are non-null, so receivers must handle their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.selratia.adham_slimane.Audio540979.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Every action string this class sends or handles starts with this prefix, so callers can use
	 * it to build or match them.
	 */
	public static String getActionPrefix() {
		return "com.selratia.adham_slimane.Audio540979.PlaylistManager.";
	}

	
}
