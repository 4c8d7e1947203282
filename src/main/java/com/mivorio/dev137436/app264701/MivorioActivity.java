/*
 * Every screen extends this base. onCreate applies an optional passed-in theme, calls the
 * subclass's setContentView, then installs the toolbar as the action bar. The options menu lists
 * sections by class name, and onOptionsItemSelected turns those names back into activities or
 * store-link runners by reflection.
 */
package com.mivorio.dev137436.app264701;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the screen, sets up its toolbar, reports it to analytics and
 * builds the shared menu of the app's sections (R.array.activity_000_classes).
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Answers whether a screen has a parent to go up to. In the "material" navigation style the
     * sections are switched from the options menu, so a screen listed among its parent class
     * names (a section itself) has no parent; any other screen goes up to its section.
     */
    public static class NavigationHelper {
        public boolean isParentReachable(MivorioActivity activity, String navigationStyle) {
            // Any other style, null included, always allows going up.
            if (!"material".equals(navigationStyle)) {
                return true;
            }
            String thisClass = activity.getClass().getName();
            String classPrefix = activity.getPackageName() + ".";
            // getParentClassNamesArray is empty by default, so unless a screen overrides it, the
            // loop finds no match and the parent stays reachable.
            for (String className : activity.getParentClassNamesArray()) {
                // The prefix is the application's package name, so an entry matches only a class
                // whose full name is that prefix plus the entry.
                if (thisClass.equals(classPrefix + className)) {
                    return false;
                }
            }
            return true;
        }
    }

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A screen opened with ThemeResourceId (the RSS detail pages) takes the theme of the
        // screen that opened it.
        int themeResId = getIntent().getIntExtra("ThemeResourceId", 0);
        if (themeResId != 0) {
            // setTheme must run before super.onCreate and setContentView so the layout is inflated
            // with that theme; 0 means no theme was passed, and the screen keeps its own.
            setTheme(themeResId);
        }
        super.onCreate(savedInstanceState);
        // The subclass's layout must be in place before findViewById can find R.id.toolbar.
        setContentView();

        if (!AnalyticsTracker.isAnalyticsEnabled()) {
            com.flurry.android.a.a(getApplicationContext(), new AppLaunchListener());
        }

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar gets no action bar and no up arrow.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // This base's isParentReachable returns false, so a detail screen shows the up
                // arrow only if it overrides that method.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, including returns from other screens, not only when the screen is
        // created.
        AnalyticsTracker.trackPageView(getActivityTypeForAnalytics());
    }

    /**
     * Lays out the screen; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Class names, relative to the package, of the screens this one may have as parent.
     */
    public String[] getParentClassNamesArray() {
        return new String[] {};
    }

    protected final void setToolbarTitle(int titleResId) {
        setToolbarTitle(getString(titleResId));
    }

    protected final void setToolbarTitle(String title) {
        setTitle(title);
    }

    /**
     * Toolbar colours would come from a palette of the screen's image; no screen of this app has
     * one, so every toolbar keeps the colours of its theme.
     */
    protected boolean isAutomaticBackgroundColorEnabled(Context context) {
        return false;
    }

    protected boolean usingToolbarColorsFromTheme() {
        // Always true in this base, since isAutomaticBackgroundColorEnabled returns false; a
        // screen that overrides that method changes this.
        return !isAutomaticBackgroundColorEnabled(this);
    }

    /**
     * True when this base colours the status bar from the theme in onToolbarColorsFromTheme.
     */
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    /**
     * Reads the toolbar colour (colorPrimary) and status bar colour (colorPrimaryDark) of the
     * theme and hands them to onToolbarColorsReady.
     */
    protected void onToolbarColorsFromTheme() {
        TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary, R.attr.colorPrimaryDark});
        int backgroundColor = colors.getColor(0, 0);
        int statusBarColor = colors.getColor(1, 0);
        // A TypedArray must be recycled once it has been read; 0 was the fallback for an attribute
        // the theme lacks.
        colors.recycle();
        // Window.setStatusBarColor exists only from API 21, so older devices keep their status bar
        // colour. onToolbarColorsReady gets both colours either way.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(statusBarColor);
        }
        onToolbarColorsReady(backgroundColor, statusBarColor);
    }

    protected void onToolbarColorsReady(int backgroundColor, int statusBarColor) {
    }

    /**
     * A hook for a palette swatch's background and text colours; with no automatic background
     * colour (isAutomaticBackgroundColorEnabled) this base never calls it.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * With addSections, adds one item per section of R.array.activity_000_classes except this
     * screen itself; the item id is the section's index.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSections) {
        if (addSections) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisClass = getClass().getName();
            String classPrefix = getPackageName() + ".";
            // Building and selection read the same array, so an item id is the section's index and
            // stays valid while the array is unchanged.
            for (int i = 0; i < classNames.length; i++) {
                // The current screen is left out, so the ids can have gaps: with three sections
                // and this screen second, items 0 and 2 are added.
                if (!thisClass.equals(classPrefix + classNames[i])) {
                    menu.add(R.id.top_sections, i, Menu.NONE, ActivityNames.getTitle(this, i));
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A section item opens its activity, or runs the runIntent(Context) of a store-link section.
     * Up closes the screen, back to the one it was opened from.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == R.id.top_sections) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            try {
                Class<?> section = Class.forName(getPackageName() + "." + classNames[item.getItemId()]);
                if (android.app.Activity.class.isAssignableFrom(section)) {
                    Intent intent = new Intent(this, section);
                    // FLAG_ACTIVITY_CLEAR_TOP goes back to an existing copy of the section in the
                    // task, finishing the screens above it, instead of stacking another copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    // A section that is not an activity is created with its public no-argument
                    // constructor, and its public runIntent(Context) is invoked with this screen.
                    section.getMethod("runIntent", Context.class).invoke(section.newInstance(), this);
                }
            } catch (Exception e) {
                // Any reflection failure, such as a missing class, constructor or method, is only
                // printed, and the item still counts as handled.
                e.printStackTrace();
            }
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
