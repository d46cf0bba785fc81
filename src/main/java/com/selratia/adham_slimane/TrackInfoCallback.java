package com.selratia.adham_slimane;

/**
 * Takes the tags read for a track, or null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
