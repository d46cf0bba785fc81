/*
 * An IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread,
 * while a CANCEL request is acted on at once on the main thread in onStartCommand. Each step is
 * recorded through setStatus, which keeps the status in a field and in private shared preferences,
 * so other components can read it through the static helpers even when no instance is running. A
 * successful load or expansion becomes the static current playlist and is announced by a local
 * broadcast. Failures and cancellations go out as one error broadcast that carries the status
 * name. EXPAND and SAVE work on whatever playlist an earlier LOAD or setCurrentPlaylist left, so
 * they depend on that order.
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
* Loads, expands and saves playlists in the background.
*/

public class Audio540977_PlaylistManager extends IntentService {

    // The shared preferences name used with this manager for storing state data.
    private static final String SHARED_PREFERENCES_NAME = "com.selratia.adham_slimane.Audio540977.PlaylistManager";

    /**
     * Volatile because onDestroy reads it on the main thread while setStatus writes it on the
     * worker thread; broadcasts copy its name, so it must be set before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The playlist most recently loaded or expanded by this manager.
    private static Playlist currentPlaylist;

    /**
     * Lets other classes seed the playlist that EXPAND and SAVE work on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // The running loader/expander and whether the manager was cancelled,
    // shared between the service thread and the worker thread.
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand, so once a CANCEL arrives every later LOAD or
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    // Used to broadcast actions/status of playlist.
    private LocalBroadcastManager broadcaster;

    // Default Constructor
     public Audio540977_PlaylistManager() {
        // Names the worker thread that IntentService creates to run onHandleIntent.
        super("Audio540977_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done here and not in the constructor because the service's Context is not attached yet
        // when the constructor runs; every broadcast below relies on this field being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a running load or expansion when the service is destroyed,
        // unless the playlist is being saved.
        if (status != PlaylistStatus.SAVING) {
            // A loader running under SAVING is left alone, so a write started by SAVE or by
            // save-after-expand is not cut off.
            if (storage != null && (storage.isReading() || storage.isWriting())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, since only its own pending or running
        // state is checked.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, which is why CANCEL
        // is handled here; onHandleIntent would only see it after the running request finished.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selratia.adham_slimane.Audio540977.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the intent, CANCEL included, and returns IntentService's
        // start mode; the queued CANCEL does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs one queued request at a time on the worker thread; a null intent or an unknown action
     * does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selratia.adham_slimane.Audio540977.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME");
                // The default is 24 * 3600 * 1000 = 86,400,000 ms, one day; createLoadIntent
                // always sends 0, which loadPlaylist treats as no age limit.
                final long maxAgeMillisecs = intent.getLongExtra("com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
                Playlist playlist;
                // A null or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading, because a cancel can arrive from the main thread
                    // while read() runs. An expander left cancelled by an earlier EXPAND also
                    // counts.
                    if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // A null result covers NOT_FOUND, STALE and ERROR_LOADING alike, and the
                        // broadcast carries whichever status loadPlaylist left, so receivers can
                        // tell them apart.
                        if (playlist == null) {
                            // Send a status broadcast.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selratia.adham_slimane.Audio540977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Good playlist loaded from storage.
                        else if (playlist != null) {
                            // Send a status broadcast.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selratia.adham_slimane.Audio540977.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on success; a failed load
                            // keeps the earlier one for later EXPAND and SAVE requests.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    // Cancelled.
                    else {
                        // broadcastError reads the status field, so the status has to be set
                        // before it is called.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.selratia.adham_slimane.Audio540977.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a change to the static field during expansion cannot
                // mix two playlists.
                final Playlist current = currentPlaylist;
                if (current != null) {
                    Playlist playlist;
                    Playlist newPlaylist = null;
                    final String playlistId = current.id;
                    // Resource id of the playlist's files array.
                    final int playlistFilesResId = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILES_RES_ID", 0);

                    // Resource id of the playlist's titles array.
                    final int playlistTitlesResId = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.TITLES_RES_ID", 0);

                    // Resource id of the playlist's descriptions array.
                    final int playlistDescriptionsResId = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    // Resource id of the playlist's track types array.
                    final int playlistTrackTypesResId = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME");
                    // An empty filename turns save-after-expand off; a null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.selratia.adham_slimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Playlist expansion was signalled as cancelled here.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    }
                    else if (current != null) {
                         final Resources rs = getResources();
                        if (rs != null) {
                            // Expand the current playlist from the resource arrays.
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                final String[] files = rs.getStringArray(playlistFilesResId);
                                final String[] titles = rs.getStringArray(playlistTitlesResId);
                                final String[] descriptions = rs.getStringArray(playlistDescriptionsResId);
                                final String[] trackTypes = rs.getStringArray(playlistTrackTypesResId);
                                // Carries the current playlist's asset folder, default description,
                                // default type and version over to the expanded playlist.
                                expander.assetFolder = current.assetFolder;
                                expander.defaultDescription = current.defaultDescription;
                                expander.defaultType = current.defaultType;
                                expander.version = current.version;
                                // build() turns the expander's result into the Playlist that
                                // replaces the current one if no cancel arrives meanwhile.
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                        else {
                            newPlaylist = null;
                        }
                    }
                    else {
                        newPlaylist = null;
                    }
                    // Cancellation is checked after expand, because cancel() may run on the
                    // main thread during it. It takes precedence, and any playlist built is
                    // discarded.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The error names the playlist that was being expanded by id, not by
                        // filename.
                        broadcastError(null, playlistId);
                    }
                    // Playlist expansion was a success
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out and before the
                        // current playlist is replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        playlist = newPlaylist;
                        if (playlist != null) {
                            // Send a completion broadcast.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selratia.adham_slimane.Audio540977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs synchronously on this worker thread, so the status goes
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING, and the next queued
                            // request waits for it.
                            savePlaylist(playlist, filename);
                        }
                    }
                    // Playlist expansion was an error.
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is neither a filename nor an id to report.
                    broadcastError(null, null);
                }
            }
            else if ("com.selratia.adham_slimane.Audio540977.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever playlist is current; if none has been loaded, expanded or set,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.selratia.adham_slimane.Audio540977.PlaylistManager.action.CANCEL".equals(action)) {
                // Everything should be handled in the onStartCommand() method.
            }
        }
    }

    /**
     * Returns a playlist only when the file was read without cancel or failure and is fresh
     * enough; every other outcome returns null, with the status telling why. The loader is kept in
     * the storage field so CANCEL and onDestroy can reach it while read() blocks.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                // Taken before read(), so time spent loading does not count toward the playlist's
                // age.
                long now = System.currentTimeMillis();
                storage.read(this, filename);
                if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // On cancel the status stays LOADING here. The caller sets CANCELLED_LOADING if
                // the cancel came through.
                if (storage.isCancelled() || storage.hasFailed()) {
                    playlist = null;
                }
                else {
                    long age = now - storage.fileTimestamp;
                    // Example with a max age of 86,400,000: a file stamped 3,600,000 ms before now
                    // has that age and is FRESH, and one stamped 90,000,000 ms before is STALE. A
                    // negative age, meaning a timestamp after now, is stale unless the max age is
                    // 0 or less, which accepts any age.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only this fresh path notifies AudioService; the caller still has to
                        // store the playlist as current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                playlist = null;
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes through a loader built around the playlist and broadcasts PLAYLIST_SAVED on success;
     * a null playlist or a null or empty filename reports ERROR_SAVING without writing anything.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set before the new loader goes into the storage field, so onDestroy already sees
            // SAVING and does not cancel the write.
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.selratia.adham_slimane.Audio540977.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
            else {
                return;
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Stores the current status of the expansion/loading process to shared preferences.
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() blocks this worker thread until the value is written to disk, so the
                // stored status outlives the process even if it ends right after.
                editor.commit();
            }
        }
    }

    /**
* Gets the current status of the expansion/loading process.
*/
    static PlaylistStatus getStatus(ContextWrapper env) {
        // UNKNOWN until any request has stored a status; the stored value persists across
        // instances, so the result may come from an earlier run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = env.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
* Checks if the manager is expanding the playlist.
*/
    static boolean isExpanding(ContextWrapper env) {
        // Reads the stored status, so the answer reflects the last recorded step even when no
        // service instance exists.
        final PlaylistStatus status = getStatus(env);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
* Checks if the manager is loading or expanding the playlist.
*/
    static boolean isLoadingOrExpanding(ContextWrapper env) {
        final PlaylistStatus status = getStatus(env);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
* Checks if the manager is saving or expanding the playlist.
*/
    static boolean isSavingOrExpanding(ContextWrapper env) {
        final PlaylistStatus status = getStatus(env);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent for this service; a max age of 0 makes loadPlaylist accept
     * the file at any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.selratia.adham_slimane.Audio540977.PlaylistManager.action.LOAD", null, context, Audio540977_PlaylistManager.class);
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    // Broadcasts an error with the current status.
    private void broadcastError(String filename, String playlistId) {
        final Intent message = new Intent();
        message.setAction("com.selratia.adham_slimane.Audio540977.PlaylistManager.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // The status must already hold the failure reason, because receivers tell errors apart by
        // this extra alone.
        message.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.STATUS", status.name());
        // Extras are added only when non-null, so receivers get a filename for load and save
        // errors, a playlist id for expand errors, or neither.
        if (filename != null) {
            message.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            message.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(message);
    }

    /**
     * The shared start of every action and broadcast string in this class; the extra keys use a
     * different prefix without Audio540977.
     */
    public static String getActionPrefix() {
        return "com.selratia.adham_slimane.Audio540977.PlaylistManager.";
    }
}
