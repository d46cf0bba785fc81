/*
 * Reads an asset track's tags off the main thread: doInBackground points a MediaMetadataRetriever
 * at the descriptor's byte range and returns readTags' result, or null if the retriever throws.
 * onPostExecute hands that result, null included, to the callback.
 */
package com.selratia.adham_slimane;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its file descriptor.
 */
public class ArtworkFetchTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public ArtworkFetchTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used, and its offset and length select the track within
            // the asset file.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, releasing the retriever and closing the
            // descriptor.
            try {
                retriever.release();
                assets[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
