package com.selratia.adham_slimane;

/**
 * Passes each result with item to showTrackInfo. On failure, only codes -3 and -1 keep the message
 * in lastBadHtml.
 */
final class Audio540975$16 implements MetadataFetchTask.ResultCallback {
   final Audio540975 audio;
   final AudioItem item;

   Audio540975$16(Audio540975 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(TrackMetadata result) {
      this.audio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String html, int code) {
      if(code == MetadataFetchTask.ERROR_NO_STATUS_LINE || code == MetadataFetchTask.ERROR_UNREADABLE) {
         this.audio.lastBadHtml = html;
      }
   }
}
