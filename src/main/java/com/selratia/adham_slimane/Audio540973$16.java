/*
 * Passes a metadata fetch result for the captured item to Audio540973.onTrackInfoLoaded; on error
 * it keeps the returned HTML for only two error codes.
 */
package com.selratia.adham_slimane;

final class Audio540973$16 implements MetadataFetchTask.ResultCallback {
    final Audio540973 audio;
    final AudioItem item;
    Audio540973$16(Audio540973 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }
    
    @Override 
	public final void onResult(TrackMetadata trackinfo) {
        audio.onTrackInfoLoaded(item, trackinfo);
    }
    
    @Override 
	public final void onError(String html, int code) {
        // Any other error code is ignored, leaving lastBadHtml unchanged.
        if (code == MetadataFetchTask.ERROR_NO_STATUS_LINE || code == MetadataFetchTask.ERROR_UNREADABLE)
            audio.lastBadHtml = html;
    }
}
