/*
 * Runnable for one AudioItem that shows dialog 2 with only the item's title and description,
 * setting the artist, album, year and shoutcast fields to empty strings. Unlike Audio540975$17, it
 * starts the refresh animation before it sets the fields.
 */
package com.selratia.adham_slimane;

final class Audio540975$18 implements Runnable {
   final Audio540975 audio;
   final AudioItem item;

   Audio540975$18(Audio540975 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.stopTimeBlink();
      this.audio.startRefreshAnimation();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
