package com.Jalbetro.bestsongs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lays the screen out through the setContentView() hook, then
 * sets up the action bar: shown or hidden, its title, and Up to the parent screen, the first class
 * of getParentClassNamesArray(), when isParentReachable().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's parent screen can be reached with Up: the activity names a
     * parent class and the app declares that activity. The design name ("material" for the player
     * screens) is the kind of Up affordance asked for; the action bar's arrow is the only one.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String design) {
            return activity.getParentIntent() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The toolbar is set up once the subclass has built its views, so its colour is handed on
     * then: the theme's primary colour as the swatch, -1 so the text colour comes from the theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            Intent up = getParentIntent();
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An intent for the first parent class named, or null when none is named or the app does not
     * declare it.
     */
    Intent getParentIntent() {
        String[] names = getParentClassNamesArray();
        if (names.length == 0) {
            return null;
        }
        ComponentName parent = ComponentName.createRelative(getPackageName(), names[0]);
        try {
            getPackageManager().getActivityInfo(parent, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return new Intent().setComponent(parent);
    }

    /**
     * Called by subclasses from onCreateOptionsMenu(Menu) once their items are in; show tells
     * whether the menu is displayed.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return show;
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * Lays out the screen; called first thing in onCreate.
     */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * The toolbar colour is known: swatchColor for the screen's panels (-1 = none), textColor for
     * what is drawn on them (-1 = take it from the toolbar theme).
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    /**
     * Subclasses load their ad here; the ad service is a stand-in (AdLoader).
     */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();
}
