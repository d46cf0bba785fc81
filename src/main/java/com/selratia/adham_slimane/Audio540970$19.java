/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, changing no
 * other state.
 */
package com.selratia.adham_slimane;

import android.widget.Toast;

final class Audio540970$19 implements Runnable {
	Audio540970$19(Audio540970 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		android.widget.Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio540970 activity;
}
