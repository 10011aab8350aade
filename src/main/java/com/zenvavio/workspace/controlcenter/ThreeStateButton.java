/*
 * Caches the ringer mode in state. A click picks the next mode, writes it to AudioManager, and
 * only then caches it and notifies the listener. setState only updates the cache and the listener
 * without touching the system ringer, so it is the way to sync the button to the real mode. Until
 * that happens the button assumes normal.
 */
package com.zenvavio.workspace.controlcenter;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Shows the ringer mode; a click moves to the next one: ring, vibrate, mute, ring.
 */
public class ThreeStateButton extends ImageButton {

    public interface ThreeStateListener {
        void onModeChanged(int mode);
    }

    private int state = AudioManager.RINGER_MODE_NORMAL;
    private ThreeStateListener stateListener;

    public ThreeStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStateListener(ThreeStateListener listener) {
        stateListener = listener;
    }

    public void setState(int ringerMode) {
        state = ringerMode;
        if (stateListener != null) {
            stateListener.onModeChanged(ringerMode);
        }
    }

    @Override
    public boolean performClick() {
        int next;
        switch (state) {
            case AudioManager.RINGER_MODE_NORMAL:
                next = AudioManager.RINGER_MODE_VIBRATE;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                next = AudioManager.RINGER_MODE_SILENT;
                break;
            // Every mode other than normal and vibrate, silent included, cycles back to normal.
            default:
                next = AudioManager.RINGER_MODE_NORMAL;
                break;
        }
        ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(next);
        setState(next);
        // The state has already changed when super.performClick runs, so click listeners see the
        // new mode.
        return super.performClick();
    }
}
