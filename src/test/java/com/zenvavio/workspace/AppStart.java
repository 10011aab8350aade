package com.zenvavio.workspace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenvavio.workspace.keypad.screen.lock.R;
import com.zenvavio.workspace.service.ScreenLockService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts the app in its host as Android does (no test): the launcher activity, then the lock
 * service, then a screen-off that shows the lock.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user has allowed the app to draw over other apps.
        ShadowSettings.setCanDrawOverlays(true);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
        launch.setClassName(info.packageName, info.name);
        Activity main = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println("Settings screen (" + info.name + "):");
        printTitles(((PreferenceActivity) main).getPreferenceScreen());

        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<ScreenLockService> service = Robolectric.buildService(ScreenLockService.class, started);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScreenLockService.class), service.get().onBind(started));
        service.create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
        for (View view : windows.getViews()) {
            ViewPager pager = (ViewPager) view.findViewById(R.id.viewpager);
            if (pager != null) {
                System.out.println("Lock shown:");
                System.out.println("  unlock text: " + ((TextView) view.findViewById(R.id.unlock_view)).getText());
                System.out.println("  pages: " + pager.getAdapter().getCount() + ", showing page " + pager.getCurrentItem());
            }
        }
    }

    private static void printTitles(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            System.out.println("  " + preference.getTitle());
        }
    }
}
