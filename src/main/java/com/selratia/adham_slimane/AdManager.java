package com.selratia.adham_slimane;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads and shows no ad. The screens call it where the ad
 * service would fill their ad layout.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    static void reset() {
    }
}
