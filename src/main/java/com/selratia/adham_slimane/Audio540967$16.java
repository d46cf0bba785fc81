package com.selratia.adham_slimane;

final class Audio540967$16 implements TrackMetadataLookup.ResultCallback {
    final Audio540967 outer;
    final AudioItem val$item;

    Audio540967$16(Audio540967 ap, AudioItem audioItem) {
        this.outer = ap;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        Audio540967.access$2900(this.outer, this.val$item, trackMetadata);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 record the message. Any other code leaves metadataErrorMessage
        // unchanged.
        if (i == -3 || i == -1) {
            this.outer.metadataErrorMessage = str;
        }
    }
}
