/*
 * Fills Audio540969's track-info fields with no fetched data. It removes dialog 3, hides the title
 * blink, updates the refresh action, takes title and description from the item and blanks the
 * rest. It then resets the scroll and shows dialog 2.
 */
package com.selratia.adham_slimane;

    final class Audio540969$18
        implements Runnable
    {

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            audio.hideTitleBlink();
            audio.updateRefreshAction();
            audio.trackTitle = item.title;
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }

        final Audio540969 audio;
        final AudioItem item;

        Audio540969$18(Audio540969 audio540969, AudioItem audioitem)
        {
            audio = audio540969;
            item = audioitem;
        }
    }
