/*
 * Fills Audio540968's track-info fields with no fetched data. It removes dialog 3, stops the
 * blink, restarts the refresh animation, takes title and description from the item and blanks
 * artist, album, year and shoutcast. It then resets the scroll and shows dialog 2.
 */
package com.selratia.adham_slimane;

    final class Audio540968$18
        implements Runnable
    {

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            audio.stopBlink();
            audio.startRefreshAnimation();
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

        final Audio540968 audio;
        final AudioItem item;

        Audio540968$18(Audio540968 audio540968, AudioItem audioitem)
        {
            audio = audio540968;
            item = audioitem;
        }
    }
