package com.selratia.adham_slimane;

final class Audio540967$18 implements Runnable {
    final Audio540967 outer;
    final AudioItem val$item;

    Audio540967$18(Audio540967 ap, AudioItem audioItem) {
        this.outer = ap;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Failure path: dialog 2 still opens, with only the item's title and description filled
        // in.
        this.outer.removeDialog(3);
        Audio540967.access$4500(this.outer);
        Audio540967.access$4700(this.outer);
        this.outer.infoTitle = this.val$item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoExtra = "";
        this.outer.infoDescription = this.val$item.description;
        Audio540967.access$4300(this.outer);
        // Set before showDialog(2).
        this.outer.hasTrackInfo = true;
        this.outer.showDialog(2);
    }
}
