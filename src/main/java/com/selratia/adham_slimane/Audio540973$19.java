/*
 * Closes dialog 3 on Audio540973 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.selratia.adham_slimane;

import android.widget.Toast;

final class Audio540973$19 implements Runnable {
    final Audio540973 audio;

    Audio540973$19(Audio540973 audio1) {
        audio = audio1;
    }

    @Override public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
