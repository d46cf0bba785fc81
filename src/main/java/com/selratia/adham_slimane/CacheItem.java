package com.selratia.adham_slimane;

/**
 * One record of the audio cache: the file an uri is cached in, whether it is there, its status and
 * the playback position kept for it.
 */
public class CacheItem {

    public String fileName;
    public boolean isCached;
    public Status state = Status.NONE;
    public int progress;

    /**
     * The states an item goes through while it is downloaded and played.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * An item with no file, not cached, with status NONE.
     */
    public static CacheItem empty() {
        CacheItem item = new CacheItem();
        item.fileName = "";
        return item;
    }
}
