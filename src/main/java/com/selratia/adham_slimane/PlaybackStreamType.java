package com.selratia.adham_slimane;

/**
 * Whether remote tracks are played as they stream in or after they are downloaded.
 */
public enum PlaybackStreamType {
    STREAM, DOWNLOAD
}
