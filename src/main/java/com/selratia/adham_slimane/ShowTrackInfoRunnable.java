/*
 * Shows track info built from the item alone. It removes dialog 3, stops blinking, starts the
 * progress refresh, and takes the title and description from the item. It blanks artist, album,
 * year and shoutcast, resets the scroll to the top, marks info as showing and opens dialog 2.
 */
package com.selratia.adham_slimane;

final class ShowTrackInfoRunnable implements Runnable 
{    
    final Audio540971 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio540971 owner, AudioItem item) 
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.startRefreshProgress();
        owner.trackInfoTitle = item.title;                            
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
