package com.selratia.adham_slimane;

/**
 * How remote tracks are played: as they stream in.
 */
public enum PlaybackStreamType {
    STREAM
}
