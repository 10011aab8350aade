/*
 * Builds and starts the intents that take the user out of the app: the overlay permission screen,
 * the share chooser, and store pages for this app or its publisher. Store links go through open,
 * which prefers a market: Uri and falls back to the web page when no installed app can handle it.
 */
package com.zenvavio.workspace.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.zenvavio.workspace.keypad.screen.lock.R;

public final class IntentUtils {

    /**
     * Web prefix to which a package name is appended; used both for the share text and for the
     * store fallback.
     */
    private static final String STORE_WEB = "https://play.google.com/store/apps/details?id=";

    /**
     * The lock draws over other apps: when that is not allowed yet, the user is sent to the
     * system's permission screen.
     */
    public static void onLaunch(Activity activity) {
        // Settings.canDrawOverlays exists from API 23; on older versions the overlay permission is
        // granted at install, so nothing is started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (ActivityNotFoundException e) {
                // A device without that settings screen only prints the error, so the launch
                // carries on.
                e.printStackTrace();
            }
        }
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, STORE_WEB + activity.getPackageName());
        // Wrapped in a chooser, so the user picks the target app each time.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_title)));
    }

    public static void rateApp(Activity activity) {
        openStore(activity, activity.getPackageName());
    }

    /**
     * The store app's page of pkg, or its web page when no store app is there.
     */
    public static void openStore(Context context, String pkg) {
        open(context, "market://details?id=" + pkg, STORE_WEB + pkg);
    }

    /**
     * The store's search for this publisher's apps.
     */
    public static void moreApps(Context context) {
        // Fixed publisher name, inserted into both the market and the web search queries.
        String publisher = "Zenvavio Workspace";
        open(context, "market://search?q=pub:" + publisher,
                "https://play.google.com/store/search?q=pub:" + publisher);
    }

    private static void open(Context context, String storeUri, String webUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri));
        // NEW_TASK lets a context that is not an Activity start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When nothing handles the market: Uri, only the data is swapped for the web address; the
        // action and flag stay.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse(webUri));
        }
        context.startActivity(intent);
    }
}
