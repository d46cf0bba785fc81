package com.selratia.adham_slimane;

final class Audio540974$16 implements MetadataFetchTask.ResultCallback {
	
	Audio540974$16(Audio540974 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	final Audio540974 owner;
	final AudioItem item;
	
	@Override
	public final void onResult(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only statuses -3 and -1 store the html. Any other status keeps the previous
		// lastBadHtml.
		if (code == MetadataFetchTask.ERROR_NO_STATUS_LINE || code == MetadataFetchTask.ERROR_UNREADABLE) {
			owner.lastBadHtml = html;
		}
	}

}
