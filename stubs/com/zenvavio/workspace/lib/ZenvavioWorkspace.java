// Stand-in for the maker's native licence library, which is not available here. The licence
// check stays in force: reflectNativeDip0 always refuses.
package com.zenvavio.workspace.lib;

import android.content.Context;

public final class ZenvavioWorkspace {

    /**
     * The licence check. Always refuses (0), so callers take their unlicensed path.
     */
    public int reflectNativeDip0(Context context) {
        return 0;
    }

    /**
     * Extra window flags for the lock's overlays: none.
     */
    public int reflectNativeDip3(Context context) {
        return 0;
    }

    /**
     * The ad key handed to AdManager.init; the stand-in ad network takes any.
     */
    public static String getAd() {
        return "";
    }
}
