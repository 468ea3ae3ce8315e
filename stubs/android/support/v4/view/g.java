/*
 * Stand-in for the support library's menu item helper as the app's shrunk build names it
 * (android.support.v4.view.g): shows and hides a progress spinner in a menu item's place.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    /**
     * Hides the spinner and shows the item again.
     */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /**
     * Shows a spinner in the item's place.
     */
    public static void b(MenuItem item) {
        item.setActionView(com.dalrinor.tompi.R.layout.refresh_progress);
    }
}
