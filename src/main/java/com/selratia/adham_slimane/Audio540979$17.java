package com.selratia.adham_slimane;

/*
 * Get track info
 */

final class Audio540979$17 implements TrackInfoCallback
{
    final Audio540979 owner;
    final AudioItem track;


    Audio540979$17(Audio540979 act, AudioItem item)
    {
        this.owner = act;
        this.track = item;
    }


    //
    // Callback method when success
    //
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        //
        // Dismiss the previous dialog
        //
        this.owner.removeDialog(3);
        this.owner.stopBlink();
        

        //
        // Add audio metadata to the track info
        //
        this.owner.trackInfoTitle = this.track.title;
        
        if (info != null)
        {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
            // The Shoutcast field is always cleared, whether or not info is present.
            this.owner.trackInfoShoutcast = "";
        }
        else
        {
            // A null info fills empty strings, so no values from a previous track remain.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
        }

        this.owner.trackInfoDescription = this.track.description;
        // Every track info field is assigned before the scroll offset is reset.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;

        // Called only after showingTrackInfo is set to true.
        this.owner.showRefreshing();

        //
        // Show the dialog
        //
        this.owner.showDialog(2);
    }
}
