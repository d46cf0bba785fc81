package com.selratia.adham_slimane;

/**
 * Shows the same dialog with no track info: artist, album, year and shoutcast are blank. Unlike
 * the track info callback, the refresh action shows before the fields are filled.
 */
final class Audio540970$18 implements Runnable {
	Audio540970$18(Audio540970 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.stopTimeBlink();
		this.activity.showRefreshAction();
		this.activity.trackInfoTitle = item.title;
		this.activity.trackInfoArtist = this.activity.trackInfoAlbum = this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

	final Audio540970 activity;
	final AudioItem item;
}
