/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.selratia.adham_slimane;

import android.widget.Toast;

final class Audio540974$19 implements Runnable {
	
	Audio540974$19(Audio540974 owner) {
		this.owner = owner;
	}
	
	final Audio540974 owner;
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
