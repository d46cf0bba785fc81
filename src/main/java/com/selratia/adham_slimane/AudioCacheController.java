package com.selratia.adham_slimane;

/**
 * What the audio cache service offers its clients.
 */
public interface AudioCacheController {

    /**
     * Told each time the status of a cache item changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
