/*
 * Receives track info for an item and fills the owner's track-info fields from it, or with empty
 * strings when it is null, then removes dialog 3 and shows dialog 2.
 */
package com.selratia.adham_slimane;

final class Audio540974$17 implements TrackInfoCallback {
	
	Audio540974$17(Audio540974 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	final Audio540974 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetBlinker();
		// Title and description come from the item on both paths.
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.showRefreshItem();
		owner.showDialog(2);
	}

}
