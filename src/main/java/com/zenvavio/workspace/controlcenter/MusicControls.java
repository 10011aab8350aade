/*
 * Turns one of four command words into a media key code, then sends a key-down and a key-up
 * through AudioManager, so the app handling media buttons gets a whole press. Any other string,
 * null included, returns before the AudioManager is fetched.
 */
package com.zenvavio.workspace.controlcenter;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

public final class MusicControls {

    /**
     * "previous", "next", "play" or "pause", sent to the playing app as a media key.
     */
    public static void sendCommand(Context context, String command) {
        int keyCode;
        if ("previous".equals(command)) {
            keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
        } else if ("next".equals(command)) {
            keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
        } else if ("play".equals(command)) {
            keyCode = KeyEvent.KEYCODE_MEDIA_PLAY;
        } else if ("pause".equals(command)) {
            keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
        } else {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
