/*
 * Loads a playlist file, expands the current playlist from string-array resources, or saves it,
 * all on the IntentService worker thread, and reports each outcome as a local broadcast.
 * onHandleIntent dispatches on the intent action: loading and saving go through a
 * Playlist.PlaylistLoader, and expansion goes through a Playlist.PlaylistExpander. Each step
 * records a PlaylistStatus through setStatus, both in a volatile field and in SharedPreferences,
 * and the static getStatus helpers read it back from any context. The loaded or expanded playlist
 * lives in a static field that later EXPAND and SAVE intents read. Cancellation arrives through
 * onStartCommand on the main thread and sets flags that the worker checks after each long step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio540973_PlaylistManager extends IntentService {
	
	/**
	 * The name passed to super names the worker thread that IntentService runs onHandleIntent on.
	 */
	public Audio540973_PlaylistManager() {
		super("Audio540973_PlaylistManager");
	}
	
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast from onHandleIntent and the private helpers goes through this manager,
        // and onCreate runs before any intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

	// Stops any current processing if this service is destroyed.
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so a write in progress is not cut off
		// by destruction; otherwise an active read or write is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isReading() || playlistLoader.isWriting()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a load or expansion that is still running instead of waiting behind it in
			// the queue.
			if (ACTION_CANCEL.equals(action)) {
				// Nothing resets this flag, so any LOAD or EXPAND that this same instance handles
				// afterwards ends as cancelled.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which also marks the loader and expander cancelled.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads a playlist from a file, expands the current playlist or saves it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded first, so each failure below overwrites it with a more
				// specific status.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000*60*60*24 = 86,400,000 ms, one day, used when the extra is
				// absent.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				// When the filename is null, the error broadcast carries only the ERROR_LOADING
				// status and no filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist returns non-null only after setting FRESH. Otherwise it leaves
				// STALE, NOT_FOUND, ERROR_LOADING (also for an error the loader did not throw), or
				// LOADING when the loader ends cancelled.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Check for user cancellation.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					// A playlist that loaded fully is still discarded here if a cancel came in;
					// loadPlaylist has already set FRESH and notified AudioService by then.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Broadcast that the playlist was loaded or it wasn't.
				if (playlist != null) {
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field keeps the playlist for later EXPAND and SAVE intents,
						// even after this service instance is destroyed.
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(localIntent);
					}
				} else {
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart by this status;
					// a cancelled loader was already handled above.
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(localIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist; without
				// one it fails with only a status extra.
				final Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Each id must name a string-array resource; 0, the default when an extra is
				// missing, names none, and getStringArray then throws Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
						0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, because "".equals(null) is false, so with the
				// save flag set, savePlaylist later rejects it with ERROR_SAVING after a
				// successful expansion.
				final boolean doSave = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else if (unexpandedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander is stored in the field so that onStartCommand and onDestroy
						// can cancel it while expand runs.
						playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = playlistExpander;
							// The expander takes the asset folder, defaults and version from the
							// unexpanded playlist; the id and name go to its constructor.
							expander.assetFolder = unexpandedPlaylist.assetFolder;
							expander.defaultDescription = unexpandedPlaylist.defaultDescription;
							expander.defaultType = unexpandedPlaylist.defaultType;
							expander.version = unexpandedPlaylist.version;
							// expand and build run on this worker thread, and a cancel is detected
							// only after they return.
							playlist = expander
									.expand(files, titles, descriptions,
											trackTypes).build();
						}
					}
				}

				// Check for user cancellation.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				}
				if (playlist != null) {

					// EXPANDED is set before AudioService is told and before any save, which then
					// moves the status to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// Notify AudioService that the playlist was expanded.
					AudioService.onPlaylistExpanded(playlist);

					// Broadcast that the playlist was expanded.
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the static one, so a later SAVE writes
						// the expanded form.
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						localBroadcastManager.sendBroadcast(localIntent);
					}

					if (doSave)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// While status is SAVING, onDestroy does not cancel the loader.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// The static playlist is null if nothing was loaded or set, and savePlaylist then
				// reports ERROR_SAVING.
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	// ///////////////////////////// PRIVATE METHODS
	// //////////////////////////////////

	/**
	 * Loads the playlist from the specified file.
	 * 
	 * @param url
	 *            File to load.
	 * @param maxAgeMillisecs
	 *            Maximum allowable age of playlist file in milliseconds.
	 * @return The playlist.
	 */
	private Playlist loadPlaylist(String url, long maxAgeMillisecs) {
		// The loader is held in the field so that a cancel from the main thread can reach it
		// during read.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the read, so reading time does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				playlistLoader.read(this, url);
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// For example, now = 10,000,000 and fileTimestamp = 9,000,000 give an age of
					// 1,000,000 ms, which the one-day default accepts; a timestamp in the future
					// gives a negative age, which counts as STALE unless the limit is 0 or less.
					final long ageMillisecs = now - playlistLoader.fileTimestamp;
					// A limit of 0 or less accepts any age, as the 0L from createLoadIntent does.
					if (maxAgeMillisecs <= 0
							|| (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						final Playlist playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Notify AudioService that the playlist was loaded.
						AudioService.onPlaylistLoaded(playlist);

						return playlist;
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				} else {
					// The cancelled path leaves status unchanged.
					return null;
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// This is reached only after one of the caught exceptions.
		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// A loader built from the playlist replaces any earlier loader in the field, so a later
		// cancel targets this write.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;

		try {
			playlistLoader.write(this, filename);

			// SAVED is recorded only when write returns without an IOException.
			setStatus(PlaylistStatus.SAVED);
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(localIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds broadcastError and onDestroy; commit writes the SharedPreferences entry
	 * synchronously, so getStatus called from other components sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The error broadcast reports the current status field, so every caller sets the status first;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	// ///////////////// Public static fields, constants and methods
	// ///////////////////////

	private static final String ACTION_PREFIX = "com.selratia.adham_slimane.Audio540973.PlaylistManager.";
	/**
	 * Every broadcast action shares this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Intent extras use a prefix without the "Audio540973." part.
	private static final String EXTRA_PREFIX = "com.selratia.adham_slimane.PlaylistManager.";

	/**
	 * Under PREFS_STATUS this preferences file holds the PlaylistStatus name written by setStatus.
	 */
	private static final String PREFS_NAME = "com.selratia.adham_slimane.Audio540973.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	/** Maximum playlist age in milliseconds; 0 or less accepts any age. */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/** String array resource with the files to expand. */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	/** String array resource with the track titles. */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	/** String array resource with the track descriptions. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	/** String array resource with the track types. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	// Indicates broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	/**
	 * Holds a PlaylistStatus name; PlaylistStatus.valueOf turns it back into the constant.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * The field is static so the playlist outlives each IntentService instance, which ends when
	 * its queue empties.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or write them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Lets other code in the package supply the playlist that EXPAND and SAVE use, without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; otherwise valueOf maps the stored enum name
	 * back to its constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(
					PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * This is an explicit intent for this service; the 0L max age accepts a file of any age, so
	 * the load never ends STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio540973_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

}
