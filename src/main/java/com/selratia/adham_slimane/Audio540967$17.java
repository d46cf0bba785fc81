/*
 * Handles a track-info lookup for one captured audio item. It closes dialog 3 and stops the time
 * blink. It then copies the item's title and description, plus any artist, album and year, into
 * the outer object's track-info fields and shows dialog 2.
 */
package com.selratia.adham_slimane;

final class Audio540967$17 implements TrackInfoCallback {
    final Audio540967 outer;
    final AudioItem item;

    Audio540967$17(Audio540967 ap, AudioItem audioItem) {
        this.outer = ap;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.stopTimeBlink();
        this.outer.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, so the dialog never
        // receives null for them.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast text is always cleared and the scroll offset reset to 0 before the dialog
        // is shown.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showRefreshAction();
        this.outer.showDialog(2);
    }
}
