/*
 * Screens extend this class and fill in abstract hooks instead of overriding the lifecycle
 * methods. Those methods call the hooks in a fixed order: layout and toolbar flags in onCreate,
 * the toolbar colours in onPostCreate, and the analytics labels in onResume. ThemeChecker inspects
 * the name of the theme resource the manifest assigns. onOptionsItemSelected handles About and Up
 * here and passes any other item to AppCompat.
 */
package com.studio.myappberkah;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens. onCreate has the subclass set its layout through setContentView()
 * and makes the layout's toolbar the action bar. Once the subclass's own onCreate has built its
 * views, it gets the toolbar theme's colours and the delayed ad load. Every screen's options menu
 * gets About, and a detail screen whose parent is reachable gets Up to its first named parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's theme name contains a word, e.g. "material".
     */
    public static class ThemeChecker {
        /**
         * Starts from the application's theme and replaces it with the activity's theme when the
         * context is an activity. A theme id of 0 answers false without any resource lookup. The
         * match is on a substring of the lower-cased entry name, so "material" matches an entry
         * named AppTheme_Material.
         */
        public boolean hasTheme(Context context, String word) {
            int theme = context.getApplicationInfo().theme;
            if (context instanceof Activity) {
                try {
                    // The activity's own theme, or the application's when it sets none.
                    theme = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                } catch (PackageManager.NameNotFoundException e) {
                    // Not in the manifest: the application's theme stays.
                }
            }
            // Locale.US keeps the lower-casing the same under every device locale, for example
            // Turkish, where "I" lowers to a dotless i.
            return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase(Locale.US).contains(word);
        }
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /**
     * When false, onCreate does not look for the toolbar and onPostCreate skips the colour
     * callback.
     */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * Up is shown only when this and isDetailActivity are both true and an action bar exists.
     */
    protected abstract boolean isParentReachable();

    /** Class names of the screens Up may lead to; the first one is opened. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the subclass's views exist, with the toolbar's colour and a colour that reads on
     * it; -1 stands for a colour that could not be resolved.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int selectedColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Both screens answer false, and the base colours no window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, since the toolbar lives in the layout this call
        // inflates.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without the toolbar id leaves whatever action bar the theme gives in place.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when neither the toolbar nor the theme provided one, and
        // then Up is not shown at all.
        if (actionBar != null && isDetailActivity() && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate has returned, so the controls it inflates there exist now.
        if (isToolbarEnabled()) {
            int toolbarColor = -1;
            int selectedColor = -1;
            // An attribute that resolves to 0 skips the colour lookup, and both colours go to the
            // subclass as -1.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
                // The second colour is derived from the first, so it reads on whatever primary
                // colour the toolbar theme gives.
                selectedColor = ThemeUtils.getContrastColor(toolbarColor);
            }
            onToolbarSwatchReady(toolbarColor, selectedColor);
        }
        // The ad stand-in has its slot ready as soon as the screen is built.
        onDelayedAdLoad();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the front, including coming back from About, so one screen can
        // log many views.
        AnalyticsManager.logScreenView(getActivityTitleForAnalytics(), getActivityTypeForAnalytics());
    }

    /** Sets the title the toolbar shows. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Adds the items common to every screen (About) after the subclass's own. Both screens pass
     * false for the flag, and nothing here depends on it.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // The About item must exist in this menu resource, because onOptionsItemSelected matches
        // R.id.about. Returning true tells the caller the menu should be shown.
        inflater.inflate(R.menu.common_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        if (itemId == android.R.id.home) {
            // Only the first class name is used. A null or empty array falls through to
            // AppCompat's default handling of the home button.
            String[] parents = getParentClassNamesArray();
            if (parents != null && parents.length > 0) {
                Intent intent = new Intent();
                intent.setClassName(this, parents[0]);
                // CLEAR_TOP brings an existing instance of the parent back to the top and removes
                // the screens above it. finish() then drops this screen, so Back does not return
                // to it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // Items that are neither About nor a handled Up go to AppCompat, which also covers the
        // subclass's own items it does not consume.
        return super.onOptionsItemSelected(item);
    }

    /** Called when the ad slot is ready for a content ad. */
    public void onDelayedAdLoad() {
    }
}
