package com.selratia.adham_slimane;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's playlist: its tracks, the track being played, the order shuffle plays them in, and
 * the repeat and shuffle modes that choose the next track.
 */
public class Playlist {

    public enum LoadMode {
        AUTOMATIC
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * Why the playlist moves on: the listener asked, or the track came to its end.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    private static final int VERSION = 1;

    /**
     * The application, which reads the assets and resources that expansion needs.
     */
    private static Context appContext;
    private static Random random;

    /**
     * The owning screen's class name, which tells playlists apart.
     */
    public String id;
    public String name;
    /**
     * The assets folder that the playlist's asset tracks are in.
     */
    public String assetFolder;
    public String defaultDescription;
    public AudioItem.Type defaultType;
    public int version = VERSION;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayState playerState = AudioService.PlayState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * The order that shuffle plays the items in, as item indexes.
     */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    /**
     * Readies the shared shuffle generator.
     */
    static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether the track arrays name a track that is itself a playlist, to be expanded into its
     * tracks.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (AudioItem.Type.fromName(types[i], null) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist, though perhaps another copy of it.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && order.equals(other.order);
    }

    /**
     * Deals a new shuffle order, with the current track first.
     */
    public void shuffle() {
        prepare();
        Collections.shuffle(order, random);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private int orderAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    private int positionOf(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    /**
     * Moves to the next track by the repeat and shuffle modes and returns its index. A track that
     * ends moves on past the last one only when all tracks repeat, and -1 is returned when it
     * does not; asked for, the next track after the last is the first.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = orderAt(position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one in play order, the last before the first.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = orderAt(position);
        return currentIndex;
    }

    /**
     * Builds a playlist from a screen's track arrays, expanding the tracks that are playlists.
     */
    public static class PlaylistExpander {
        private enum State {
            PENDING, RUNNING, DONE, CANCELLED
        }

        /**
         * The playlist's name, and its assets folder unless one is given.
         */
        public String path;
        public String assetFolder;
        /**
         * The owning screen's class name, which becomes the playlist's id.
         */
        public String className;
        public String defaultDescription;
        public AudioItem.Type defaultType;
        public int version = VERSION;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String name) {
            className = id;
            path = name;
        }

        /**
         * Takes the tracks as the arrays list them, without expanding any.
         */
        public PlaylistExpander setTrackResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            add(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId),
                    resources.getStringArray(typesResId), false);
            return this;
        }

        /**
         * Takes the tracks, each track that is a playlist replaced by the tracks it lists. A
         * playlist that cannot be read is left out.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            add(files, titles, descriptions, types, true);
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.fromName(i < types.length ? types[i] : null, defaultType != null ? defaultType : AudioItem.Type.ASSET);
                String description = i < descriptions.length && descriptions[i].length() > 0 ? descriptions[i] : defaultDescription;
                if (type != AudioItem.Type.PLAYLIST) {
                    tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "", description, type));
                } else if (expand) {
                    try {
                        addListed(files[i], description);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Adds the tracks of an M3U playlist, an asset of the playlist's folder or a remote file.
         * A track listed with a length of -1 is a live stream.
         */
        private void addListed(String file, String description) throws IOException {
            String folder = getAssetFolder();
            InputStream in = file.contains("://") ? new URL(file).openStream()
                    : appContext.getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + file : file);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line, title = "";
                boolean live = false;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                        title = comma < 0 ? "" : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem.Type type = !line.contains("://") ? AudioItem.Type.ASSET : live ? AudioItem.Type.STREAM : AudioItem.Type.FILE;
                        tracks.add(new AudioItem(line, title, description, type));
                        title = "";
                        live = false;
                    }
                }
            } finally {
                in.close();
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = className;
            playlist.name = path;
            playlist.assetFolder = getAssetFolder();
            playlist.defaultDescription = defaultDescription;
            playlist.defaultType = defaultType;
            playlist.version = version;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (AudioItem track : tracks) {
                playlist.add(track);
            }
            return playlist;
        }

        private String getAssetFolder() {
            return assetFolder != null ? assetFolder : path;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files, with the time it was written.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            IDLE, READING, WRITING, DONE, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * When the file read was written, in milliseconds since the epoch.
         */
        public long fileTimestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public void read(Context context, String filename) throws IOException {
            state = LoaderState.READING;
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while (state == LoaderState.READING && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                if (state != LoaderState.READING) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                fileTimestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /**
         * The playlist that the file read holds.
         */
        public Playlist createPlaylist(Context context) {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.assetFolder = json.optString("assetFolder", null);
            playlist.defaultDescription = json.optString("defaultDescription", null);
            playlist.defaultType = AudioItem.Type.fromName(json.optString("defaultType"), null);
            playlist.version = json.optInt("version", VERSION);
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri"), track.optString("title"), track.optString("description"),
                        AudioItem.Type.fromName(track.optString("type"), AudioItem.Type.FILE));
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.year = track.optString("year", null);
                playlist.add(item);
            }
            return playlist;
        }

        public void write(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("type", item.type.name()).putOpt("album", item.album).putOpt("artist", item.artist).putOpt("year", item.year));
                }
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis()).put("version", playlist.version)
                        .putOpt("id", playlist.id).putOpt("name", playlist.name).putOpt("assetFolder", playlist.assetFolder)
                        .putOpt("defaultDescription", playlist.defaultDescription)
                        .putOpt("defaultType", playlist.defaultType != null ? playlist.defaultType.name() : null).put("tracks", tracks);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }
    }
}
