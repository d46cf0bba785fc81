/*
 * Drives the audio cache service through start intents and direct calls, against a local Shoutcast
 * server that serves a copied WAV file and an HTML page. Before each test, the app is booted and
 * the server started on port 0, and the port it returns builds the station URL. One local
 * broadcast receiver is registered for every cache action and for download progress. It records
 * the last segment of each action heard and, on each progress broadcast, the notification's
 * progress as "N of MAX". Tests then check the cache's map, paths and item states, and those
 * records, after AppHost.settle has let the queued work run.
 */
package com.selratia.adham_slimane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import shoutcast.ShoutcastServer;

/**
 * The audio cache service, as the screens and their own start intents reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action, broadcast and extra name, so send and the filter
     * build full names from it.
     */
    private static final String PREFIX = "com.selratia.adham_slimane.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The last dot-separated segment of each broadcast action received, in arrival order, such as
     * DOWNLOADED or ERROR.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * One "progress of max" entry per PROGRESS broadcast, read from the download notification at
     * the moment the broadcast arrives.
     */
    private final List<String> progress = new ArrayList<>();
    private ShoutcastServer server;
    private String station;
    private File wav;
    private AudioCacheService cache;

    @Before
    public void start() throws Exception {
        AppHost.boot();
        cache = AppHost.service(AudioCacheService.class);
        File dir = Files.createTempDirectory("station").toFile();
        wav = new File(dir, "morning.wav");
        // Uses the Audio540967 screen's morning.wav, so the downloaded bytes can be compared with
        // a known file.
        Files.copy(new File("src/main/assets/Audio540967/playlist_982570_841869_540967/morning.wav").toPath(), wav.toPath());
        // A page that is not audio, served so that a download of it can be checked to end in an
        // error.
        Files.write(new File(dir, "page.html").toPath(), "<html><body>Not audio</body></html>".getBytes("UTF-8"));
        server = new ShoutcastServer(dir);
        station = "http://127.0.0.1:" + server.start(0) + "/";

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED" }) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
        // Lets broadcasts that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so an action ending in
                // "AudioCache.broadcast.DOWNLOADED" is stored as "DOWNLOADED".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                if (intent.getAction().endsWith("PROGRESS")) {
                    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Progress is read from the shadowed notification manager's download
                    // notification, not from the broadcast's own extras.
                    Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
                    progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS) + " of " + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                }
            }
        }, filter);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Starts the service with the action and the source URI as an extra, then settles so the
     * download or delete and its broadcasts are done before the caller asserts.
     */
    private void send(String action, String uri) {
        app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(PREFIX + "extra.FROM_URI", uri));
        AppHost.settle();
    }

    @Test
    public void aDownloadLandsInTheCacheWithItsProgressShownIsOverwrittenOnRequestAndADeleteRemovesIt() throws Exception {
        String uri = station + "morning.wav";
        send("DOWNLOAD", uri);
        File cached = new File(cache.getPath(uri));
        assertTrue(cached.exists());
        assertEquals(new File(cache.cacheMap.getDirectory()), cached.getParentFile());
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(wav.toPath()), Files.readAllBytes(cached.toPath())));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).state);
        assertTrue(heard.contains("DOWNLOADED"));
        // The first progress report counts 8192 bytes, with the WAV's whole length as the maximum.
        assertEquals("8192 of " + wav.length(), progress.get(0));
        // Once the download finishes, the service has stopped being a foreground service.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Asked again, it is in the cache already and the downloading notification goes
        cache.download(uri);
        AppHost.settle();
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Asked with OVERWRITE, a changed file is replaced by the served one
        Files.write(cached.toPath(), "stale".getBytes("UTF-8"));
        // The OVERWRITE extra makes the service fetch again, even though the URI is already in the
        // cache.
        app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(PREFIX + "extra.FROM_URI", uri)
                .putExtra(PREFIX + "extra.OVERWRITE", true));
        AppHost.settle();
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(wav.toPath()), Files.readAllBytes(new File(cache.getPath(uri)).toPath())));

        send("DELETE", uri);
        assertFalse(cached.exists());
        assertFalse(cache.isCached(uri));
        assertTrue(heard.contains("DELETED"));
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        String uri = station + "page.html";
        send("DOWNLOAD", uri);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).state);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        assertTrue(heard.contains("ERROR"));
    }

    @Test
    public void aCancelStopsARunningDownload() throws Exception {
        // The live stream never ends
        cache.download(station);
        // Polls at most 300 times, with 10 ms sleeps (about three seconds), delivering queued
        // broadcasts until DOWNLOADING is heard, so the cancel lands mid-stream.
        for (int i = 0; i < 300 && !heard.contains("DOWNLOADING"); i++) {
            AppHost.deliver();
            Thread.sleep(10);
        }
        cache.cancelDownload(station);
        AppHost.settle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(station).state);
        assertFalse(cache.isCached(station));
        // The partly written stream must leave no file in the cache directory.
        assertEquals(0, new File(cache.cacheMap.getDirectory()).listFiles().length);
    }

    @Test
    public void aDownloadMadeBeforeTheFirstCacheFileIsSetStaysInIt() {
        String uri = station + "morning.wav";
        send("DOWNLOAD", uri);
        // Setting the first cache file after a download must keep the entry already in memory.
        cache.setCacheFile("first.dat");
        AppHost.settle();
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void aSavedCacheLoadsBackTheSameMapAndAnotherFileIsMergedAndDeleted() throws Exception {
        String uri = station + "morning.wav";
        cache.setCacheFile("first.dat");
        AppHost.settle();
        send("DOWNLOAD", uri);
        // SAVE_CACHE writes the current map to the named file in the app's files directory.
        app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra(PREFIX + "extra.FILENAME", "first.dat"));
        AppHost.settle();
        assertTrue(app.getFileStreamPath("first.dat").exists());

        // A new run of the app knows the file only
        AppHost.boot();
        cache = AppHost.service(AudioCacheService.class);
        cache.setCacheFile("first.dat");
        AppHost.settle();
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).state);
        String path = cache.getPath(uri);

        AppHost.boot();
        cache = AppHost.service(AudioCacheService.class);
        cache.setCacheFile("second.dat");
        AppHost.settle();
        // second.dat starts with no entries, so the URI stays unknown until first.dat is merged
        // in.
        assertFalse(cache.contains(uri));
        cache.mergeFrom("first.dat");
        AppHost.settle();
        assertTrue(cache.isCached(uri));
        // The merged entry keeps its earlier path, and the merged file is deleted afterwards.
        assertEquals(path, cache.getPath(uri));
        assertFalse(app.getFileStreamPath("first.dat").exists());
    }
}
