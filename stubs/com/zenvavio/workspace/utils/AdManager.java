// Stand-in for the ad network, which is not available here. It shows no ads; each call is
// only logged.
package com.zenvavio.workspace.utils;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

public class AdManager {

    private static final String TAG = "AdManager";

    public void init(Activity activity, String key, String appId, boolean test) {
        Log.i(TAG, "init " + appId);
    }

    public void loadBanner(Activity activity, String unit, LinearLayout container) {
        Log.i(TAG, "loadBanner " + unit);
    }

    public void loadInterstitial() {
        Log.i(TAG, "loadInterstitial");
    }

    public void showInterstitial() {
        Log.i(TAG, "showInterstitial");
    }

    public void showHotApps() {
        Log.i(TAG, "showHotApps");
    }

    /**
     * 1 pause, 2 resume, 3 destroy.
     */
    public void onLifecycle(int state) {
        Log.i(TAG, "onLifecycle " + state);
    }
}
