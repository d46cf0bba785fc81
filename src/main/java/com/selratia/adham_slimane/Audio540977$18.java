/*
 * Runnable that shows dialog 2 for an item with no fetched metadata: title and description come
 * from the item and artist, album, year and shoutcast are cleared, as in Audio540977$17's null
 * case, but the spinner starts before the fields are set.
 */
package com.selratia.adham_slimane;

final class Audio540977$18
implements Runnable
{
   final Audio540977 outer;
   final AudioItem item;

   Audio540977$18(Audio540977 audio540977, AudioItem audioItem)
   {
      outer = audio540977;
      item = audioItem;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      outer.stopTimeBlink();
      outer.startRefreshSpinner();
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }
}
