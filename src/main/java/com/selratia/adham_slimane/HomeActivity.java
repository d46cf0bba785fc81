/*
 * Builds the list titles from the class names in the home_screens array: each title is the label
 * the package manager reports for that activity, or the class name itself when no such activity is
 * found. Picking a row starts the activity at the same position.
 */
package com.selratia.adham_slimane;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen and launcher: lists the audio screens by their titles and opens the one picked.
 * It is the parent that the screens name in activity_000_classes.
 */
public class HomeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // Final so the click listener can read it; titles and screens share indexes, so a row's
        // position picks its class.
        final String[] screens = getResources().getStringArray(R.array.home_screens);
        String[] titles = new String[screens.length];
        for (int i = 0; i < screens.length; i++) {
            try {
                titles[i] = getPackageManager().getActivityInfo(new ComponentName(this, screens[i]), 0).loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falling back to the raw name keeps the row, so the list has one entry per array
                // item.
                titles[i] = screens[i];
            }
        }

        ListView list = (ListView) findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent().setClassName(HomeActivity.this, screens[position]));
            }
        });
    }
}
