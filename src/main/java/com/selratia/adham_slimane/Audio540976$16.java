/*
 * Callback for a metadata fetch about one AudioItem: a successful result goes with that item to
 * the owner's loadTrackInfo, and on two specific error codes the returned HTML is stored in the
 * owner's lastFailedHtml.
 */
package com.selratia.adham_slimane;

/**
 * Status page callback bound to one audio item of its owner activity.
 */
final class Audio540976$16 implements MetadataFetchTask.ResultCallback {
    final Audio540976 owner;
    final com.selratia.adham_slimane.AudioItem item;
    
    Audio540976$16(Audio540976 audio540976, com.selratia.adham_slimane.AudioItem audioitem)
    {
        owner = audio540976;
        item = audioitem;
    }

    @Override
	public final void onError(String html, int code)
    {
        // Any other error code is dropped without touching the owner.
        if(code == MetadataFetchTask.ERROR_NO_STATUS_LINE || code == MetadataFetchTask.ERROR_UNREADABLE)
            owner.lastFailedHtml = html;
    }

    @Override
	public final void onResult(TrackMetadata metadata)
    {
        owner.loadTrackInfo(item, metadata);
    }
}
