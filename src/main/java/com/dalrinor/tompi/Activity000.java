/*
 * Shows the titles of the audio screens in a list and starts the screen whose row is tapped.
 * SCREENS and TITLES are parallel arrays, and a row's position indexes both, so they must keep the
 * same length and order.
 */
package com.dalrinor.tompi;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the audio screens by title and opens the one tapped.
 */
public class Activity000 extends ListActivity {

    private static final Class<?>[] SCREENS = {
            Audio357458.class, Audio357488.class, Audio357612.class, Audio357642.class};
    private static final int[] TITLES = {
            R.string.Audio357458_activity_title, R.string.Audio357488_activity_title,
            R.string.Audio357612_activity_title, R.string.Audio357642_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The adapter holds the titles in TITLES order, so the row position picks the matching
        // class from SCREENS.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
