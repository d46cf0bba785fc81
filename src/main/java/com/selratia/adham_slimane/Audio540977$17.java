/*
 * Track info callback that removes dialog 3, stops the time blink, fills the outer track info
 * fields for one item and shows dialog 2. Title and description always come from the item; artist,
 * album and year come from trackInfo, or become empty strings when it is null, and the scroll
 * offset resets to 0.
 */
package com.selratia.adham_slimane;

final class Audio540977$17
implements TrackInfoCallback
{
   final Audio540977 outer;
   final AudioItem item;

   Audio540977$17(Audio540977 audio540977, AudioItem audioItem)
   {
      outer = audio540977;
      item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      outer.removeDialog(3);
      outer.stopTimeBlink();
      outer.trackInfoTitle = item.title;
      if (trackInfo != null) {
         outer.trackInfoArtist = trackInfo.artist;
         outer.trackInfoAlbum = trackInfo.album;
         outer.trackInfoYear = trackInfo.year;
      } else {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.startRefreshSpinner();
      outer.showDialog(2);
   }
}
