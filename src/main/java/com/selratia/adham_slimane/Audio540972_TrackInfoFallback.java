package com.selratia.adham_slimane;

final class Audio540972_TrackInfoFallback implements Runnable
{
	final Audio540972 outer;
	final AudioItem item;
	
	Audio540972_TrackInfoFallback(Audio540972 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	/**
	 * Same display as a null result in the track-info listener, except that the refresh animation
	 * starts before the fields are set.
	 */
	public final void run()
	{
		this.outer.removeDialog(3);
		this.outer.resetTimeBlink();
		this.outer.startRefreshAnimation();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist =
		this.outer.trackInfoAlbum =
		this.outer.trackInfoYear =
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
