package com.selratia.adham_slimane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Audio540976Test extends AudioScreenTest {
    public Audio540976Test() {
        super(Audio540976.class);
    }

    // The device turns after the lookup ended but before its progress closed: the progress shown
    // again has no pending item, so it closes with a toast.
    @Test
    public void aProgressShownAgainAfterItsLookupEndedClosesWithAToast() throws Exception {
        savePlaylist(0, "missing.wav", "Missing Tone", "ASSET");
        open();
        startTrackInfo(0);
        screen = AppHost.rotate(screen);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.getOwnerActivity() == screen && dialog.isShowing());
        }
    }
}
