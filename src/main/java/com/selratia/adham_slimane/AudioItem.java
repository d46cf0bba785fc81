package com.selratia.adham_slimane;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track is; the names are the values of the screens' track type arrays.
     */
    public enum Type {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type a track type array names, or the given default for an empty or unknown name.
         */
        static Type fromName(String name, Type defaultType) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return defaultType;
        }
    }

    public String uri;
    public String title;
    public String description;
    public Type type;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem(null, "", "", Type.FILE);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A remote file, which the cache can keep; live streams and assets are not downloadable.
     */
    public boolean isDownloadable() {
        return type == Type.FILE;
    }

    /**
     * Whether the uri means something to others, so that sharing the track may send it.
     */
    public boolean isUrlShareable() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * The same track: the same uri and type. An item without a uri matches nothing.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areEqual(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.isSameAs(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
