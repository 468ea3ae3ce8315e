/*
 * Base class for the app's screens. onCreate calls the subclass's setContentView() hook before it
 * looks up the toolbar, so a subclass's views exist once super.onCreate returns. onPostCreate then
 * reads the toolbar theme's colours and passes them to onToolbarSwatchReady. While the screen is
 * resumed, one delayed callback runs onDelayedAdLoad a second later, and onPause cancels it if the
 * screen leaves sooner. Up goes to the first class name from getParentClassNamesArray, which is
 * empty here, so each subclass supplies its own parents.
 */
package com.dalrinor.tompi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of every screen: sets the screen's layout through the setContentView() hook, puts up the
 * toolbar with the screen's title and an Up button to the parent screen, and starts the delayed
 * ad load.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Milliseconds from onResume until onDelayedAdLoad runs.
     */
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Created along with the screen on the main thread, so the delayed ad load runs on that
     * thread.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells which of the app's themes is in force.
     */
    public static class AppThemeHelper {

        /**
         * True when the application theme's name holds the given name, such as "material".
         */
        public boolean isThemeActive(Context context, String name) {
            // A theme of 0 means the application declares none, and 0 is not a resource id
            // getResourceEntryName can resolve, so that case returns false before the lookup.
            final int theme = context.getApplicationInfo().theme;
            // Only the entry name is lower-cased, so name must be passed in lower case to match;
            // for example, an entry named AppTheme.Material matches "material" but not "Material".
            return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase().contains(name);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // A layout without R.id.toolbar, or a subclass that turns the toolbar off, keeps the
        // window's own action bar, and no Up button is set.
        if (isToolbarEnabled() && toolbar != null) {
            setActionBar(toolbar);
            // Up shows only when the subclass allows it and also names at least one parent, the
            // same condition onOptionsItemSelected needs in order to navigate.
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 0 means the theme sets no toolbar_theme; onToolbarSwatchReady is then never called, and
        // subclasses keep their default colours.
        final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            final TypedArray array = obtainStyledAttributes(theme,
                    new int[] {android.R.attr.colorBackground, android.R.attr.textColorPrimary});
            // -1 is the fallback when the style lacks the attribute; subclasses treat -1 as
            // "unknown".
            final int color = array.getColor(0, -1);
            final int iconColor = array.getColor(1, -1);
            // The TypedArray must be recycled after its two values have been read.
            array.recycle();
            onToolbarSwatchReady(color, iconColor);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume schedules one load, and onPause removes it, so at most one load is pending
        // at a time.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /**
     * Sets the screen's layout; called by onCreate before the screen looks up its views.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The common part of the options menu. showSearch is kept for screens with a search item;
     * none has one.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        // Subclasses call this after inflating their own items; the result is the platform's
        // default for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up starts the first parent with CLEAR_TOP, which reuses an existing instance of it and
        // drops the screens above it, then finishes this screen. With no parents, the base class
        // handles the item.
        if (item.getItemId() == android.R.id.home) {
            final String[] parents = getParentClassNamesArray();
            if (parents.length > 0) {
                final Intent intent = new Intent().setComponent(new ComponentName(this, parents[0]));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called with the toolbar's background and icon colours once they are known; -1 when unknown.
     */
    protected void onToolbarSwatchReady(int color, int iconColor) {
    }

    /**
     * Called a moment after the screen shows, when ads may load without slowing it.
     */
    public void onDelayedAdLoad() {
    }

    public String[] getParentClassNamesArray() {
        // No parents means no Up button and no Up navigation; subclasses override this to enable
        // both.
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return true;
    }
}
