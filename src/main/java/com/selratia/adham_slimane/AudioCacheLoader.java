/*
 * Loads a saved cache map away from the main thread. Each start intent names a file; the map read
 * from that file is registered with AudioCacheService under the same name. A local broadcast then
 * reports the outcome and hands the caller's MERGE_AND_DELETE flag back unchanged, so the receiver
 * can decide what to do with the loaded map.
 */
package com.selratia.adham_slimane;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file named FILENAME into a new cache map, registers it under that name
 * and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selratia.adham_slimane.extra.FILENAME");
        String result = "LOADED";
        try {
            // FileNotFoundException must be caught before IOException, its superclass, so that a
            // missing file is reported apart from a broken one; on either failure no map is
            // registered.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // The result becomes the action's last part, so receivers filter on one of three actions.
        Intent broadcast = new Intent("com.selratia.adham_slimane.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selratia.adham_slimane.extra.FILENAME", filename);
        // A start without the flag is echoed as false.
        broadcast.putExtra("com.selratia.adham_slimane.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.selratia.adham_slimane.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
