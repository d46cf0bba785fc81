/*
 * Runs playlist work on an IntentService worker thread, picking LOAD, EXPAND or SAVE by the
 * intent's action, and reports outcomes as local broadcasts and, for fresh loads and expansions,
 * through AudioService. The static currentPlaylist links the steps: a successful load or expansion
 * replaces it, and EXPAND and SAVE act on whatever it holds, so a load or setCurrentPlaylist has
 * to come first. Each status change goes both to a volatile field and to shared preferences, where
 * other components read it through getStatus and its helpers. CANCEL is acted on in onStartCommand
 * on the main thread, which flags cancellation and cancels the live loader or expander.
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

public class Audio540968_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and intent. It is written on a successful load or expansion and by
     * setCurrentPlaylist, and read by EXPAND and SAVE; it stays null until one of those writes
     * happens.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value given to setStatus. sendError copies it into each ERROR broadcast, and
     * onDestroy checks it so that a write under way during SAVING is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker. Nothing here clears it, so
     * once set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The loader of the current read or write, new for each load and save; volatile so the main
     * thread cancels the one the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept so CANCEL and onDestroy can cancel a running expand.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audio540968_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio540968_PlaylistManager");
    }

    /**
     * Seeds the playlist that later EXPAND and SAVE intents act on, without going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it has to be set here before the first
        // onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Cancels a read or write still in progress, except while status is SAVING, so a save
        // under way is not cut off.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A pending or running expansion is cancelled whatever the status.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService, android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onHandleIntent takes intents one at a time, so a cancel
        // handled there would wait until the running load or expand had finished.
        if (intent != null && "com.selratia.adham_slimane.Audio540968.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.selratia.adham_slimane.Audio540968.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age is 86,400,000 ms, or 24 hours.
                // createLoadIntent passes 0 instead, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra("com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty name fails at once with ERROR_LOADING, and no loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading, even when a playlist came back. A
                    // cancelled load therefore sends ERROR with CANCELLED_LOADING and leaves
                    // currentPlaylist as it was.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            Intent loadedBroadcast = new Intent();
                            loadedBroadcast.setAction("com.selratia.adham_slimane.Audio540968.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedBroadcast.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the new playlist.
                            currentPlaylist = loaded;
                            loadedBroadcast.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
                            loadedBroadcast.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                            this.broadcastManager.sendBroadcast(loadedBroadcast);
                        }
                    } else {
                        // loadPlaylist returned null without cancellation. STATUS carries the
                        // reason it set: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notLoadedBroadcast = new Intent();
                        notLoadedBroadcast.setAction("com.selratia.adham_slimane.Audio540968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedBroadcast.addCategory("android.intent.category.DEFAULT");
                        notLoadedBroadcast.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedBroadcast.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedBroadcast);
                    }
                }
            } else if ("com.selratia.adham_slimane.Audio540968.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is set even when there is no current playlist; that case ends in the
                // outer else branch with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // The caller has to supply all four string-array resource ids; each one
                    // defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.selratia.adham_slimane.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME");
                    // True only when the flag is set and the name is not empty. A missing name
                    // also passes this test, and savePlaylist then ends with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.selratia.adham_slimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded;
                    // A cancel that arrived before expansion starts ends the intent here, with the
                    // playlist id in the ERROR broadcast.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A fresh expander is made for each EXPAND and stored in the field so
                            // CANCEL or onDestroy can reach it during expand. Its asset folder,
                            // defaults and version are copied from the current playlist.
                            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.assetFolder = current.assetFolder;
                                this.expander.defaultDescription = current.defaultDescription;
                                this.expander.defaultType = current.defaultType;
                                this.expander.version = current.version;
                                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // Cancellation wins over a result: a cancelled expander reports
                    // CANCELLED_EXPANDING even if expanded is not null, and currentPlaylist is
                    // left alone.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, and the broadcast carries the
                        // expanded id.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction("com.selratia.adham_slimane.Audio540968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedBroadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expanded;
                            expandedBroadcast.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedBroadcast);
                        }
                        // Saving runs after the EXPANDED broadcast and moves status on to SAVING,
                        // then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, saveFilename);
                        }
                    } else {
                        // Reached when resources were unavailable or build returned null; the
                        // error carries the id of the playlist that was to be expanded.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error has neither filename
                    // nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if ("com.selratia.adham_slimane.Audio540968.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever currentPlaylist holds; a null playlist or a missing or empty
                // name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME"));
            } else {
                "com.selratia.adham_slimane.Audio540968.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Returns a playlist only when the result is FRESH, and only then notifies AudioService. Every
     * other outcome returns null with status set, except a cancelled load, which leaves status
     * unchanged. The clock is read before loading.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.read(this, filename);
            if (this.loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                return null;
            }
            // A non-positive maximum age accepts a saved playlist of any age.
            if (maxAgeMillis > 0 && (currentTimeMillis - this.loader.fileTimestamp < 0 || currentTimeMillis - this.loader.fileTimestamp > maxAgeMillis)) {
                // Example: with maxAgeMillis at 86,400,000, a file stamped 90,000,000 ms before
                // the clock reading is too old. A stamp later than the reading gives a negative
                // age and is rejected too.
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // The playlist is built only after the age check passes, so a stale file never becomes
            // a Playlist object.
            Playlist loaded = this.loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the load here, before onHandleIntent sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(loaded);
            return loaded;
        } catch (FileNotFoundException e) {
            // This catch must stay above the IOException one: FileNotFoundException is its
            // subclass, and the reverse order would not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Writes playlist to filename through a loader built around it and announces PLAYLIST_SAVED.
     * It sends ERROR with ERROR_SAVING when the arguments are missing or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces this.loader, so onDestroy sees a writing loader while status is
        // SAVING and leaves it running.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.selratia.adham_slimane.Audio540968.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * The field changes even when the preferences or their editor are unavailable, so sendError
     * still reports the new status.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // commit() writes synchronously, so a getStatus call that follows sees the new value.
        SharedPreferences sharedPreferences = getSharedPreferences("com.selratia.adham_slimane.Audio540968.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit == null) {
                return;
            }
            edit.putString("STATUS", playlistStatus.name());
            edit.commit();
        }
    }

    /**
     * Reads the status last stored by setStatus, which stays in the preferences after the service
     * ends. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.selratia.adham_slimane.Audio540968.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.UNKNOWN;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads with a maximum age of 0, so the staleness check is skipped and an existing file is
     * never reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.selratia.adham_slimane.Audio540968.PlaylistManager.action.LOAD", null, context, Audio540968_PlaylistManager.class);
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * STATUS always carries the current status. FILENAME and PLAYLIST_ID are present only when
     * given, so receivers must allow for either being absent.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.selratia.adham_slimane.Audio540968.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.selratia.adham_slimane.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Matches the start of every action and broadcast name used here, but not the extra keys,
     * which lack the Audio540968 part.
     */
    public static String getActionPrefix() {
        return "com.selratia.adham_slimane.Audio540968.PlaylistManager.";
    }
}
