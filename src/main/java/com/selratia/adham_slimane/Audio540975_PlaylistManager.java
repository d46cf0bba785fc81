/*
 * Loads a playlist from a file, extends the current playlist with tracks listed in string-array
 * resources, and saves a playlist to a file, handling one intent at a time on the IntentService
 * worker thread. The result is kept in the static currentPlaylist, which other classes in the
 * package reach through its getter and setter, and each outcome goes out as a local broadcast.
 * Every step records a PlaylistStatus in the volatile status field and in private
 * SharedPreferences, so readStatus and the is... helpers can check progress from any context. A
 * CANCEL intent is handled in onStartCommand on the main thread, where it flags the running loader
 * or expander so that onHandleIntent reports a cancelled result.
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

/**
 * Only onStartCommand and onDestroy run on the main thread; everything else runs on the single
 * worker thread, which is why the fields they share are volatile.
 */
public class Audio540975_PlaylistManager extends IntentService {

	// Actions:
	//   LOAD (params: filename, max age)
	//   EXPAND (params: files/titles/descriptions/track types)
	//   SAVE (to file)
	//   CANCEL
	private static String ACTION_PREFIX = "com.selratia.adham_slimane.Audio540975.PlaylistManager.";
	private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static String EXTRA_PREFIX = "com.selratia.adham_slimane.PlaylistManager.extra.";

	// Currently loaded playlist.
	private static Playlist currentPlaylist = null;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load and on each save; the main thread may switch its state to CANCELLED
	 * while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never reset in this class, so any later LOAD or EXPAND handled by
	 * this instance also ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	// Local Broadcast Manager:
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * The field is static, so the playlist outlives this service instance within the process.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio540975_PlaylistManager() {
		super("Audio540975_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// A write already under way while status is SAVING is left to finish; reads and writes in
		// any other phase are marked cancelled.
		if (status != PlaylistStatus.SAVING)
			if (loader != null) 
				if (loader.isReading() || loader.isWriting())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onHandleIntent would only see it after the current
			// job finished on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();				
			}
		}
		// The cancel intent is still queued after this, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// loadPlaylist leaves status as FRESH, STALE, NOT_FOUND or ERROR_LOADING.
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation takes priority, so even a playlist that loaded is dropped and
					// currentPlaylist keeps its old value.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					} else {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast goes out, so receivers
							// already see the new playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist old = currentPlaylist;
				if (old == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String oldId = old.id;
					Playlist playlist = null;
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the first test, so the flag alone decides;
					// savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = 	(!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Returns before any resources are read and reports the old playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old.id);
						return;
					} else {
						if (old != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(old.id, old.name);
								if (expander != null) {
									// Each extra must name a string-array resource; getStringArray
									// throws Resources.NotFoundException for an unknown ID such as
									// the default 0.
									final String[] files = resources.getStringArray(filesResID);
									final String[] titles = resources.getStringArray(titlesResID);
									final String[] descriptions = resources.getStringArray(descriptionsResID);
									final String[] trackTypes = resources.getStringArray(trackTypesResID);
									
									// Copy the old playlist's settings to the expander:
									expander.assetFolder = old.assetFolder;
									expander.defaultDescription = old.defaultDescription;
									expander.defaultType = old.defaultType;
									expander.version = old.version;
			
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist before currentPlaylist
							// refers to it.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);							
								currentPlaylist = playlist;
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
							// Saving runs after the EXPANDED broadcast, so receivers get that
							// broadcast before the SAVED or error broadcast.
							if (saveAfterExpanding)
								savePlaylist(playlist, filename);
							
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this point; when it is null,
				// ERROR_SAVING is broadcast.
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the time spent reading is not counted in the file's
				// age.
				final long now = System.currentTimeMillis(); 
				loader.read(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing loaded.
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long fileTime = loader.fileTimestamp;
					final long age = now - fileTime;
					// Example: with maxAge 86400000 and a file written 25 hours ago, age is
					// 90000000, so the playlist is STALE; a timestamp in the future (age < 0) is
					// also STALE, and maxAge ≤ 0 skips the check.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent stores it
						// in currentPlaylist.
						AudioService.onPlaylistLoaded(result);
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
		return result;
	}

	/**
	 * Every path except a successful write reaches the ERROR_SAVING status and the error
	 * broadcast, and the early return skips them.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader with one that wraps the playlist lets cancel and onDestroy act on
			// this write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					return; // Done; saved.
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = this.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = 
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			result = PlaylistStatus.valueOf(
				settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	
	// Load/Unload Intents and Actions:

	private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	private static String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	private static String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	private static String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	private static String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * A max age of 0 turns off the staleness check, so a load started through this intent never
	 * ends as STALE.
	 */
	static Intent createLoadIntent(Context from, String filename) {
		final Intent intent =
				new Intent(ACTION_LOAD, null, from, Audio540975_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No age limit.
        return intent;
	}

	// Load/Unload Broadcasts:
	
	private static String BROADCAST_PREFIX = 
			ACTION_PREFIX + "broadcast.";
	
	private static String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";	

	/**
	 * A single private preferences file whose only key written here is STATUS.
	 */
	private static String PREFS_NAME = "com.selratia.adham_slimane.Audio540975.PlaylistManager";
	private static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static String STATUS = "STATUS";

	/**
	 * The current status name is always sent; filename and playlist id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(i);		
	}
	
}
