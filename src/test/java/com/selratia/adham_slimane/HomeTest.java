package com.selratia.adham_slimane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before
    public void boot() throws Exception {
        AppHost.boot();
    }

    @Test
    public void listsTheScreensByTitleAndOpensThePickedOneWhichUpLeaves() throws Exception {
        Activity home = AppHost.launch();
        ListView list = (ListView) home.findViewById(R.id.screens);
        String[] screens = home.getResources().getStringArray(R.array.home_screens);
        assertEquals(screens.length, list.getCount());
        assertEquals("Audio 1", list.getItemAtPosition(0));

        Activity screen = AppHost.open(Audio540967.class);
        assertTrue(screen instanceof Audio540967);
        assertEquals("Audio 1", screen.getTitle().toString());

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
