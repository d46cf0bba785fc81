package com.selratia.adham_slimane;

    /**
     * Only error codes -3 and -1 keep the message in lastBadHtml; any other error is dropped and
     * leaves lastBadHtml unchanged.
     */
    final class Audio540968$16
        implements MetadataFetchTask.ResultCallback
    {

        @Override
        public final void onResult(TrackMetadata trackmetadata)
        {
            audio.fetchTrackInfo(item, trackmetadata);
        }

        @Override
        public final void onError(String html, int code)
        {
            if(code == MetadataFetchTask.ERROR_NO_STATUS_LINE || code == MetadataFetchTask.ERROR_UNREADABLE)
                audio.lastBadHtml = html;
        }

        final Audio540968 audio;
        final AudioItem item;

        Audio540968$16(Audio540968 audio540968, AudioItem audioitem)
        {
            audio = audio540968;
            item = audioitem;
        }
    }
