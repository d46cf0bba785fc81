package com.selratia.adham_slimane;

final  class Audio540978$18 implements Runnable  {

    final Audio540978 outer;
    
    final AudioItem item;

     Audio540978$18(Audio540978 audio, AudioItem audioItem)    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()  {
        // Same fields as the info callback, but every metadata field is blanked. Here the refresh
        // action shows before the fields are set.
        outer.removeDialog(3);
        outer.stopTimeBlink();
        outer.showRefreshAction();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
