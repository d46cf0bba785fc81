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
    public final void onError(String html, int failure)
    {
        // Only failure codes -3 and -1 keep the returned HTML on the owner; other failures are
        // dropped.
        if(failure == MetadataFetchTask.ERROR_NO_STATUS_LINE || failure == MetadataFetchTask.ERROR_UNREADABLE)
            owner.lastBadHtml = html;
    }
    
    @Override
    public final void onResult(TrackMetadata info2)
    {
        owner.loadTrackInfo(item, info2);
    }
}
