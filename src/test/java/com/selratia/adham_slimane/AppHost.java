package com.selratia.adham_slimane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.media.MediaMetadataRetriever;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android's part of running the app, which Robolectric leaves out: it creates the services that
 * the manifest declares, hands them the intents started for them and lets bindService reach
 * their binders, and it starts the activities that the app asks for. Shared by the start command
 * and the tests.
 */
public final class AppHost {
    private static final Map<String, Service> services = new HashMap<>();
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private static int startId;
    private static final File ASSETS = new File("src/main/assets");
    private static final ExecutorService background = Executors.newCachedThreadPool();
    private static final AtomicInteger backgroundTasks = new AtomicInteger();

    private AppHost() {
    }

    /**
     * Creates the app's services, as the system would on their first start or bind, and lets the
     * media classes read the app's assets and remote files as a device would.
     */
    public static void boot() throws Exception {
        services.clear();
        controllers.clear();
        // A new process: no receivers, no cache maps and no service threads of an earlier run
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().startsWith("IntentService[")) {
                looper.quitSafely();
            }
        }
        resetStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
        resetStatic(AudioCacheService.class, "cacheMaps");
        // A device whose storage is in place
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(final Runnable task) {
                backgroundTasks.incrementAndGet();
                background.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            backgroundTasks.decrementAndGet();
                        }
                    }
                });
            }
        });
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(java.io.FileDescriptor fd, long offset) {
                return assetAt(fd, offset);
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return mediaInfo(source);
            }
        });
        for (File asset : assets(ASSETS)) {
            registerTags(DataSource.toDataSource(key(asset)), Files.readAllBytes(asset.toPath()));
        }
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        if (declared == null) {
            return;
        }
        for (ServiceInfo info : declared) {
            Intent intent = new Intent().setClassName(app, info.name);
            Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent).create().get();
            services.put(info.name, service);
            IBinder binder = service.onBind(intent);
            ComponentName component = new ComponentName(app, info.name);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
            }
            // The screens bind the player with their own actions on the intent
            if (service instanceof AudioService) {
                shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
            }
        }
    }

    private static void resetStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        return (T) services.get(type.getName());
    }

    /** Launches the launcher activity as the home screen does. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Starts the activity an intent names, through its whole start, and settles. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.put(controller.get(), controller);
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens a screen as the user does: from the home screen, by its title. */
    public static Activity open(Class<? extends Activity> screen) throws Exception {
        Activity home = launch();
        android.widget.ListView list = (android.widget.ListView) home.findViewById(R.id.screens);
        String title = home.getPackageManager().getActivityInfo(new ComponentName(home, screen), 0).loadLabel(home.getPackageManager()).toString();
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return follow();
            }
        }
        throw new IllegalArgumentException(title + " is not on the home screen");
    }

    /** Turns the device: the activity is made again from its saved state. */
    public static Activity rotate(Activity activity) {
        ActivityController<? extends Activity> controller = controllers.remove(activity);
        controller.recreate();
        controllers.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** Starts the activity that the app asked for last, or returns null when it asked for none. */
    public static Activity follow() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Runs what is due on the main thread and hands the started services their intents. */
    public static void settle() {
        for (int round = 0; round < 1000; round++) {
            if (!deliver() && !idleBackground() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /**
     * Runs what is due on the main thread and hands the started services their intents, without
     * waiting for the services' threads; true when there was anything to do.
     */
    public static boolean deliver() {
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            busy = true;
            Service service = services.get(intent.getComponent().getClassName());
            if (service != null) {
                service.onStartCommand(intent, 0, ++startId);
            }
            ShadowLooper.idleMainLooper();
        }
        return busy;
    }

    /** Waits for the other threads' loopers and tasks; true when any of them had work. */
    private static boolean idleBackground() {
        boolean busy = false;
        while (backgroundTasks.get() > 0) {
            busy = true;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        return busy || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** The texts that a view and its children show, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    // ============================================================================================
    // Media, as a device reads it
    // ============================================================================================

    private static List<File> assets(File dir) {
        List<File> files = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    files.addAll(assets(child));
                } else {
                    files.add(child);
                }
            }
        }
        return files;
    }

    private static String key(File asset) {
        return "asset:" + ASSETS.toURI().relativize(asset.toURI()).getPath();
    }

    /** Names the asset whose bytes a file descriptor holds from the offset on. */
    private static String assetAt(java.io.FileDescriptor fd, long offset) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer head = ByteBuffer.allocate(4096);
            channel.read(head, offset);
            for (File asset : assets(ASSETS)) {
                byte[] bytes = Files.readAllBytes(asset.toPath());
                if (Arrays.equals(Arrays.copyOf(bytes, Math.min(bytes.length, head.position())), Arrays.copyOf(head.array(), Math.min(bytes.length, head.position())))) {
                    return key(asset);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return "fd:" + offset;
    }

    /**
     * The length a device reports for a data source: a WAV file's, or none for a live stream (an
     * answer without a length). A source that cannot be read fails as it starts.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String name = name(source);
        byte[] head;
        try {
            head = name.startsWith("asset:") ? Files.readAllBytes(new File(ASSETS, name.substring(6)).toPath()) : fetch(name, 64 * 1024);
        } catch (IOException e) {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            info.events.clear();
            info.scheduleErrorAtOffset(1, 1, -1004);
            return info;
        }
        int duration = wavDuration(head);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 0);
        if (duration < 0) {
            // A live stream plays on: its only event lies beyond any test
            info.events.clear();
            info.scheduleInfoAtOffset(Integer.MAX_VALUE, 1, 0);
        }
        return info;
    }

    private static String name(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads at most the first bytes of a remote file, as a player does before it plays; nothing
     * of a live stream.
     */
    static byte[] fetch(String url, int limit) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            if (connection.getContentLengthLong() < 0) {
                return new byte[0];
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while (out.size() < limit && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /** Lets the metadata retriever read a remote file's tags, as a device would fetch them. */
    public static void registerRemote(String url) throws IOException {
        registerTags(DataSource.toDataSource(url, new HashMap<String, String>()), fetch(url, 1 << 20));
    }

    private static void registerTags(DataSource source, byte[] wav) {
        Map<String, Integer> keys = new HashMap<>();
        keys.put("INAM", MediaMetadataRetriever.METADATA_KEY_TITLE);
        keys.put("IART", MediaMetadataRetriever.METADATA_KEY_ARTIST);
        keys.put("IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM);
        keys.put("ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR);
        for (Map.Entry<String, String> tag : wavChunks(wav).entrySet()) {
            if (keys.containsKey(tag.getKey())) {
                ShadowMediaMetadataRetriever.addMetadata(source, keys.get(tag.getKey()), tag.getValue());
            }
        }
    }

    /** A WAV file's length in milliseconds, or -1 when the bytes are no WAV file with a length. */
    private static int wavDuration(byte[] wav) {
        Map<String, String> chunks = wavChunks(wav);
        if (!chunks.containsKey("fmt ") || !chunks.containsKey("data")) {
            return -1;
        }
        int byteRate = Integer.parseInt(chunks.get("fmt "));
        return (int) (Long.parseLong(chunks.get("data")) * 1000 / byteRate);
    }

    /** The chunks of a WAV file: the byte rate of "fmt ", the size of "data", the INFO texts. */
    private static Map<String, String> wavChunks(byte[] wav) {
        Map<String, String> chunks = new HashMap<>();
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 12 || !new String(wav, 0, 4).equals("RIFF")) {
            return chunks;
        }
        int at = 12;
        while (at + 8 <= wav.length) {
            String id = new String(wav, at, 4);
            int size = buffer.getInt(at + 4);
            int body = at + 8;
            if (id.equals("fmt ")) {
                chunks.put(id, String.valueOf(buffer.getInt(body + 8)));
            } else if (id.equals("data")) {
                chunks.put(id, String.valueOf(size));
            } else if (id.equals("LIST") && new String(wav, body, 4).equals("INFO")) {
                for (int sub = body + 4; sub + 8 <= body + size; ) {
                    int length = buffer.getInt(sub + 4);
                    chunks.put(new String(wav, sub, 4), new String(wav, sub + 8, length).replace("\0", "").trim());
                    sub += 8 + length + (length & 1);
                }
            }
            at = body + size + (size & 1);
        }
        return chunks;
    }
}
