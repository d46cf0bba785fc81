/*
 * Runs the shared screen tests against Audio540969, but replaces the test for unreadable info with
 * one that follows this screen. For the asset row, the last toast must be the unable-to-get-info
 * text and the latest dialog must not be showing. For the unreachable remote row, the dialog must
 * still show that row's own title and no artist.
 */
package com.selratia.adham_slimane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Audio540969Test extends AudioScreenTest {
    public Audio540969Test() {
        super(Audio540969.class);
    }

    // This screen's own code toasts, instead of opening the info dialog, when an asset cannot be opened.
    @Override
    @Test
    public void trackInfoThatCannotBeReadShowsTheItemsOwnTitleAndDescription() throws Exception {
        savePlaylist(0, "missing.wav", "Missing Tone", "ASSET", "http://127.0.0.1:1/gone.wav", "Gone Tone", "FILE");
        open();
        pickRowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // No dismiss comes first here, because the asset row leaves no dialog showing.
        pickRowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Gone Tone", info(R.id.title_text));
        assertEquals(null, info(R.id.artist_text));
    }
}
