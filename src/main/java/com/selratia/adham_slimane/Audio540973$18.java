package com.selratia.adham_slimane;

final class Audio540973$18 implements Runnable {
    final Audio540973 audio;
    final AudioItem item;

    Audio540973$18(Audio540973 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }
    
    @Override 
	public final void run() {
        // Same result as a null trackinfo, but here access$4700 runs before the fields are set and
        // before showingTrackInfo becomes true.
        audio.removeDialog(3);
        Audio540973.access$4500(audio);
        Audio540973.access$4700(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio540973.access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
