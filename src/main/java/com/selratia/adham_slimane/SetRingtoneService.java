/*
 * Runs on the IntentService worker thread, one intent after another. onHandleIntent reads the
 * track, asset folder and sound type from extras under PREFIX and passes them to store. store
 * copies the bytes into the type's shared folder and registers them in the media store. The
 * returned content Uri becomes the system default for that type. If store throws an IOException,
 * the ERROR action is broadcast instead of RINGTONE_SET. On Android Q and later the media store
 * creates the file; before that the service writes the file itself and then registers its path.
 */
package com.selratia.adham_slimane;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it into the public
 * folder of that sound type, adds it to the media store and makes it the default of the type.
 * Broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys and result actions share this prefix, so senders and receivers must build the
     * same strings.
     */
    private static final String PREFIX = "com.selratia.adham_slimane.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // The default is set only after store returns; any IOException inside store skips it
            // and yields ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException e) {
            result = new Intent(PREFIX + "ERROR");
        }
        // A local receiver's filter must list CATEGORY_DEFAULT to match this intent.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies an asset or a remote file into the public folder of the sound type and returns its
     * media store entry.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Ringtone goes to Ringtones and notification to Notifications; any other type value,
        // including TYPE_ALARM, lands in Alarms.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        // For example, a uri "tones/bell.mp3" gives the file name "bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The type comes from the file name's extension, so "bell.mp3" is stored as audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Only the flag for the chosen type is true, and IS_MUSIC false keeps the sound out of
        // music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // An asset is opened under the folder when one is given, for example folder "tones" and
        // uri "bell.mp3" open "tones/bell.mp3"; any other track is read from its URL.
        InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the folder given
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // A null row means the media store refused the entry, and it is turned into an
                // IOException so the caller broadcasts ERROR.
                Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound == null) {
                    throw new IOException("The media store took no " + name);
                }
                // copy closes the media store's output stream itself.
                copy(in, getContentResolver().openOutputStream(sound));
                return sound;
            }
            // mkdirs covers a device where the public folder does not yet exist.
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            target.getParentFile().mkdirs();
            copy(in, new FileOutputStream(target));
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            Uri table = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
            // Any earlier row for the same path is removed first, so setting the same track again
            // leaves a single entry.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { target.getAbsolutePath() });
            Uri sound = getContentResolver().insert(table, values);
            if (sound == null) {
                throw new IOException("The media store took no " + name);
            }
            return sound;
        } finally {
            // The input is closed on every path, including the IOExceptions thrown above.
            in.close();
        }
    }

    /**
     * Copies in 8 KiB chunks until read returns -1. It always closes the output but leaves the
     * input to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
