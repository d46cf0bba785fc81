package com.selratia.adham_slimane;

/**
 * The audio cache settings of the app.
 */
public class CacheSettings {

    /**
     * Played audio is kept in the cache.
     */
    static final boolean CACHE_ENABLED = true;
    /**
     * Tracks are downloaded only when asked for.
     */
    static final boolean AUTO_DOWNLOAD_ENABLED = false;

    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }
}
