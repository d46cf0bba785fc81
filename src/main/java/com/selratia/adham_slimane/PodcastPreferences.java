package com.selratia.adham_slimane;

import android.content.Context;

/**
 * The listener's settings for remote tracks, kept in the app's default preferences.
 */
final class PodcastPreferences {
    private static final String KEY_STREAM_TYPE = "stream_type";

    private PodcastPreferences() {
    }

    static PlaybackStreamType getStreamType(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString(KEY_STREAM_TYPE, PlaybackStreamType.STREAM.name());
        return PlaybackStreamType.valueOf(name);
    }
}
