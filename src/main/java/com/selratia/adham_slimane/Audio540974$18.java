/*
 * Fills the owner's track-info fields with only the item's title and description, leaving the
 * others empty and the scroll at 0, then swaps dialog 3 for dialog 2.
 */
package com.selratia.adham_slimane;

final class Audio540974$18 implements Runnable {
	
	Audio540974$18(Audio540974 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	final Audio540974 owner;
	final AudioItem item;
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetBlinker();
		owner.showRefreshItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}

}
