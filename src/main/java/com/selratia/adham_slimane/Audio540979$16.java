package com.selratia.adham_slimane;

/*
 * Get track info
 */

final class Audio540979$16 implements MetadataFetchTask.ResultCallback
{
    final Audio540979 owner;
    final AudioItem track;


    Audio540979$16(Audio540979 act, AudioItem item)
    {
        this.owner = act;
        this.track = item;
    }


    //
    // Callback method when success
    //
    @Override
    public final void onResult(TrackMetadata streamMetadata)
    {
        // Passes the metadata on to the owner together with the track it was requested for.
        this.owner.fetchTrackInfo(this.track, streamMetadata);
    }

    //
    // Callback method when failure
    //
    @Override
    public final void onError(String html, int code)
    {
        // Keep the response for these failure codes
        if (code == MetadataFetchTask.ERROR_NO_STATUS_LINE || code == MetadataFetchTask.ERROR_UNREADABLE)
        {
            this.owner.lastBadHtml = html;
        }
    }
}
