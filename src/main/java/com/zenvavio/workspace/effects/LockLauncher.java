package com.zenvavio.workspace.effects;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.zenvavio.workspace.lock.LockAction;
import com.zenvavio.workspace.utils.PrefUtils;

public final class LockLauncher {

    /**
     * Does nothing while a call is ringing or active, so the lock never covers the call screen.
     * isTrigger forces the launch even when PrefUtils.get gives false for "key_active_locker".
     */
    public final void startLock(TelephonyManager telephonyManager, boolean isTrigger, Context context, LockAction action, boolean checkOverLay) {
        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            return;
        }
        if (PrefUtils.get(context, "key_active_locker", true) || isTrigger) {
            launchLock(context, action, checkOverLay);
        }
    }

    /**
     * A SecurityException from show is caught only when checkOverLay is set; otherwise it reaches
     * the caller.
     */
    public static void launchLock(Context context, LockAction action, boolean checkOverLay) {
        if (checkOverLay) {
            try {
                action.show(context);
            } catch (SecurityException e) {
                // Overlay permission missing: send the user to the system settings screen
                e.printStackTrace();

                Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName()));
                // NEW_TASK is required because context may not be an Activity.
                permissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(permissionIntent);
            }
        } else {
            action.show(context);
        }
    }
}
