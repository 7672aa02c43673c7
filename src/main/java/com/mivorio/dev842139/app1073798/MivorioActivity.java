package com.mivorio.dev842139.app1073798;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's layout through setContentView() before
 * the subclass looks up its views; the action bar comes from the window (the app theme supplies
 * it) and shows Up only when a parent screen of this app is reachable.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether one of a screen's parent classes (getParentClassNamesArray) is an activity of
     * this app, as its package declares them.
     */
    public static class ParentChecker {

        /**
         * The style name the screens pass does not change the answer. A parent name matches an
         * activity by its full class name or by the part after the last dot.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            PackageInfo info;
            try {
                info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            if (info.activities != null) {
                for (ActivityInfo activityInfo : info.activities) {
                    for (String parent : parents) {
                        if (activityInfo.name.equals(parent) || activityInfo.name.endsWith("." + parent)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The subclass's onCreate has built its views by now, so the toolbar colours are handed over
     * here: the theme's colorPrimaryDark and colorPrimary, -1 for one the theme does not set.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedArray colors = obtainStyledAttributes(new int[]{R.attr.colorPrimaryDark, R.attr.colorPrimary});
        int colorPrimaryDark = colors.getColor(0, -1);
        int colorPrimary = colors.getColor(1, -1);
        colors.recycle();
        onToolbarSwatchReady(colorPrimaryDark, colorPrimary);
    }

    /**
     * Sets the screen's layout; called by onCreate before the subclass looks up its views.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * Whether the Up arrow shows in the action bar.
     */
    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Called with the toolbar's colours once they are known; -1 stands for a colour that is not
     * set.
     */
    protected void onToolbarSwatchReady(int colorPrimaryDark, int colorPrimary) {
    }

    /**
     * Screens reload their banner here; the base has nothing to load.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The activity title, which the action bar of the window shows.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu). The base adds no items of its own, whatever
     * withBaseItems says; true lets the menu show.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
