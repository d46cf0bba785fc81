/*
 * Closes dialog 3 on the outer activity and shows a long toast saying track info could not be
 * obtained.
 */
package com.selratia.adham_slimane;

import android.widget.Toast;

final class Audio540967$19 implements Runnable {
    final Audio540967 outer;

    Audio540967$19(Audio540967 ap) {
        this.outer = ap;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
