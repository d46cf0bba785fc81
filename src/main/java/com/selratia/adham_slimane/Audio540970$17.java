/*
 * Fills the activity's track-info fields from a TrackInfo result, then shows dialog 2 after
 * removing dialog 3 and stopping the time blink. A null result blanks artist, album and year;
 * title and description always come from the item, and shoutcast is always blank.
 */
package com.selratia.adham_slimane;

final class Audio540970$17 implements TrackInfoCallback {
	Audio540970$17(Audio540970 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.stopTimeBlink();
		this.activity.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else
			this.activity.trackInfoArtist = this.activity.trackInfoAlbum = this.activity.trackInfoYear = "";
		
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showRefreshAction();
		this.activity.showDialog(2);
	}

	final Audio540970 activity;
	final AudioItem item;
}
