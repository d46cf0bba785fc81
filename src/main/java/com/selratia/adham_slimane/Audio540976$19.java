/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.selratia.adham_slimane;

import android.widget.Toast;

final class Audio540976$19 implements Runnable {
	
	final Audio540976 owner;

	Audio540976$19(Audio540976 audio540976)
    {
        owner = audio540976;
    }

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
