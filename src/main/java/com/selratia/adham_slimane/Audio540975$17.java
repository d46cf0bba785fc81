/*
 * Track-info callback for one AudioItem: it closes dialog 3, stops the time blink, fills the
 * activity's trackInfo fields from the item and the result, then shows dialog 2. A null result
 * sets artist, album and year to empty strings.
 */
package com.selratia.adham_slimane;

final class Audio540975$17 implements TrackInfoCallback {
   final Audio540975 audio;
   final AudioItem item;

   Audio540975$17(Audio540975 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      this.audio.stopTimeBlink();
      this.audio.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      // The refresh animation starts only after every field is set.
      this.audio.startRefreshAnimation();
      this.audio.showDialog(2);
   }
}
