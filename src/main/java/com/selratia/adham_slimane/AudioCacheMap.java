package com.selratia.adham_slimane;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file by uri. The main thread changes it while the saver, loader
 * and updater threads read it, so the items are kept in a ConcurrentHashMap.
 */
public class AudioCacheMap {

    /**
     * A map that stands for no map; no listener is ever attached to it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told when a file is deleted because its item was replaced in a merge.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public AudioCacheController.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads the map written by write to the app's private file of that name. Throws
     * FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject object = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.fileName = object.getString("fileName");
            item.isCached = object.getBoolean("isCached");
            item.state = CacheItem.Status.valueOf(object.getString("state"));
            item.progress = object.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Writes the map to the app's private file of that name as one JSON object, with an object of
     * fileName, isCached, state and progress for each uri.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("fileName", item.fileName);
            object.put("isCached", item.isCached);
            object.put("state", item.state.name());
            object.put("progress", item.progress);
            json.put(entry.getKey(), object);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Takes the items of the other map into this one; on the same uri the other map's item wins.
     * When the item replaced was cached in another file that still exists, that file is deleted
     * and the delete listener, if any, is told.
     */
    public final void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem replaced = items.put(key, entry.getValue());
            if (replaced != null && replaced.isCached && replaced.fileName.length() > 0
                    && !replaced.fileName.equals(entry.getValue().fileName)) {
                File file = new File(getDirectory(), replaced.fileName);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(key, file.getPath(), deleted);
                    }
                }
            }
        }
    }

    /**
     * The same name each time for the same uri and a different one for each other uri: a UUID
     * made from the uri, with the uri's file extension, if any.
     */
    public final String createFileName(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String name = UUID.nameUUIDFromBytes(uri.getBytes()).toString();
        return extension.length() > 0 ? name + "." + extension : name;
    }

    /**
     * The folder the cached audio files are kept in.
     */
    public final String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.selratia.adham_slimane/cache/audio").getPath();
    }

    /**
     * The path of the uri's cached file; "" when the uri is unknown or has no file name.
     */
    public final String getPath(String uri) {
        CacheItem item = items.get(uri);
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return getDirectory() + "/" + item.fileName;
    }

    public final boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.isCached;
    }

    public final boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * CacheItem.empty() for an unknown uri; that item is not added to the map.
     */
    public final CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * NONE for an unknown uri.
     */
    public final CacheItem.Status getStatus(String uri) {
        return getItem(uri).state;
    }

    /**
     * Creates the item when missing. The status listener, if any, is told only when the status
     * changes.
     */
    public final void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = getOrCreate(uri);
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public final void setCached(String uri, boolean cached) {
        getOrCreate(uri).isCached = cached;
    }

    public final void setProgress(String uri, int progress) {
        getOrCreate(uri).progress = progress;
    }

    public final void setFileName(String uri, String fileName) {
        getOrCreate(uri).fileName = fileName;
    }

    /**
     * The uri's item, added as an empty item when missing.
     */
    private synchronized CacheItem getOrCreate(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }
}
