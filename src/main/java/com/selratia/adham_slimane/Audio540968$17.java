/*
 * Track-info callback for Audio540968. It removes dialog 3, stops the blink and copies into the
 * activity the item's title and description plus the fetched artist, album and year. It then
 * resets the scroll, restarts the refresh animation and shows dialog 2.
 */
package com.selratia.adham_slimane;

    final class Audio540968$17
        implements TrackInfoCallback
    {

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            audio.removeDialog(3);
            audio.stopBlink();
            audio.trackInfoTitle = item.title;
            if(trackinfo != null)
            {
                audio.trackInfoArtist = trackinfo.artist;
                audio.trackInfoAlbum = trackinfo.album;
                audio.trackInfoYear = trackinfo.year;
            } else
            {
                // A null result still shows dialog 2, with artist, album and year left blank.
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.startRefreshAnimation();
            audio.showDialog(2);
        }

        final Audio540968 audio;
        final AudioItem item;

        Audio540968$17(Audio540968 audio540968, AudioItem audioitem)
        {
            audio = audio540968;
            item = audioitem;
        }
    }
