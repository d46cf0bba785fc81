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
        // Same result as a null trackinfo, but here startRefreshSpinner runs before the fields are
        // set and before showingTrackInfo becomes true.
        audio.removeDialog(3);
        audio.resetBlinker();
        audio.startRefreshSpinner();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
