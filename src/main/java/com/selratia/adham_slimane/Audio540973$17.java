/*
 * Fills Audio540973's track-info fields from a TrackInfo callback and the captured AudioItem, then
 * closes dialog 3 and shows dialog 2.
 */
package com.selratia.adham_slimane;

final class Audio540973$17 implements TrackInfoCallback {
    final Audio540973 audio;
    final AudioItem item;

    Audio540973$17(Audio540973 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }
    
    @Override 
	public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.resetBlinker();
        audio.trackInfoTitle = item.title;
        // A null trackinfo blanks artist, album and year instead of failing; title and description
        // always come from the item.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll position restarts at the top for each new track.
        audio.trackInfoScrollY = 0;
        // The flag is set before startRefreshSpinner and showDialog(2) run.
        audio.showingTrackInfo = true;
        audio.startRefreshSpinner();
        audio.showDialog(2);
    }
}
