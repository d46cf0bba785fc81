package com.selratia.adham_slimane;

/**
 * What a live stream's server tells of the stream on its status page.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int currentListeners;
    /**
     * 1 while the server has a stream on the air, else 0.
     */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /**
     * In kbit/s.
     */
    public int bitrate;
    String songTitle = "";

    /**
     * The one metadata that stands for none; callers compare with it.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
