package com.selratia.adham_slimane;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one uri per start, in turn, into a file and reports the download through local
 * broadcasts, each with all the extras of the start it answers. A CANCEL start stops the download
 * of its uri, running or queued.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.selratia.adham_slimane.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.selratia.adham_slimane.FileDownloader.broadcast.";
    private static final String EXTRA = "com.selratia.adham_slimane.extra.";
    /**
     * Least time between two PROGRESS broadcasts; the first goes with the first bytes.
     */
    private static final long PROGRESS_INTERVAL_NS = 250000000L;

    /**
     * Uris whose download is to stop; set on the main thread, read by the download loop.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is marked here, on the main thread, so that it reaches a download that is running.
     * It is still queued, after the downloads it may stop, where it clears the mark and ends its
     * start like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.remove(uri);
            return;
        }
        if (cancelledUris.contains(uri)) {
            send(result("CANCELLED", intent));
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // A file already there is kept unless OVERWRITE is set.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            send(result("DOWNLOADED", intent));
            return;
        }
        send(result("DOWNLOADING", intent));
        // The download goes to a file beside the target, renamed to it once complete.
        File tempFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            // 0 when the server gives no length.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            long lastProgressTime = System.nanoTime() - PROGRESS_INTERVAL_NS;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (cancelledUris.contains(uri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.nanoTime();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_NS) {
                        lastProgressTime = now;
                        Intent progress = result("PROGRESS", intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                        send(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                tempFile.delete();
                send(result("CANCELLED", intent));
                return;
            }
            if (!tempFile.renameTo(file)) {
                throw new IOException("Unable to rename " + tempFile.getPath() + " to " + file.getPath());
            }
            send(result("DOWNLOADED", intent));
        } catch (IOException e) {
            tempFile.delete();
            Intent error = result("ERROR", intent);
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
            send(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast of the named result that carries all the extras of the start it answers.
     */
    private Intent result(String name, Intent request) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
