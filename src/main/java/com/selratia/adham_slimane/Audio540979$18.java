/*
 * Runnable that opens the track-info dialog with only what the track itself holds: title and
 * description come from the track while artist, album, year and shoutcast are blanked, after the
 * earlier dialog is removed and blinking stopped.
 */
package com.selratia.adham_slimane;

/*
 * Handle failed track info response
 */

final class Audio540979$18 implements Runnable
{
    final Audio540979 owner;
    final AudioItem track;


    Audio540979$18(Audio540979 act, AudioItem item)
    {
        this.owner = act;
        this.track = item;
    }
    

    @Override
    public final void run()
    {
        //
        // Dismiss the previous dialog
        //
        this.owner.removeDialog(3);
        this.owner.stopBlink();
        

        //
        // Add track metadata to the track info
        //
        this.owner.showRefreshing();
        this.owner.trackInfoTitle = this.track.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;

        // Scroll resets so the dialog opens at the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;

        //
        // Show the dialog
        //
        this.owner.showDialog(2);
    }
}
