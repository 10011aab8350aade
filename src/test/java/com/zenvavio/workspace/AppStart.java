/*
 * Runs under Robolectric and prints what the app shows instead of asserting. It prints the
 * settings titles from the launcher activity, then the unlock text and page state of the lock
 * window. The service is started before the screen-off broadcast, and the lock window is read only
 * after that broadcast has been idled through.
 */
package com.zenvavio.workspace;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.preference.*;
import android.support.v4.view.*;
import android.view.*;
import android.widget.*;
import com.zenvavio.workspace.keypad.screen.lock.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

/**
 * Starts the app in its host as Android does (no test): the launcher activity, then the lock
 * service, then a screen-off that shows the lock.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends LockHarness {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The launcher activity is found the way a home screen would find it, by MAIN and LAUNCHER
        // within this package, rather than by naming a class.
        ActivityInfo info = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
        launch.setClassName(info.packageName, info.name);
        // setup runs create, start, post-create, resume and visible, as a real launch would.
        Activity main = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println("Settings screen (" + info.name + "):");
        // Assumes the launcher activity is a PreferenceActivity.
        PreferenceScreen screen = ((PreferenceActivity) main).getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            System.out.println("  " + screen.getPreference(i).getTitle());
        }

        // Flags 0 and start id 1, as for the first start of the service.
        startService().startCommand(0, 1);
        broadcast(Intent.ACTION_SCREEN_OFF);

        View lock = shownLock();
        ViewPager pager = (ViewPager) lock.findViewById(R.id.viewpager);
        System.out.println("Lock shown:");
        System.out.println("  unlock text: " + ((TextView) lock.findViewById(R.id.unlock_view)).getText());
        System.out.println("  pages: " + pager.getAdapter().getCount() + ", showing page " + pager.getCurrentItem());
    }
}
