/*
 * Gives every screen the same start. onCreate asks the subclass for its layout, then, if the
 * subclass enables a toolbar and the layout has one, makes it the action bar and shows Up when
 * isParentReachable says so. onPostCreate later reads the toolbar's plain colour background and
 * hands it, with a contrasting text colour from ThemeUtils, to onToolbarSwatchReady. A tap on Up
 * starts the first usable class from getParentClassNamesArray and finishes this screen; with no
 * such class the tap goes to the default handling.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the screen's layout, puts the layout's Toolbar in place as
 * the action bar and leads Up to the screen's parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Set only in onCreate, and only when the toolbar is enabled and found; while it is null,
     * onPostCreate skips the colour hand-off.
     */
    private Toolbar toolbar;

    /**
     * Finds the parent a screen's Up leads to.
     */
    public static class ParentHelper {

        // The style does not change whether a parent exists.
        public boolean isParentReachable(AndromoActivity activity, String style) {
            return getParentClass(activity) != null;
        }

        // The first listed class that exists and is not the screen itself, or null.
        static Class<?> getParentClass(AndromoActivity activity) {
            // Names are tried in array order, so the first one that loads wins: for {this screen's
            // own name, "a.B"} the own name is skipped and a.B is returned if it loads.
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (int i = 0; i < names.length; i++) {
                    // Skipping the screen's own name keeps Up from restarting the same screen.
                    if (names[i] != null && !names[i].equals(activity.getClass().getName())) {
                        try {
                            return Class.forName(names[i]);
                        } catch (ClassNotFoundException e) {
                            // A name of a screen this build lacks is skipped.
                        }
                    }
                }
            }
            // Null when the array is null or empty, or holds only nulls, the screen's own name and
            // classes that fail to load.
            return null;
        }
    }

    /**
     * Called from onCreate before the toolbar lookup, so the layout set here must hold
     * R.id.toolbar for the screen to get an action bar.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Receives the toolbar's background colour and a text colour readable on it.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // The lookup has to follow setContentView, since before it the screen has no views to
            // search.
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // getSupportActionBar is not null right after setSupportActionBar, which is why
                // this call comes second.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The colours are handed over only now, once the subclass's onCreate has built its views.
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background yields a colour; a gradient or image background skips
            // the callback.
            if (background instanceof ColorDrawable) {
                int color = ((ColorDrawable) background).getColor();
                onToolbarSwatchReady(color, ThemeUtils.getContrastColor(color));
            }
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    // The base adds no items of its own, so the flag changes nothing here.
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives its Up arrow.
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentHelper.getParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // With CLEAR_TOP, a parent already in the task has the screens above it closed
                // instead of a second copy being stacked on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Finishing keeps this screen from staying on the back stack under the parent.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
