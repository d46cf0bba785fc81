/*
 * Launches the app the way a device does and, when the open property names a screen, clicks that
 * screen's row in the home list. It then prints the visible texts and saves a PNG of whatever
 * activity is showing.
 */
package com.selratia.adham_slimane;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in Robolectric as Android would: the launcher activity first, then, given
 * -Dopen=<a screen's title or class name>, that screen as the home screen opens it. Prints the
 * texts on the screen and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        AppHost.boot();
        Activity activity = AppHost.launch();
        // An empty default keeps the launched activity.
        String open = System.getProperty("open", "");
        if (!open.isEmpty()) {
            ListView list = (ListView) activity.findViewById(R.id.screens);
            String[] screens = activity.getResources().getStringArray(R.array.home_screens);
            int picked = -1;
            for (int i = 0; i < screens.length; i++) {
                // Matches either the row's shown title or the end of the array entry; with no
                // break, the last match wins.
                if (open.equals(list.getItemAtPosition(i)) || screens[i].endsWith(open)) {
                    picked = i;
                }
            }
            if (picked < 0) {
                throw new IllegalArgumentException("No screen named " + open);
            }
            // The click goes through the list's item-click handling, with position and id both set
            // to the index.
            list.performItemClick(null, picked, picked);
            activity = AppHost.follow();
        }
        show(activity);
    }

    static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        for (String text : AppHost.texts(root)) {
            System.out.println(text);
        }
        // The bitmap takes the decor view's laid-out size; Android rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        // The relative path resolves against the working directory, so FileOutputStream fails if
        // target is missing there; PNG ignores the quality of 100.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
