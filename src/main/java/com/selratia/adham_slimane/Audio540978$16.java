package com.selratia.adham_slimane;

final  class Audio540978$16 implements MetadataFetchTask.ResultCallback  {

    final Audio540978 outer;
    
    final AudioItem item;

     Audio540978$16(Audio540978 audio, AudioItem audioItem)    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onError(String html, int code)  {
        // Keeps the response for the error codes -3 and -1.
        if (code == MetadataFetchTask.ERROR_NO_STATUS_LINE || code == MetadataFetchTask.ERROR_UNREADABLE) {
            // Only codes -3 and -1 keep the response. Other codes leave lastBadHtml unchanged.
            outer.lastBadHtml = html;
        }
    }

}
