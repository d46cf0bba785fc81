/*
 * Checks the home screen under Robolectric: its list has one row per entry of the home_screens
 * array, and an opened screen carries its title. It also checks that the screen's Up action starts
 * HomeActivity and finishes the screen, and that an aspect-ratio image sizes one side from the
 * other. Each test boots AppHost first, then works on the activity that AppHost.launch returns.
 */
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
        // One list row per array entry; extra or dropped rows fail here.
        assertEquals(screens.length, list.getCount());
        assertEquals("Audio 1", list.getItemAtPosition(0));

        Activity screen = AppHost.open(Audio540967.class);
        assertTrue(screen instanceof Audio540967);
        assertEquals("Audio 1", screen.getTitle().toString());

        // The Up button reaches the activity as a menu item with id android.R.id.home, which
        // RoboMenuItem fakes.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        // Up must also finish the screen, so it leaves it rather than stacking a new home on top.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theHeaderImageTakesItsHeightFromItsWidthByTheImagesAspectRatio() {
        Activity home = AppHost.launch();
        android.view.View header = home.findViewById(R.id.header_image);
        assertTrue(header.getWidth() > 0);
        // Multiplying before dividing truncates only once: a 640-wide header must be exactly 240
        // high.
        assertEquals(header.getWidth() * 120 / 320, header.getHeight());
    }

    @Test
    public void anAspectRatioImageTakesItsWidthFromItsHeightWithinItsAncestorsShare() {
        Activity home = AppHost.launch();
        android.widget.FrameLayout ancestor = new android.widget.FrameLayout(home);
        ancestor.setId(R.id.home);
        // The ratio of 0.5 applies to this 100 height.
        ancestor.setLayoutParams(new android.view.ViewGroup.LayoutParams(200, 100));
        AspectRatioImageView image = new AspectRatioImageView(home, org.robolectric.Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect_match, "height").addAttribute(R.attr.aspect_parent_id, "@id/home")
                .addAttribute(R.attr.aspect_parent_height_ratio, "0.5").build());
        image.setImageResource(R.drawable.home_header);
        ancestor.addView(image);
        // The width is only capped, so it must come from the height; from the exact 90 it would be
        // 90 * 320 / 120 = 240, not the ancestor-based 133.
        int any = android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.AT_MOST);
        image.measure(any, android.view.View.MeasureSpec.makeMeasureSpec(90, android.view.View.MeasureSpec.EXACTLY));
        assertEquals(90, image.getMeasuredHeight());
        // The height it works from is half the ancestor's 100: 50, so 50 * 320 / 120
        assertEquals(133, image.getMeasuredWidth());
    }
}
