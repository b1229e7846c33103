/*
 * Gives the app's screens a common start-up. onCreate has the subclass inflate its layout. Only
 * when isToolbarEnabled is overridden to return true does it install the layout's toolbar as the
 * support action bar, with the up arrow shown only if isParentReachable. onPostCreate runs after
 * the subclass's own onCreate, looks the toolbar up again and reports its colours through
 * onToolbarSwatchReady. Helper answers theme-name checks for any activity.
 */
package com.cyteRel;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. The subclass inflates its layout in setContentView(); when the toolbar
 * is enabled, the layout's Toolbar becomes the action bar and its colours are handed to
 * onToolbarSwatchReady once the subclass has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Theme checks shared by the screens.
     */
    public static class Helper {

        /**
         * True when the name of the activity's theme contains the given word, ignoring case.
         */
        public boolean matchesTheme(Activity activity, String word) {
            // getActivityInfo throws NameNotFoundException for an unknown component, and the catch
            // below answers that with false.
            try {
                ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
                int themeId = info.getThemeResource();
                // A theme id of 0 has no resource entry name, so it is answered false before
                // getResourceEntryName is asked. For example, an entry name "AppTheme.Dark"
                // matches the word "DARK".
                return themeId != 0 && activity.getResources().getResourceEntryName(themeId)
                        .toLowerCase().contains(word.toLowerCase());
            }
            catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * Off by default, so onCreate and onPostCreate leave the toolbar alone unless a subclass
     * overrides this.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Called with the toolbar's background colour (-1 when it has none) and its text colour.
     */
    protected void onToolbarSwatchReady(int swatch, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be in place before findViewById can find the toolbar.
        setContentView();

        if (isToolbarEnabled()) {

            // A layout without an R.id.toolbar view yields null, which is skipped rather than
            // failing.
            Toolbar toolbar = findViewById(R.id.toolbar);

            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // getSupportActionBar is non-null here because setSupportActionBar was just
                // called.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * The swatch is handed on after the subclass's onCreate, so the views it colours exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Toolbar toolbar = isToolbarEnabled() ? findViewById(R.id.toolbar) : null;

        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background yields a number; a gradient or image background
            // reports -1. The text colour is resolved in the toolbar's own context, so a theme set
            // on the toolbar applies.
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1,
                    ThemeUtils.resolveColor(toolbar.getContext(), android.R.attr.textColorPrimary));
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes a subclass's menu; showAll is kept for subclasses that list every item.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAll) {
        // The inflater is not used here; the result is the superclass's answer for the menu alone.
        return super.onCreateOptionsMenu(menu);
    }
}
