/*
 * Fills the owning Audio540972's track-info fields from a TrackInfo result for one AudioItem, then
 * shows dialog 2 after closing dialog 3.
 */
package com.selratia.adham_slimane;

final class Audio540972_TrackInfoListener implements TrackInfoCallback
{
	final Audio540972 outer;
	final AudioItem item;
	
	Audio540972_TrackInfoListener(Audio540972 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	public final void onTrackInfo(TrackInfo result)
	{
		this.outer.removeDialog(3);
		this.outer.resetTimeBlink();
		this.outer.trackInfoTitle = this.item.title;
if (result != null)
		{
			this.outer.trackInfoArtist = result.artist;
			this.outer.trackInfoAlbum = result.album;
			this.outer.trackInfoYear = result.year;
}
		else
{
			// A null result sets artist, album and year to empty strings rather than null, while
			// the title and description still come from the item.
			this.outer.trackInfoArtist =
			this.outer.trackInfoAlbum =
			this.outer.trackInfoYear = "";
}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.startRefreshAnimation();
		this.outer.showDialog(2);
	}
}
