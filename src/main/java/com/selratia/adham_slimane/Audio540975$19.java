/*
 * Runnable that closes dialog 3 on the activity and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.selratia.adham_slimane;

import android.widget.Toast;

final class Audio540975$19 implements Runnable {
   final Audio540975 audio;

   Audio540975$19(Audio540975 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Removes dialog 3 first.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
