/*
 * Receives the outcome of a metadata fetch for one item. A result is handed to the owner's
 * loadTrackInfo; errors are dropped, except for two codes whose HTML is kept in owner.lastBadHtml.
 */
package com.selratia.adham_slimane;

final class DownloadCallback implements MetadataFetchTask.ResultCallback 
{    
    final Audio540971 owner;
    final AudioItem item;

    DownloadCallback(Audio540971 owner, AudioItem item) 
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code)
    {
        if(code == MetadataFetchTask.ERROR_NO_STATUS_LINE || code == MetadataFetchTask.ERROR_UNREADABLE)
            owner.lastBadHtml = html;
    }
    
    @Override
    public final void onResult(TrackMetadata metadata)
    {
        owner.loadTrackInfo(item, metadata);
    }
}
