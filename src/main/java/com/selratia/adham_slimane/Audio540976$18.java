/*
 * Runnable for one item that removes dialog 3 and shows dialog 2 with only the item's title and
 * description filled in, as Audio540976$17 does for a null TrackInfo, except that startRefreshSpin
 * runs before the fields are set.
 */
package com.selratia.adham_slimane;

final class Audio540976$18 
	implements Runnable {

	final Audio540976 owner;
	final com.selratia.adham_slimane.AudioItem item;

	Audio540976$18(
			final Audio540976 audio540976, 
			final com.selratia.adham_slimane.AudioItem audioitem)
	{
		owner = audio540976;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetStatusBlink();
		owner.startRefreshSpin();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
