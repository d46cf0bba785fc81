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
        // Same fields as the info callback, but every metadata field is blanked. Here access$4700
        // runs before the fields are set.
        outer.removeDialog(3);
        Audio540978.access$4500(outer);
        Audio540978.access$4700(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio540978.access$4300(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
