/*
 * Keeps one current audio cache map, tied to the name in currentFileName, and hands file work to
 * other services: FileDownloader fetches audio, AudioCacheSaver writes a map, AudioCacheLoader
 * reads one, and AudioCacheUpdater records a download in a cache file that is no longer current.
 * Requests arrive as start intents through onStartCommand or as direct calls through the binder.
 * Results come back as local broadcasts to four inner receivers, which onCreate registers and
 * onDestroy unregisters. startSaver puts a map into the static cacheMaps registry before starting
 * the saver with only its name, and switchTo and mergeAndDelete look loaded maps up there.
 * activeDownloads and pendingDownloads hold the foreground state while downloads run, and
 * lastChangeTime against lastSaveTime decides whether a save is due.
 */
package com.selratia.adham_slimane;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the audio cache map of the current cache file, downloads and deletes cached audio files
 * and reports every change through local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /* ==================== FIELDS ==================== */

    // cache maps by cache file name, shared with the saver and loader services
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Package-private and set only in onCreate; every broadcast this class sends or receives goes
     * through it, so nothing here may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional outside listener; mapStatusListener calls it after broadcasting STATUS_CHANGE, and
     * only when it is not null.
     */
    private AudioCacheController.StatusListener statusListener;
    /**
     * Name of the cache file the saver is writing, or "" when none; startSaver refuses another
     * save under the same name until the saver receiver resets it on SAVED, CANCELLED or ERROR.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file the loader is reading for a plain load, or ""; load refuses to start
     * the same name twice, and the loader receiver resets it on a handled result. Merge loads from
     * mergeFrom never set it.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Each receiver field is null exactly while it is unregistered; onCreate registers only null
     * ones and onDestroy nulls them after unregistering.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the start notification and later progress updates change one
     * notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of download requests not finished yet: download adds one and finishDownload takes one
     * away, never going below zero. At zero the service saves if needed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds of the last map change and last confirmed save. Change at 1000 and
     * save at 900 means unsaved; a SAVED result received at 1200 makes them saved again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Uris handed to FileDownloader whose result has not arrived; created on demand and set back
     * to null when it empties, so isPending must allow null.
     */
    private Set<String> pendingDownloads;
    /**
     * "" means no cache file is chosen yet; the first setCacheFile then merges whatever the
     * in-memory map already holds into the chosen file.
     */
    private String currentFileName = "";
    /**
     * A name left here is loaded by the saver receiver once the running save ends; load and the
     * loader receiver clear it when that name gets loaded.
     */
    private String pendingLoadFileName = "";
    /**
     * Called when the map removes a file: success broadcasts DELETED with key and path, failure
     * broadcasts ERROR with a message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.sendDeleted(key, path);
                return;
            }
            AudioCacheService.this.sendError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The map in use. It is replaced by switchTo and mergeAndDelete and is null after onDestroy,
     * which is why the accessors below check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Attached to each map that becomes current. A status change marks the cache changed,
     * broadcasts STATUS_CHANGE with the status name and key, then tells statusListener.
     */
    private AudioCacheController.StatusListener mapStatusListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Marking first means a save started by any listener of this broadcast already sees an
            // unsaved change.
            AudioCacheService.this.markChanged();
            AudioCacheService service = AudioCacheService.this;
            Intent intent = new Intent();
            intent.setAction("com.selratia.adham_slimane.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.selratia.adham_slimane.extra.STATUS", status.name());
            intent.putExtra("com.selratia.adham_slimane.extra.FILE", key);
            service.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Creates the notification channel, makes sure a usable map with the status listener is
     * current, and registers the receivers for downloader, saver, loader and updater results.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from API 26. The id "audio_cache" must match the one in
        // getNotificationBuilder; low importance, hidden on the lock screen, with no badge, lights
        // or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create default Notification channel on Android Oreo or greater to send Notification
            NotificationChannel mChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer already made a map, so this replaces it only when it is null or
        // the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // The initializer set only the delete listener, so status changes are wired up here.
        cacheMap.statusListener = mapStatusListener;

        // The filter lists CATEGORY_DEFAULT so broadcasts carrying that category still match; an
        // intent with a category the filter lacks would not be delivered.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selratia.adham_slimane.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.selratia.adham_slimane.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.selratia.adham_slimane.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.selratia.adham_slimane.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.selratia.adham_slimane.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }

        // Resetting savingFileName to "" lets the first save of any name through startSaver.
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selratia.adham_slimane.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.selratia.adham_slimane.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.selratia.adham_slimane.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                savingFileName = "";
            }
        }

        // Same pattern for loader results; loadingFileName starts empty so the first load of any
        // name is accepted.
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selratia.adham_slimane.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.selratia.adham_slimane.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.selratia.adham_slimane.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.selratia.adham_slimane.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        // Updater results report downloads recorded into a cache file other than the current one.
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selratia.adham_slimane.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.selratia.adham_slimane.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.selratia.adham_slimane.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START only makes sure the service exists and its receivers
     * are registered; SET_ITEM and unknown actions do nothing. START_NOT_STICKY means the system
     * does not recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        final String action = intent.getAction();

        if (!action.equals("com.selratia.adham_slimane.AudioCache.action.START")) {
            if (action.equals("com.selratia.adham_slimane.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.selratia.adham_slimane.extra.FILENAME");
                // A missing or empty FILENAME falls back to the current cache file; with no
                // current file the empty name makes startSaver do nothing.
                if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
                // ONLY_IF_CHANGED true saves only when lastChangeTime is after lastSaveTime; false
                // saves unconditionally, still subject to startSaver's checks.
                if (!intent.getBooleanExtra("com.selratia.adham_slimane.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    save(filename);
                }
            } else if (action.equals("com.selratia.adham_slimane.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.selratia.adham_slimane.extra.FILENAME");
                // Example: no FILENAME with current "a" loads "a"; FILENAME "b" loads "b" whatever
                // the current file is.
                load((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0 ?
                        currentFileName : filename);
            } else if (!action.equals("com.selratia.adham_slimane.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.selratia.adham_slimane.AudioCache.action.DOWNLOAD")) {
                    download(intent.getStringExtra("com.selratia.adham_slimane.extra.FROM_URI"),
                            intent.getBooleanExtra("com.selratia.adham_slimane.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.selratia.adham_slimane.extra.AUTOPLAY", false),
                            (PendingIntent) intent.getParcelableExtra("com.selratia.adham_slimane.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.selratia.adham_slimane.AudioCache.action.DELETE")) {
                    delete(intent.getStringExtra("com.selratia.adham_slimane.extra.FROM_URI"));
                }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under currentFileName only when a change is unsaved; called from
     * finishDownload and onDestroy. With no current file, startSaver ignores the empty name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Saves the current map under the given name without checking for changes.
     */
    private void save(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Skips an empty name, a null map, or a name already being saved. Only the filename travels in
     * the intent, so the map is put into cacheMaps first. The latest name replaces savingFileName,
     * so a saver result for an earlier, different name is ignored by the saver receiver. On
     * Android O and later ContextCompat uses startForegroundService, which requires the saver to
     * enter the foreground soon after starting.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.selratia.adham_slimane.extra.FILENAME", filename);
            this.savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader unless the same name is already loading. Setting loadingFileName
     * routes the loader's results for this name through the non-merge branches of the loader
     * receiver.
     */
    final void load(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.selratia.adham_slimane.extra.FILENAME", filename);
            this.loadingFileName = filename;
            startService(intent);
            // Clearing the pending name keeps the saver receiver from starting this load a second
            // time.
            if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Lazily creates the static registry as a ConcurrentHashMap. A non-null map replaces any entry
     * under the name, a null map removes it, and a null or empty name changes nothing.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                    return;
                }
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name and before anything was ever registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    // loads another cache file to merge it into the current one and delete it afterwards
    public final void mergeFrom(String filename) {
        // The name must not be null. It is skipped when prefs "AudioCacheService" hold
        // notfound_<name>, set by markNotFound after a merge or a missing source, and when it is
        // the current file. The loader receiver sends broadcasts that carry MERGE_AND_DELETE to
        // mergeAndDelete, and loadingFileName stays untouched.
        if (filename.length() > 0) {
            int length = filename.length();
            boolean notFound = false;
            if (length > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.selratia.adham_slimane.extra.FILENAME", filename);
                intent.putExtra("com.selratia.adham_slimane.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * With no registered map, a new map becomes current, receives with merge set the entries of the
     * map in use, is registered, and is filled later by a load. A registered map takes over both
     * listeners and, with merge set, receives the entries
     * of the map in use before becoming current.
     */
    private void switchTo(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(deleteListener);
            // Without merge the entries of the map used so far are dropped from the new current
            // map.
            if (merge && previous != null) {
                cacheMap.merge(previous);
            }
            cacheMap.statusListener = mapStatusListener;
            putCacheMap(filename, cacheMap);
            // A LOADED broadcast for the current file calls switchTo again with merge set; that
            // call takes whatever map is then registered under the name and, if it is not the map
            // made here, merges this map into it.
            load(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = mapStatusListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set in both branches, so downloads started afterwards carry this name as
        // AUDIO_CACHE_FILENAME.
        this.currentFileName = filename;
    }

    /**
     * The name must not be null, and an unchanged name is a no-op. The first file chosen keeps the
     * current entries by merging. Otherwise the current map is registered and saved under the old
     * name before switching without merge. Example: current "a", setCacheFile("b") saves "a" and
     * then switches to "b". After onDestroy, with cacheMap null, it only switches.
     */
    public final void setCacheFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchTo(filename, true);
                    return;
                }
                putCacheMap(currentFileName, cacheMap);
                save(currentFileName);
            }
            switchTo(filename, false);
        }
    }

    /**
     * Strict comparison: a change and a save in the same millisecond count as saved, and both
     * start at 0, so a fresh service has nothing to save.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set ignores repeats, so adding a uri twice still leaves one entry.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Safe with a null set or null uri.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Shortcut with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Built with the application context on channel "audio_cache"; setOnlyAlertOnce keeps progress
     * updates silent, and setOngoing keeps the user from dismissing it while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A uri that is already pending returns true without counting another download. Every other
     * call counts one active download and enters the foreground before the cache checks; a call
     * that starts no download finishes it again.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A uri already pending is not counted again, which keeps activeDownloads equal to the
        // number of finishDownload calls still to come.
        if (isPending(uri)) {
            return true;
        }
        // The content text is cleared each time, so a new download does not show the previous file
        // name before its first PROGRESS update.
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        // Uses the same id as the PROGRESS handler's notify call, so progress updates change this
        // foreground notification.
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Without overwrite a cached item whose file still exists is reported as
            // ALREADY_IN_CACHE with status READY. A cached item with a missing file falls through
            // and is downloaded again.
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getPath(uri);
                if (new File(path).exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.selratia.adham_slimane.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", uri);
                    intent.putExtra("com.selratia.adham_slimane.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    // Balances the increment above, since no downloader result will follow.
                    finishDownload();
                    return true;
                }
            }
            // Unavailable storage, an empty uri or a null map skip to the final finishDownload and
            // return false.
            if (StorageHelper.isAvailable()) {
                // QUEUED is set before the downloader starts, so cancelDownload can already cancel
                // it.
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                // The new file name is stored in the map before getPath is read for TO_PATH.
                String fileName = cacheMap.createFileName(uri);
                cacheMap.setFileName(uri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", uri);
                intent.putExtra("com.selratia.adham_slimane.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.selratia.adham_slimane.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY", autoplay);
                // Lets the downloader receiver tell whether the result belongs to the cache file
                // still in use or must be recorded through AudioCacheUpdater.
                intent.putExtra("com.selratia.adham_slimane.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.selratia.adham_slimane.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.selratia.adham_slimane.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.selratia.adham_slimane.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.selratia.adham_slimane.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The count taken above stays until a DOWNLOADED, CANCELLED or ERROR result for
                // this uri calls finishDownload.
                addPending(uri);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    /**
     * Acts only on items QUEUED or DOWNLOADING. It sends CANCEL to FileDownloader and changes no
     * state here; the status, the pending set and the counter change only when a CANCELLED result
     * arrives.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.selratia.adham_slimane.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", uri);
                intent.putExtra("com.selratia.adham_slimane.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.selratia.adham_slimane.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever storage is available and the item is cached, even if the background
     * delete later fails or the path is empty. A file that no longer exists is marked uncached and
     * READY at once, with no broadcast.
     */
    public final boolean delete(final String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0 && StorageHelper.isAvailable() && this.cacheMap.isCached(uri)) {
            final String path = this.cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // DeleteFileTask removes the file off the calling thread and reports later;
                    // only success changes the map and broadcasts DELETED, and failure broadcasts
                    // ERROR.
                    new DeleteFileTask(new DeleteFileTask.Listener() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                            if (deleted) {
                                AudioCacheService.this.cacheMap.setCached(uri, false);
                                AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                                AudioCacheService.this.sendDeleted(uri, path);
                                return;
                            }
                            AudioCacheService.this.sendError(uri,
                                    AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(new String[]{path});
                } else {
                    this.cacheMap.setCached(uri, false);
                    this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * With no current map this returns CacheItem.empty(); the accessors below likewise return
     * false or "", or do nothing.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    public final void setCached(String uri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, cached);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final String getPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    /**
     * Receivers are unregistered first so no result arrives during teardown. savingFileName is
     * reset before saveIfChanged so a still-running save of the same name cannot block the final
     * one, and the save must run while cacheMap is still set. The listeners are then detached
     * because the map object can stay in the static registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind gets a new ServiceBinder holding this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The send methods build an intent with one action and CATEGORY_DEFAULT, add uri, path or
     * filename extras, and post it through the local manager; they are package-private so the
     * receivers can call them.
     */
    final void sendDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.selratia.adham_slimane.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", uri);
        intent.putExtra("com.selratia.adham_slimane.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selratia.adham_slimane.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selratia.adham_slimane.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selratia.adham_slimane.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selratia.adham_slimane.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.selratia.adham_slimane.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selratia.adham_slimane.extra.FROM_URI", uri);
        intent.putExtra("com.selratia.adham_slimane.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with an empty FILE and no ERROR_MESSAGE, used when loader, saver or downloader give no
     * detail.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.selratia.adham_slimane.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selratia.adham_slimane.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendError(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.selratia.adham_slimane.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selratia.adham_slimane.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.selratia.adham_slimane.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    // remembers that a cache file must not be merged again
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Wall-clock time, so hasUnsavedChanges compares the moment of the last change with the moment
     * the last SAVED result arrived.
     */
    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    private void markSaved() {
        lastSaveTime = System.currentTimeMillis();
    }

    // merges the loaded cache map into the current one and deletes its file
    private boolean mergeAndDelete(String filename) {
        // Returns false for the current file or when no map is registered under the name, and the
        // loader receiver then sends no LOADED. Otherwise the registered map takes over both
        // listeners, receives the current entries, becomes current and is registered under the
        // current name. Its file in the app files directory is then deleted in the background, the
        // name is flagged not found and it is removed from the registry.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
            AudioCacheMap map = getCacheMap(filename);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = deleteListener;
                    map.statusListener = mapStatusListener;
                    if (map != cacheMap && cacheMap != null) {
                        map.merge(cacheMap);
                    }
                    cacheMap = map;
                    putCacheMap(currentFileName, cacheMap);
                }
                File file = getFileStreamPath(filename);
                String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    new DeleteFileTask(new DeleteFileTask.Listener() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                            // nothing to report for a merged cache file
                        }
                    }).execute(new String[]{absolutePath});
                }
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the set once it is empty, so addPending creates a new one next time.
     */
    private void removePending(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    // leaves the foreground state once no download is running any more
    private void finishDownload() {
        // Never goes below zero. Example: two downloads make 2; the first result leaves 1 and the
        // notification stays; the second reaches 0, saves if changed and stopForeground(true)
        // removes the notification.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    // records a download made for another cache file in that file
    private void startUpdater(String cacheFilename, String key, String path, Intent intent) {
        // Needs a cache name, key and path that are all non-empty, or it does nothing. All extras
        // of the downloader broadcast are copied first, including AUTOPLAY and AUTOPLAY_INTENT,
        // which the updater receiver reads from its SAVED result; the three explicit extras then
        // override copied ones.
        if (cacheFilename != null && !cacheFilename.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent updaterIntent = new Intent("com.selratia.adham_slimane.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("com.selratia.adham_slimane.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    updaterIntent.putExtra("com.selratia.adham_slimane.extra.KEY", key);
                    updaterIntent.putExtra("com.selratia.adham_slimane.extra.PATH", path);
                    ContextCompat.startForegroundService(this, updaterIntent);
                    return;
                }
                return;
            }
            return;
        }
    }

    /**
     * Returns the part after the last '/', or after the last '\\' when there is no '/', else the
     * whole path. Examples: "dir/a.mp3" gives "a.mp3", "a.mp3" stays "a.mp3", "dir/" gives "",
     * null gives "".
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int lastIndex = path.lastIndexOf('/');
        if (lastIndex < 0) {
            lastIndex = path.lastIndexOf('\\');
        }
        if (lastIndex >= 0) {
            lastIndex++;
            return path.substring(lastIndex);
        }
        return path;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles results of recording a download in another cache file. Only SAVED broadcasts
     * DOWNLOADED; CANCELLED and ERROR just release a pending uri.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratia.adham_slimane.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.selratia.adham_slimane.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.selratia.adham_slimane.extra.PATH");
                    if (intent.getBooleanExtra("com.selratia.adham_slimane.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.selratia.adham_slimane.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException, which is
                                // swallowed, so autoplay is then skipped.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // If the downloader receiver already released this uri, only the DOWNLOADED
                    // broadcast is sent, so finishDownload runs once per pending uri.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.sendDownloaded(key, path);
                        AudioCacheService.this.finishDownload();
                        return;
                    }
                    AudioCacheService.this.sendDownloaded(key, path);
                }
                return;
            }
            if ("com.selratia.adham_slimane.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.selratia.adham_slimane.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePending(key);
                    AudioCacheService.this.finishDownload();
                }
                return;
            }
            if ("com.selratia.adham_slimane.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.selratia.adham_slimane.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePending(key);
                    AudioCacheService.this.finishDownload();
                }
            }
        }
    }

    /**
     * Each branch acts only when the download was started for the current file or the current map
     * already holds the uri, so results for another file still update items the current map
     * shares.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.selratia.adham_slimane.extra.AUDIO_CACHE_FILENAME");
            // the download was started for the cache file in use
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFileName);

            if ("com.selratia.adham_slimane.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.selratia.adham_slimane.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (isCurrent || AudioCacheService.this.cacheMap.contains(uri))) {
                    String path = intent.getStringExtra("com.selratia.adham_slimane.extra.TO_PATH");
                    // Re-adding to the pending set is harmless since it ignores repeats, and it
                    // marks the uri pending even if download did not add it.
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPending(uri);
                    AudioCacheService service = AudioCacheService.this;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.selratia.adham_slimane.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.selratia.adham_slimane.extra.FROM_URI", uri);
                    broadcast.putExtra("com.selratia.adham_slimane.extra.TO_PATH", path);
                    service.localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.selratia.adham_slimane.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.selratia.adham_slimane.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.selratia.adham_slimane.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setCached(uri, true);
                        // Cached is set before the status change, so STATUS_CHANGE listeners
                        // already see the item as cached.
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.selratia.adham_slimane.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.selratia.adham_slimane.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Read before removePending, which would clear the entry. For the current
                        // file the download counts as pending whatever the set holds.
                        boolean wasPending = isCurrent || AudioCacheService.this.isPending(uri);
                        AudioCacheService.this.removePending(uri);
                        AudioCacheService.this.sendDownloaded(uri, path);
                        if (wasPending) {
                            AudioCacheService.this.finishDownload();
                        }
                    }
                    // A download for another cache file is also recorded there through
                    // AudioCacheUpdater, even when the current map was updated above.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.selratia.adham_slimane.extra.TO_PATH");
                        AudioCacheService.this.startUpdater(cacheFilename, uri, path, intent);
                    }
                }
                return;
            }
            if ("com.selratia.adham_slimane.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.selratia.adham_slimane.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (isCurrent || AudioCacheService.this.cacheMap.contains(uri))) {
                    long progressBytes = intent.getLongExtra("com.selratia.adham_slimane.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.selratia.adham_slimane.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.selratia.adham_slimane.extra.TO_PATH");
                    String fileName = path != null ? AudioCacheService.getFileName(path) : "";
                    // Byte counts are cast to int for a determinate bar. Example: total 5000000
                    // and progress 1250000 show a quarter-full bar with the file name from TO_PATH
                    // as text.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.selratia.adham_slimane.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.selratia.adham_slimane.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (isCurrent || AudioCacheService.this.cacheMap.contains(uri))) {
                    // Only the status changes here; no AudioCache broadcast is sent apart from
                    // STATUS_CHANGE from the map listener.
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isPending(uri)) {
                        AudioCacheService.this.removePending(uri);
                        AudioCacheService.this.finishDownload();
                    }
                }
                return;
            }
            if ("com.selratia.adham_slimane.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.selratia.adham_slimane.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (isCurrent || AudioCacheService.this.cacheMap.contains(uri))) {
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.selratia.adham_slimane.extra.ERROR_MESSAGE");
                    // A non-empty message is passed on with the uri as FILE; otherwise the generic
                    // error without details is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService service = AudioCacheService.this;
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.selratia.adham_slimane.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.selratia.adham_slimane.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.selratia.adham_slimane.extra.FILE", uri);
                        service.localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        AudioCacheService.this.sendError();
                    }
                    if (isCurrent || AudioCacheService.this.isPending(uri)) {
                        AudioCacheService.this.removePending(uri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles loader results: merge loads go to mergeAndDelete, and plain loads apply only while
     * their file is still current or still loading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratia.adham_slimane.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.selratia.adham_slimane.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.selratia.adham_slimane.extra.MERGE_AND_DELETE", false)) {
                        // Only a merge that happened marks the cache changed and broadcasts
                        // LOADED; the merged entries then need a save, which saveIfChanged
                        // performs later.
                        if (AudioCacheService.this.mergeAndDelete(filename)) {
                            AudioCacheService.this.markChanged();
                            AudioCacheService.this.sendLoaded(filename);
                            return;
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFileName)) {
                        // Takes the loaded map registered under the name and folds in anything
                        // recorded while loading; markChanged afterwards makes the merged result
                        // due for saving.
                        AudioCacheService.this.switchTo(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingLoadFileName)) {
                            AudioCacheService.this.pendingLoadFileName = "";
                        }
                        AudioCacheService.this.markChanged();
                        AudioCacheService.this.sendLoaded(filename);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.selratia.adham_slimane.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selratia.adham_slimane.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.sendCancelled(filename);
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            if ("com.selratia.adham_slimane.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.selratia.adham_slimane.extra.FILENAME");
                // A missing merge source is flagged so mergeFrom does not try it again, and no
                // error is broadcast.
                if (intent.getBooleanExtra("com.selratia.adham_slimane.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            if ("com.selratia.adham_slimane.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selratia.adham_slimane.extra.FILENAME");
                // Merge failures stay silent and are not flagged, so a later mergeFrom can try the
                // same file again.
                if (!intent.getBooleanExtra("com.selratia.adham_slimane.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Acts only on results for the name in savingFileName. Each outcome resets it and starts any
     * pending load, but only SAVED calls markSaved, so after CANCELLED or ERROR hasUnsavedChanges
     * stays true and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratia.adham_slimane.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.selratia.adham_slimane.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    // Marked when the result arrives, so lastSaveTime is the time of receipt, not
                    // the time the save began.
                    AudioCacheService.this.markSaved();
                    AudioCacheService service = AudioCacheService.this;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.selratia.adham_slimane.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.selratia.adham_slimane.extra.FILENAME", filename);
                    service.localBroadcastManager.sendBroadcast(broadcast);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        // The pending load starts only after savingFileName is reset, then the
                        // pending name is cleared.
                        AudioCacheService.this.load(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
                return;
            }
            if ("com.selratia.adham_slimane.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selratia.adham_slimane.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.sendCancelled(filename);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.load(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
                return;
            }
            if ("com.selratia.adham_slimane.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selratia.adham_slimane.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.load(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            }
        }
    }
}
