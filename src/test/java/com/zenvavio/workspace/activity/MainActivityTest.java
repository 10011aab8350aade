package com.zenvavio.workspace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.support.v7.internal.view.menu.d;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenvavio.workspace.LockHarness;
import com.zenvavio.workspace.keypad.screen.lock.R;
import com.zenvavio.workspace.noti.NotificationService;
import com.zenvavio.workspace.service.ScreenLockService;
import com.zenvavio.workspace.utils.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        LockHarness.reset();
    }

    private MainActivity open() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        return controller.get();
    }

    private void click(MainActivity activity, int title) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (activity.getString(title).equals(((Preference) adapter.getItem(i)).getTitle().toString())) {
                list.performItemClick(list, i, i);
                return;
            }
        }
        fail("no item " + activity.getString(title));
    }

    private Intent nextActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private int interstitials() {
        int shown = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdManager")) {
            if (item.msg.equals("showInterstitial")) shown++;
        }
        return shown;
    }

    @Test
    public void simpleModeHidesPromosAndStartsLockService() {
        MainActivity activity = open();
        assertNull(activity.findPreference("key_use"));
        assertNull(activity.findPreference("key_status"));
        assertNull(activity.findViewById(R.id.quick_access));
        assertNotNull(activity.getCompatActionBar());
        assertEquals(ScreenLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity(activity).getAction());
    }

    @Test
    public void complexModeShowsPromosWithIconAndBanner() {
        d.b(app, "key_complex", true);
        MainActivity activity = open();
        assertEquals("Hot Apps", activity.findPreference("key_use").getTitle());
        assertEquals("Phone X Lock Screen", activity.findPreference("key_status").getTitle());
        assertNotNull(activity.findPreference("key_status").getIcon());
        assertNotNull(activity.findViewById(R.id.quick_access));
    }

    @Test
    public void licenceRefusedClosesScreenAfter500ms() {
        MainActivity activity = open();
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lockSwitchStopsAndStartsService() {
        MainActivity activity = open();
        shadowOf(app).clearStartedServices();
        click(activity, R.string.active_screen_lock);
        assertFalse(d.a(app, "key_active_locker", true));
        assertEquals(ScreenLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        click(activity, R.string.active_screen_lock);
        assertEquals(ScreenLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pinSwitchOpensPinScreenOrClearsPin() {
        MainActivity activity = open();
        click(activity, R.string.active_psw_title);
        assertEquals(PswActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
        d.b(app, "key_psw", "1234");
        controller.pause().resume();
        assertTrue(((TwoStatePreference) activity.findPreference("enable_psw")).isChecked());
        click(activity, R.string.active_psw_title);
        assertFalse(AppUtils.hasPassword(app));
        controller.pause().resume();
        assertFalse(((TwoStatePreference) activity.findPreference("enable_psw")).isChecked());
    }

    @Test
    public void closingWithLockerOffClearsPin() {
        open();
        d.b(app, "key_psw", "1234");
        controller.pause().stop().destroy();
        assertTrue(AppUtils.hasPassword(app));
        open();
        d.b(app, "key_active_locker", false);
        controller.pause().stop().destroy();
        assertFalse(AppUtils.hasPassword(app));
    }

    @Test
    public void notificationSwitchOpensAccessSettingsAndShowsService() {
        MainActivity activity = open();
        assertFalse(((TwoStatePreference) activity.findPreference("key_active_notify")).isChecked());
        click(activity, R.string.active_noti_title);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextActivity(activity).getAction());
        Robolectric.buildService(NotificationService.class).create().get().onListenerConnected();
        controller.pause().resume();
        assertTrue(((TwoStatePreference) activity.findPreference("key_active_notify")).isChecked());
    }

    @Test
    public void previewTurnOffAndChangePinItems() {
        MainActivity activity = open();
        shadowOf(app).clearStartedServices();
        click(activity, R.string.preview);
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("preview_cmd", false));
        click(activity, R.string.turn_off_screen_title);
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, nextActivity(activity).getAction());
        click(activity, R.string.change_psw_title);
        assertEquals(PswActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
    }

    @Test
    public void shareRateAndMoreApps() {
        MainActivity activity = open();
        click(activity, R.string.share_title);
        Intent send = nextActivity(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + app.getPackageName()));
        click(activity, R.string.rate_us);
        assertTrue(d.a(app, "key_go_rate", false));
        assertTrue(nextActivity(activity).getDataString().endsWith("details?id=" + app.getPackageName()));
        click(activity, R.string.more_app);
        assertTrue(nextActivity(activity).getDataString().contains("search?q=pub:"));
    }

    @Test
    public void promosOpenStorePageAndAskAdsOnlyOnline() {
        d.b(app, "key_complex", true);
        MainActivity activity = open();
        activity.onPreferenceTreeClick(activity.getPreferenceScreen(), activity.findPreference("key_status"));
        assertTrue(nextActivity(activity).getDataString().endsWith("details?id=com.example.phonex.lock"));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.onPreferenceTreeClick(activity.getPreferenceScreen(), activity.findPreference("key_use"));
        assertTrue(ShadowLog.getLogsForTag("AdManager").stream().noneMatch(i -> i.msg.equals("showHotApps")));
    }

    @Test
    public void wallpaperPickIsStoredAndLoaded() {
        MainActivity activity = open();
        click(activity, R.string.change_wallpaper);
        Intent intent = nextActivity(activity);
        assertEquals(Wallpaper.class.getName(), intent.getComponent().getClassName());
        d.b(app, "key_set_gallery", "/some/file.jpg");
        Wallpaper wallpaper = Robolectric.buildActivity(Wallpaper.class, intent).setup().get();
        android.view.ViewGroup list = (android.view.ViewGroup) ((android.view.ViewGroup) shadowOf(wallpaper).getContentView()).getChildAt(0);
        assertEquals(Wallpaper.RESOURCES.length, list.getChildCount());
        list.getChildAt(1).performClick();
        assertEquals(1, d.a(app, "key_wallpaper", -1));
        assertEquals("", d.a(app, "key_set_gallery", "x"));
        assertTrue(wallpaper.isFinishing());
        assertEquals(600, AppUtils.loadWallpaper(app).getWidth());
    }

    @Test
    public void galleryPickIsCroppedAndStored() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = open();
        click(activity, R.string.gallery_wallpaper);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6, pick.requestCode);
        final String picked = "/sdcard/picked.jpg";
        Uri image = Uri.parse("content://picker/images/7");
        shadowOf(app.getContentResolver()).setCursor(image, new BaseCursor() {
            @Override public int getCount() { return 1; }
            @Override public void registerContentObserver(android.database.ContentObserver o) { }
            @Override public int getColumnIndexOrThrow(String column) { return 0; }
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return picked; }
            @Override public void close() { }
        });
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, new Intent().setData(image));
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, crop.requestCode);
        assertEquals(Uri.fromFile(new File(picked)), crop.intent.getData());
        assertEquals(AppUtils.getScreenWidth(app), crop.intent.getIntExtra("outputX", 0));
        Uri out = crop.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        assertEquals(out.getPath(), d.a(app, "key_set_gallery", ""));
        assertTrue(out.getPath().startsWith(app.getExternalFilesDir(null).getPath()));
    }

    @Test
    public void olderPickerCodesStartCropToo() {
        MainActivity activity = open();
        shadowOf(activity).callOnActivityResult(4, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.jpg")));
        assertEquals("/sdcard/a.jpg", shadowOf(activity).getNextStartedActivityForResult().intent.getData().getPath());
        Uri content = Uri.parse("content://media/external/images/media/8");
        shadowOf(activity).callOnActivityResult(5, Activity.RESULT_OK, new Intent().setData(content));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, crop.requestCode);
        assertEquals(content, crop.intent.getData());
    }

    @Test
    public void colorChooserChecksStoredColourAndStoresPick() {
        MainActivity activity = open();
        click(activity, R.string.color_chooser);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(3);
        assertEquals(Color.RED, d.a(app, "key_text_color", Color.WHITE));
        click(activity, R.string.color_chooser);
        assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
    }

    @Test
    public void backInSimpleModeShowsInterstitialAndLeaves() {
        MainActivity activity = open();
        activity.onBackPressed();
        assertEquals(1, interstitials());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backInComplexModeAsksForRatingThenPacesInterstitials() {
        d.b(app, "key_complex", true);
        MainActivity activity = open();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(d.a(app, "key_go_rate", false));
        assertTrue(nextActivity(activity).getDataString().endsWith("details?id=" + app.getPackageName()));
        assertTrue(activity.isFinishing());
        assertEquals(0, interstitials());

        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        open().onBackPressed();
        assertEquals(1, interstitials());
        assertTrue(d.a(app, "key_up_time", 0L) > 0);
        MainActivity again = open();
        again.onBackPressed();
        assertEquals(1, interstitials());
        assertTrue(again.isFinishing());
    }
}
