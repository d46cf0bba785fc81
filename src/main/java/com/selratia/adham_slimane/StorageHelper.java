package com.selratia.adham_slimane;

import android.os.Environment;

/**
 * Tells whether the external storage that holds the audio cache can be used.
 */
public class StorageHelper {

    /**
     * true when the external storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
