/*
 * Static wrappers that read and write the device state behind the toggles. Wi-Fi goes through
 * WifiManager, Bluetooth through the default adapter, auto-rotate and brightness through
 * Settings.System, and the ringer through AudioManager. Each call asks the system again, and
 * nothing is cached.
 */
package com.zenvavio.workspace.controlcenter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

/**
 * The system settings behind the control centre's toggles.
 */
public final class ControlCenterSettings {

    public static boolean isWifiEnabled(Context context) {
        return getWifiManager(context).isWifiEnabled();
    }

    public static void setWifiEnabled(Context context, boolean enabled) {
        getWifiManager(context).setWifiEnabled(enabled);
    }

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, and that case is reported as
     * off.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static void setBluetoothEnabled(boolean enabled) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        if (enabled) {
            // enable and disable work asynchronously, so isBluetoothEnabled can still report the
            // old state right after this call.
            adapter.enable();
        } else {
            adapter.disable();
        }
    }

    public static boolean isAutoRotateEnabled(Context context) {
        // A missing setting reads as 0, and only exactly 1 counts as on.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static void setAutoRotate(Context context, boolean enabled) {
        // Writing Settings.System needs the write-settings permission; without it putInt throws
        // SecurityException.
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
    }

    public static int getRingerMode(Context context) {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
    }

    /**
     * The screen brightness setting, 0..255.
     */
    public static int getBrightness(Context context) {
        // Falls back to 255, full brightness, when the setting is absent.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    private static WifiManager getWifiManager(Context context) {
        // Taken from the application context so that the manager does not hold on to an Activity.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
