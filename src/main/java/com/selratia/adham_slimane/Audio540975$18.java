package com.selratia.adham_slimane;

final class Audio540975$18 implements Runnable {
   final Audio540975 audio;
   final AudioItem item;

   Audio540975$18(Audio540975 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Same outcome as having no track info: artist, album, year and shoutcast are cleared, title
    * and description come from item, then dialog 2 is shown.
    */
   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio540975.access$4500(this.audio);
      Audio540975.access$4700(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio540975.access$4300(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
