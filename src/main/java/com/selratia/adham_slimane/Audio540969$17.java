/*
 * Track-info callback for Audio540969. It removes dialog 3, hides the title blink and copies in
 * the item's title and description plus the fetched artist, album and year. It then resets the
 * scroll, updates the refresh action and shows dialog 2.
 */
package com.selratia.adham_slimane;

    final class Audio540969$17
        implements TrackInfoCallback
    {

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            audio.removeDialog(3);
            audio.hideTitleBlink();
            audio.trackTitle = item.title;
            if(trackinfo != null)
            {
                audio.trackArtist = trackinfo.artist;
                audio.trackAlbum = trackinfo.album;
                audio.trackYear = trackinfo.year;
            } else
            {
                // A null result still shows dialog 2, with artist, album and year left blank.
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackYear = "";
            }
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.updateRefreshAction();
            audio.showDialog(2);
        }

        final Audio540969 audio;
        final AudioItem item;

        Audio540969$17(Audio540969 audio540969, AudioItem audioitem)
        {
            audio = audio540969;
            item = audioitem;
        }
    }
