/*
 * Runs when a track-info lookup on Audio540969 fails: it drops dialog 3 and shows a long toast
 * from the unable_to_get_track_info string.
 */
package com.selratia.adham_slimane;

import android.widget.Toast;

    final class Audio540969$19
        implements Runnable
    {

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            // Dialog 3 is removed before the toast.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio540969 audio;

        Audio540969$19(Audio540969 audio540969)
        {
            audio = audio540969;
        }
    }
