/*
 * Metadata callback for Audio540969. A result is handed with the item to showTrackInfo, while an
 * error keeps its HTML in lastBadHtml only for ERROR_NO_STATUS_LINE or ERROR_UNREADABLE; other
 * errors are ignored.
 */
package com.selratia.adham_slimane;

    final class Audio540969$16
        implements MetadataFetchTask.ResultCallback
    {

        @Override
        public final void onResult(TrackMetadata trackmetadata)
        {
            audio.showTrackInfo(item, trackmetadata);
        }

        @Override
        public final void onError(String html, int code)
        {
            if(code == MetadataFetchTask.ERROR_NO_STATUS_LINE || code == MetadataFetchTask.ERROR_UNREADABLE)
                audio.lastBadHtml = html;
        }

        final Audio540969 audio;
        final AudioItem item;

        Audio540969$16(Audio540969 audio540969, AudioItem audioitem)
        {
            audio = audio540969;
            item = audioitem;
        }
    }
