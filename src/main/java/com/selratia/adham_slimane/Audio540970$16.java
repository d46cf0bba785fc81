package com.selratia.adham_slimane;

/**
 * Forwards metadata for one item to the activity together with that item.
 */
final class Audio540970$16 implements MetadataFetchTask.ResultCallback {
	Audio540970$16(Audio540970 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		this.activity.showTrackInfo(this.item, metadata);
	}

	@Override public final void onError(String html, int code) {
		// Only failures with code -1 or -3 keep the returned HTML. Other failures are ignored
		// here.
		if (code == MetadataFetchTask.ERROR_UNREADABLE || code == MetadataFetchTask.ERROR_NO_STATUS_LINE)
			this.activity.lastBadHtml = html;
	}

	final Audio540970 activity;
	final AudioItem item;
}
