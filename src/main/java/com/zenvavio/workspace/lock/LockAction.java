package com.zenvavio.workspace.lock;

import android.content.Context;

/**
 * What the lock view and its launcher ask of whoever hosts the lock window.
 */
public interface LockAction {

    /**
     * Shows the lock over everything.
     */
    void show(Context context);

    /**
     * Removes the lock.
     */
    void onUnlock();

    /**
     * View.VISIBLE shows the lock, View.GONE hides it.
     */
    void setLockVisibility(int visibility);

    /**
     * Screen brightness for the lock window, 0..255.
     */
    void onBrightnessChanged(int brightness);
}
