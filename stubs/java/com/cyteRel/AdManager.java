package com.cyteRel;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad layout
 * empty.
 */
final class AdManager {

    static void show(Activity activity, LinearLayout adLayout) {
    }

    static void resume() {
    }
}
