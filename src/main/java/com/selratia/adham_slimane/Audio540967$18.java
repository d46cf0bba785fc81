/*
 * Fills the outer object's track-info fields for one audio item with only its title and
 * description, blanking artist, album, year and shoutcast, then swaps dialog 3 for dialog 2;
 * unlike the track-info callback, it shows the refresh action before setting the fields.
 */
package com.selratia.adham_slimane;

final class Audio540967$18 implements Runnable {
    final Audio540967 outer;
    final AudioItem item;

    Audio540967$18(Audio540967 ap, AudioItem audioItem) {
        this.outer = ap;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopTimeBlink();
        this.outer.showRefreshAction();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
