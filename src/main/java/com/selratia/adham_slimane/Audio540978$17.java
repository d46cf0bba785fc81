/*
 * Track-info callback bound to one AudioItem: it closes dialog 3, stops the time blink, copies the
 * item's title and description and the info's artist, album and year into the outer activity
 * (blanks when info is null), resets scrolling, and opens dialog 2.
 */
package com.selratia.adham_slimane;

final  class Audio540978$17 implements TrackInfoCallback  {

    final Audio540978 outer;
    
    final AudioItem item;

     Audio540978$17(Audio540978 audio, AudioItem audioItem)    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)    {
        outer.removeDialog(3);
        outer.stopTimeBlink();
        outer.trackTitle = item.title;
        if (info != null) {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showRefreshAction();
        outer.showDialog(2);
    }

}
