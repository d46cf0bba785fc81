package com.selratia.adham_slimane;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in the cache file AUDIO_CACHE_FILENAME that KEY is downloaded to PATH, and broadcasts
 * SAVED, or ERROR, with all the extras of its start.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.selratia.adham_slimane.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The service starts this one with startForegroundService, so it must enter the foreground.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    /**
     * Changes the map registered under the cache file name when there is one, else the map read
     * from the file (an empty one when there is no file), then writes the file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheMap.write(this, filename, map);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.selratia.adham_slimane.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
