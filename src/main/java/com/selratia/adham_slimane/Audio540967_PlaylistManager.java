/*
 * Background IntentService that loads a saved playlist file, expands the current playlist from
 * string-array resources, or saves it. It reports each outcome through local broadcasts and
 * records a status in private shared preferences. Intents are handled one at a time on the worker
 * thread in onHandleIntent. A CANCEL intent is seen earlier, in onStartCommand on the main thread,
 * where it flags the cancelled field and the active loader or expander. The loaded or expanded
 * playlist is kept in a static field, so a later EXPAND or SAVE works on it. The static status
 * helpers read the last status back from preferences.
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

public class Audio540967_PlaylistManager extends IntentService {
    /**
     * Preferences file whose only entry in this class is the last status under PREF_STATUS.
     */
    private final static String PREFS_NAME = "com.selratia.adham_slimane.Audio540967.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";

    private final static String ACTION_LOAD = "com.selratia.adham_slimane.Audio540967.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.selratia.adham_slimane.Audio540967.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.selratia.adham_slimane.Audio540967.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.selratia.adham_slimane.Audio540967.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private final static String ACTION_PLAYLIST_LOADED = "com.selratia.adham_slimane.Audio540967.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_NOT_LOADED = "com.selratia.adham_slimane.Audio540967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_EXPANDED = "com.selratia.adham_slimane.Audio540967.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_PLAYLIST_SAVED = "com.selratia.adham_slimane.Audio540967.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String ACTION_ERROR = "com.selratia.adham_slimane.Audio540967.PlaylistManager.broadcast.ERROR";

    private final static String EXTRA_FILENAME = "com.selratia.adham_slimane.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.selratia.adham_slimane.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_ID = "com.selratia.adham_slimane.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_STATUS = "com.selratia.adham_slimane.PlaylistManager.extra.STATUS";
    private final static String EXTRA_FILES_RES_ID = "com.selratia.adham_slimane.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.selratia.adham_slimane.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.adham_slimane.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.adham_slimane.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.adham_slimane.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives this service instance while the process lives; replaced after each
     * successful load or expand.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never reset here, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    public Audio540967_PlaylistManager() {
        super("Audio540967_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio540967_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still reading or writing is flagged cancelled, except while the status is
        // SAVING, so a save in progress is left alone.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches the loader
        // or expander while an earlier intent is still being handled; stopSelf() without a start
        // id stops the service even with intents queued.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // CANCEL is still passed on and queued, but onHandleIntent matches no branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra the limit is one day, 86,400,000 ms; createLoadIntent always passes 0,
            // which turns the age check off.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

            // A null filename gives an error broadcast with no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked after loading, so a cancelled run reports
                // CANCELLED_LOADING even if a playlist came back; an expander cancelled during an
                // earlier EXPAND also counts.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
                else {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent.
                        setCurrentPlaylist(playlist);
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = getCurrentPlaylist();

            // EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;

            // The ids default to 0, which is not a valid resource, so callers must supply all four
            // for getStringArray to succeed.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check, so saveAfterExpanding can be true and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist expandedPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                Resources resources = getResources();

                if (resources != null) {
                    // Kept in a field so onStartCommand and onDestroy can cancel it while expand
                    // runs.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Copies the source playlist's settings so the built playlist keeps them.
                        expander.assetFolder = playlist.assetFolder;
                        expander.defaultDescription = playlist.defaultDescription;
                        expander.defaultType = playlist.defaultType;
                        expander.version = playlist.version;

                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancellation during expand wins over any result it built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            else {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told before the broadcast and before currentPlaylist is
                // replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expandedPlaylist);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(localIntent);
                }

                // Saving runs on this worker thread after the broadcast, moving the status from
                // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Writes whatever the current playlist is; a null playlist or missing filename ends in
            // ERROR_SAVING.
            savePlaylist(playlist, filename);
        }
    }

    /**
     * Returns null on cancel, read failure, stale file, missing file or IOException. It sets the
     * matching status in each case except cancel, where LOADING stays for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Assigned to the field before reading so a CANCEL can flag it mid-read.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before the read, so time spent reading is not counted as file age.
                long currentTimeMillis = System.currentTimeMillis();

                loader.read(this, filename);

                if (loader.isCancelled()) {
                    playlist = null;
                }
                else if (loader.hasFailed()) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    long fileAgeMillisecs = currentTimeMillis - loader.fileTimestamp;

                    // A non-positive max age means the saved file never goes stale
                    if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Only a fresh load is passed to AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED and returns; rejected input or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader with a writing one; onDestroy leaves it alone while the status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(localIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so getStatus in another component sees the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; in this class only setStatus writes the key, storing
     * enum names that valueOf reads back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The stored value outlives the service, so these helpers report the last status written, not
     * whether work is running now.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Max age 0 turns the staleness check off, so any existing saved file is loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio540967_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status extra holds the status set just before the call; filename and playlist id extras
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Matches the prefix of the actions and broadcasts above, but not of the extra keys.
     */
    public static String getActionPrefix() {
        return "com.selratia.adham_slimane.Audio540967.PlaylistManager.";
    }
}
