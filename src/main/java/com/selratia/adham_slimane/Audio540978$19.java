/*
 * Closes dialog 3 on the outer activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.selratia.adham_slimane;

import android.widget.Toast;

final  class Audio540978$19 implements Runnable  {

    final Audio540978 outer;

     Audio540978$19(Audio540978 audio)   {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
