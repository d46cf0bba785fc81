/*
 * Receives the result of a metadata fetch for one audio item: a result goes to the outer
 * activity's showTrackInfo with the item captured at construction, and some error codes record the
 * returned text on the outer object.
 */
package com.selratia.adham_slimane;

final class Audio540967$16 implements MetadataFetchTask.ResultCallback {
    final Audio540967 outer;
    final AudioItem item;

    Audio540967$16(Audio540967 ap, AudioItem audioItem) {
        this.outer = ap;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.outer.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 record the stream as bad. Any other code leaves lastBadHtml
        // unchanged.
        if (code == MetadataFetchTask.ERROR_NO_STATUS_LINE || code == MetadataFetchTask.ERROR_UNREADABLE) {
            this.outer.lastBadHtml = html;
        }
    }
}
