/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through a PlaylistLoader and
 * checks the file's age against a maximum; on success it stores the result as the static current
 * playlist. An expand builds a new playlist from four string-array resources plus fields of the
 * current playlist, and can then save it. A save writes the current playlist through a new loader.
 * Each setStatus call also writes the status to private SharedPreferences, so the static helpers
 * can read it from any ContextWrapper. Cancel requests are handled in onStartCommand on the main
 * thread, which flags the volatile fields that the worker checks after each step.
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

public class Audio540974_PlaylistManager extends IntentService {

    /**
     * Both the request actions and the broadcast names start with this prefix, which
     * getActionPrefix returns.
     */
    static final String ACTIONS_PREFIX = "com.selratia.adham_slimane.Audio540974.PlaylistManager.";
    
    static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";
    
    static final String ACTIONS_BROADCAST_PREFIX = ACTIONS_PREFIX + "broadcast.";
    
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    static final String PLAYLIST_LOADED = ACTIONS_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = ACTIONS_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED = ACTIONS_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED = ACTIONS_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ERROR = ACTIONS_BROADCAST_PREFIX + "ERROR";
    
    private static final String EXTRA_PREFIX = "com.selratia.adham_slimane.PlaylistManager.extra.";

    /**
     * These hold resource ids of string arrays for ACTION_EXPAND; a missing extra reads as 0.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * When absent, the limit is one day; 0 or a negative value turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * The status is stored in this file under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.selratia.adham_slimane.Audio540974.PlaylistManager";
    
    /**
     * Plain static field, shared by every instance of the service and by callers. A successful
     * load or expansion replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist = null; 

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread. cancelled is only ever set to true, so
     * it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * This is set in onCreate, so it is ready before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio540974_PlaylistManager() {
        super("Audio540974_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override 
    public void onDestroy() {
        // A save that is in progress is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        // An expander that is pending or running is cancelled whatever the status, even during a
        // save.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel reaches work that is
     * already running on the worker. stopSelf leads to onDestroy, which cancels again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            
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

        // Every intent goes to super, including ACTION_CANCEL, and super queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        24 * 60 * 60 * 1000);
                
                // A null or empty filename fails before any loader is made. A null name is left
                // out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // This sets status to FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns null
                // except for FRESH. A loader that is cancelled without failing leaves the status
                // at LOADING.
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                        
                // This check comes after the read, so a cancel that arrives during it wins even
                // when a playlist came back.
                if (cancelled || (loader != null && loader.isCancelled()) || 
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null); 
                    return;
                }
                
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast, so a receiver that
                        // calls getCurrentPlaylist sees it.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);            
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING,
                    // which is also set when the loader failed without an exception.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // This takes the current playlist at this point; it is replaced only if expansion
                // succeeds.
                Playlist playlist = currentPlaylist; 
                
                if (playlist != null) {
                    String oldPlaylistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    Resources resources;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = 
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = 
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set gives true.
                    // savePlaylist then rejects the null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = 
                            (! "".equals(filename)) && 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                                    false);
    
                    // A cancel that came before the expansion started stops it before any resource
                    // is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null && (resources = getResources()) != null) {                    
                        expander = new Playlist.PlaylistExpander(playlist.id, 
                                playlist.name);
                        if (expander != null) {
                            // Each of the four ids must name a string-array resource, because
                            // getStringArray throws Resources.NotFoundException for an unknown id
                            // such as the default 0.
                            String[] tracks = resources.getStringArray(
                                filesResId);
                            String[] titles = resources.getStringArray(
                                titlesResId);
                            String[] descriptions = resources.getStringArray(
                                descriptionsResId);
                            String[] trackTypes = resources.getStringArray(
                                trackTypesResId);
                            // Playlist-level settings are copied from the current playlist; id and
                            // name went in through the constructor.
                            expander.assetFolder = playlist.assetFolder;
                            expander.defaultDescription = playlist.defaultDescription;
                            expander.defaultType = playlist.defaultType;
                            expander.version = playlist.version;
                            expandedPlaylist = expander
                                    .expand(tracks, titles, descriptions, trackTypes).build();
                        }
                    }
    
                    // A cancel made during expand shows up here through the expander. The error
                    // carries the id the playlist had before expansion.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                    
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService is told before the broadcast and before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the broadcast and moves the stored status on to
                        // SAVING and then SAVED or ERROR_SAVING, so EXPANDED does not stay as the
                        // last status.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. A null current playlist or a null or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Note that in the current flow, cancellation is handled in 
                // onStartCommand, which is guaranteed to be called first 
                // before onHandleIntent.
            }
        }
    }    
    
    /**
     * Reads the file into a new loader kept in the loader field, so a cancel can reach it, and
     * turns the result into a playlist and a status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the time the read takes does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // This covers a loader that fails without throwing.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                } else {
                    // Age in ms since loader.fileTimestamp. For example, with a max age of 86,400,000,
                    // a timestamp 90,000,000 ms old is STALE. A negative diff (a future timestamp)
                    // is stale too.
                    long diff = now - loader.fileTimestamp;
                    // With a limit of 0, as createLoadIntent sets, a file of any age, even one
                    // with a future timestamp, is accepted.
                    if (maxAgeMilliSecs > 0 && (diff < 0 || diff > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        } else {
            playlist = null;
        }
            
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && (filename != null) && (! "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            
            // The writing loader replaces the loader field, so ACTION_CANCEL can flag it;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                
                // The return skips the error report below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } 
        // This is reached for a null playlist, a null or empty filename, or an IOException from
        // write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null); 
    }
    
    /**
     * The volatile field serves checks inside this instance. The stored copy serves the static
     * helpers, and commit writes it before this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = 
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Only the stored value is read, so this gives the last status set by any instance, even after
     * the service has stopped, or UNKNOWN if none was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper service) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences settings = 
            service.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    static boolean isExpanding(ContextWrapper service) {
        boolean isExpanding = getStatus(service) == PlaylistStatus.EXPANDING;
            
        return isExpanding;
    }
    
    /**
     * EXPANDING makes both this and isSavingOrExpanding true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper service) {
        PlaylistStatus status = getStatus(service);
        
        boolean isLoadingOrExpanding = (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
            
        return isLoadingOrExpanding;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper service) {
        PlaylistStatus status = getStatus(service);
        
        boolean isSavingOrExpanding = (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
            
        return isSavingOrExpanding;
    }
    
    /**
     * An explicit intent aimed at this service, to pass to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent loadIntent = new Intent(ACTION_LOAD, null, context, 
                Audio540974_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
        
        return loadIntent;
    }
    
    /**
     * The status extra always comes from the current status field; filename and playlist id are
     * added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    /**
     * EXTRA_PREFIX is a different string, so extras do not start with this prefix.
     */
    public static String getActionPrefix() {
        return ACTIONS_PREFIX;
    }
}
