/*
 * Callback that removes dialog 3, fills the owner's track-info fields for one item from a
 * TrackInfo, and then shows dialog 2; when the TrackInfo is null, artist, album and year are set
 * to empty.
 */
package com.selratia.adham_slimane;

final class Audio540976$17 
	implements TrackInfoCallback
{

	final Audio540976 owner;
	final com.selratia.adham_slimane.AudioItem item;

	Audio540976$17(
			final Audio540976 audio540976, 
			final AudioItem audioitem)
	{
		owner = audio540976;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.resetStatusBlink();
		owner.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Reset to 0 so that each showing starts from the same scroll offset.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.startRefreshSpin();
		owner.showDialog(2);
	}
	
}
