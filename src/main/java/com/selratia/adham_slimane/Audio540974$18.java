package com.selratia.adham_slimane;

final class ShowTrackInfoTask implements Runnable {
	
	ShowTrackInfoTask(Audio540974 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	final Audio540974 owner;
	final AudioItem item;
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.sendUpdateTask();
		owner.sendRemoteUpdateTask();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.queueReadyCountdown();
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}

}
