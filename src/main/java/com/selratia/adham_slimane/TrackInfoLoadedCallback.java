/*
 * Shows track info once it arrives. It removes dialog 3, stops blinking and copies the item's
 * title and description into the owner, along with artist, album and year from info, or empty
 * strings when info is null. Shoutcast is always blank, and the scroll is reset to the top. Dialog
 * 2 opens after the progress refresh starts.
 */
package com.selratia.adham_slimane;

final class TrackInfoLoadedCallback implements TrackInfoCallback 
{    
    final Audio540971 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio540971 owner, AudioItem item) 
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.trackInfoTitle = item.title;
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.startRefreshProgress();
        owner.showDialog(2);
    }
}
