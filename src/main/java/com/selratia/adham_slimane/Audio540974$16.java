package com.selratia.adham_slimane;

final class MetadataResultCallback implements MetadataFetcher.ResultCallback {
	
	MetadataResultCallback(Audio540974 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	final Audio540974 owner;
	final AudioItem item;
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onStatus(String html, int status) {
		// Only statuses -3 and -1 store the html. Any other status keeps the previous
		// lastMetadataHtml.
		if (status == -3 || status == -1) {
			owner.lastMetadataHtml = html;
		}
	}

}
