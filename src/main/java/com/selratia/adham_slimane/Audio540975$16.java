package com.selratia.adham_slimane;

/**
 * Passes each result with item to access$2900. On failure, only codes -3 and -1 keep the message
 * in lastBadHtml.
 */
final class Audio540975$16 implements Downloader.ResultCallback {
   final Audio540975 audio;
   final AudioItem item;

   Audio540975$16(Audio540975 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo2 result) {
      Audio540975.access$2900(this.audio, this.item, result);
   }

   @Override
   public final void onFailure(String message, int statusCode) {
      if(statusCode == -3 || statusCode == -1) {
         this.audio.lastBadHtml = message;
      }
   }
}
