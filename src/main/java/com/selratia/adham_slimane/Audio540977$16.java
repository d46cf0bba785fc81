/*
 * Metadata fetch callback bound to one Audio540977 instance and one item: a result goes to
 * showTrackInfo for that item, and the two listed error codes keep the returned html in
 * lastBadHtml, while other codes are ignored.
 */
package com.selratia.adham_slimane;

final class Audio540977$16
implements MetadataFetchTask.ResultCallback
{
   final Audio540977 outer;
   final AudioItem item;

   Audio540977$16(Audio540977 audio540977, AudioItem audioItem)
   {
      outer = audio540977;
      item = audioItem;
   }

   @Override
   public final void onResult(TrackMetadata trackMetadata)
   {
      outer.showTrackInfo(item, trackMetadata);
   }

   @Override
   public final void onError(String html, int code)
   {
      switch (code) {
      case MetadataFetchTask.ERROR_NO_STATUS_LINE:
      case MetadataFetchTask.ERROR_UNREADABLE:
         outer.lastBadHtml = html;
         break;
      }
   }
}
