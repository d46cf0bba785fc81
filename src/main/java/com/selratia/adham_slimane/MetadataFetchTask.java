package com.selratia.adham_slimane;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, /7.html beside the stream: the
 * line "current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song
 * title".
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {

    /**
     * Takes the stream's status. A page that could not be read gives an error first, then the
     * empty metadata.
     */
    public interface ResultCallback {
        void onResult(TrackMetadata trackMetadata);

        /**
         * @param html the stream whose status page failed
         * @param code {@link #ERROR_UNREADABLE}, {@link #ERROR_STATUS} or {@link #ERROR_NO_STATUS_LINE}
         */
        void onError(String html, int code);
    }

    /** The page could not be read. */
    static final int ERROR_UNREADABLE = -1;
    /** The server answered with an error. */
    static final int ERROR_STATUS = -2;
    /** The page holds no status line. */
    static final int ERROR_NO_STATUS_LINE = -3;

    private final ResultCallback callback;
    private String uri;
    private int error;

    public MetadataFetchTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            URL stream = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The servers send their status page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_STATUS;
                    return null;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line);
                }
                page = text.toString();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_UNREADABLE;
            return null;
        }
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (RuntimeException e) {
            error = ERROR_NO_STATUS_LINE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            callback.onError(uri, error);
            metadata = TrackMetadata.empty();
        }
        callback.onResult(metadata);
    }
}
