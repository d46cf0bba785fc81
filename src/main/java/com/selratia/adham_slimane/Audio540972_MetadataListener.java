/*
 * Hands a MetadataFetchTask result for one AudioItem to the owning Audio540972's showTrackInfo.
 */
package com.selratia.adham_slimane;

final class Audio540972_MetadataListener implements MetadataFetchTask.ResultCallback
{
	final Audio540972 outer;
	final AudioItem item;
	
	Audio540972_MetadataListener(Audio540972 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	public final void onResult(TrackMetadata result)
	{
		this.outer.showTrackInfo(this.item, result);
	}
	public final void onError(String html, int code)
	{
		switch (code)
		{
			// Only these two codes keep the HTML in lastBadHtml; any other error code is dropped
			// without effect.
			case MetadataFetchTask.ERROR_NO_STATUS_LINE:
			case MetadataFetchTask.ERROR_UNREADABLE:
				this.outer.lastBadHtml = html;
				break;
		}
	}
}
