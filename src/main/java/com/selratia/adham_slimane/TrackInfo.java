package com.selratia.adham_slimane;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
