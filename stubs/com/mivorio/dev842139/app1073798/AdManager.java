package com.mivorio.dev842139.app1073798;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is reached. The banner slot is left empty and hidden.
 */
public class AdManager {

    public static void attachBanner(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
