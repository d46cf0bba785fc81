package com.selratia.adham_slimane;

final class Audio540967$17 implements TrackInfoCallback {
    final Audio540967 outer;
    final AudioItem val$item;

    Audio540967$17(Audio540967 ap, AudioItem audioItem) {
        this.outer = ap;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        Audio540967.access$4500(this.outer);
        this.outer.infoTitle = this.val$item.title;
        // A null result leaves artist, album and genre as empty strings, so the dialog never
        // receives null for them.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoExtra = "";
        this.outer.infoDescription = this.val$item.description;
        Audio540967.access$4300(this.outer);
        // Set before showDialog(2).
        this.outer.hasTrackInfo = true;
        Audio540967.access$4700(this.outer);
        this.outer.showDialog(2);
    }
}
