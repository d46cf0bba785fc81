/*
 * Runnable that closes dialog 3 on the owning Audio540972 and shows a long toast saying track info
 * could not be fetched.
 */
package com.selratia.adham_slimane;

import android.widget.Toast;

final class Audio540972_TrackInfoErrorHandler implements Runnable
{
	final Audio540972 outer;
	
	Audio540972_TrackInfoErrorHandler(Audio540972 outer)
	{
		this.outer = outer;
	}
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
