/*
 * Runnable that drops dialog 3 on the outer activity, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.selratia.adham_slimane;

import android.widget.Toast;

final class Audio540977$19
implements Runnable
{
   final Audio540977 outer;

   Audio540977$19(Audio540977 audio540977)
   {
      outer = audio540977;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
