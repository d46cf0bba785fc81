/*
 * Runs when a track-info lookup on Audio540968 fails: it drops dialog 3 and shows a long toast
 * from the unable_to_get_track_info string.
 */
package com.selratia.adham_slimane;

import android.widget.Toast;

    final class Audio540968$19
        implements Runnable
    {

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            // Dialog 3 is removed before the toast.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio540968 audio;

        Audio540968$19(Audio540968 audio540968)
        {
            audio = audio540968;
        }
    }
