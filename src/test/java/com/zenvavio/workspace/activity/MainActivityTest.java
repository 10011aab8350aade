/*
 * Robolectric tests of the settings screen. Each test opens MainActivity from the launch intent
 * and clicks preferences by title or key. It then checks what followed through the
 * started-activity and started-service queues, the stored preferences, the dialogs and the log
 * lines under the AdManager tag. open keeps the controller and activity in fields, so a later open
 * replaces them and the helpers act on the newest screen. The next, nextService and forResult
 * helpers each consume one queued intent per call, so assertions must follow the order in which
 * the screen started things.
 */
package com.zenvavio.workspace.activity;

import static com.zenvavio.workspace.utils.PrefUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.app.*;
import android.app.admin.*;
import android.content.*;
import android.graphics.*;
import android.net.*;
import android.preference.*;
import android.provider.*;
import android.view.*;
import android.widget.*;
import com.zenvavio.workspace.*;
import com.zenvavio.workspace.keypad.screen.lock.*;
import com.zenvavio.workspace.noti.*;
import com.zenvavio.workspace.service.*;
import com.zenvavio.workspace.utils.*;
import java.time.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.fakes.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends LockHarness {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private MainActivity open() {
        // Launched with the intent the launcher would use, so launch-intent handling runs as on a
        // device.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        return activity = controller.get();
    }

    private void click(int title) {
        ListView list = activity.getListView();
        // Matches the rendered list by preference title text; a title that is not found fails the
        // test, reporting that title.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (app.getString(title).equals(((Preference) list.getAdapter().getItem(i)).getTitle().toString())) {
                // Goes through the list view's item click, the same path a tap takes.
                list.performItemClick(list, i, i);
                return;
            }
        }
        fail(app.getString(title));
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private String nextClass() {
        return next().getComponent().getClassName();
    }

    private String nextService() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    private ShadowActivity.IntentForResult forResult() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void treeClick(String key) {
        // Calls the tree-click handler directly, for preferences found by key rather than by
        // title.
        activity.onPreferenceTreeClick(activity.getPreferenceScreen(), activity.findPreference(key));
    }

    private boolean checked(String key) {
        return ((TwoStatePreference) activity.findPreference(key)).isChecked();
    }

    private long logged(String call) {
        // Counts exact message matches only, so each matching call of the ad helper adds one.
        return ShadowLog.getLogsForTag("AdManager").stream().filter(i -> i.msg.equals(call)).count();
    }

    @Test
    public void simpleModeHidesPromosAndStartsLockService() {
        open();
        assertNull(activity.findPreference("key_use"));
        assertNull(activity.findPreference("key_status"));
        assertNull(activity.findViewById(R.id.quick_access));
        // Opening starts the lock service; with overlay drawing not granted, the first activity
        // started is the overlay permission screen.
        assertEquals(ScreenLockService.class.getName(), nextService());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next().getAction());
    }

    @Test
    public void complexModePromosShowAndOpenStoreOrAdsWhenOnline() {
        // Stored before open so the screen is built in complex mode.
        put(app, "key_complex", true);
        open();
        assertEquals("Hot Apps", activity.findPreference("key_use").getTitle());
        assertEquals("Phone X Lock Screen", activity.findPreference("key_status").getTitle());
        assertNotNull(activity.findPreference("key_status").getIcon());
        assertNotNull(activity.findViewById(R.id.quick_access));
        treeClick("key_status");
        // The status item opens the store page of another package, not this app's.
        assertTrue(next().getDataString().endsWith("details?id=com.example.phonex.lock"));
        treeClick("key_use");
        // Online by default, so this click logs the call once.
        assertEquals(1, logged("showHotApps"));
        // Clearing the active network makes isOnline false, so the second click adds no log line
        // and the count stays at 1.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        treeClick("key_use");
        assertEquals(1, logged("showHotApps"));
    }

    @Test
    public void licenceRefusedClosesScreenAfter500ms() {
        open();
        assertFalse(activity.isFinishing());
        // Runs 500 ms of delayed main-looper work; the screen is open before and finishing after.
        advance(500);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lockSwitchStopsAndStartsService() {
        open();
        // Drops the service start made by open, so the next started service is the one the switch
        // causes.
        shadowOf(app).clearStartedServices();
        click(R.string.active_screen_lock);
        // Turning the switch off writes false; the true default would expose a missing write.
        assertFalse(get(app, "key_active_locker", true));
        assertEquals(ScreenLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        click(R.string.active_screen_lock);
        assertEquals(ScreenLockService.class.getName(), nextService());
    }

    @Test
    public void pinSwitchOpensPinScreenOrClearsPin() {
        open();
        click(R.string.active_psw_title);
        assertEquals(PswActivity.class.getName(), nextClass());
        put(app, "key_psw", "1234");
        // Pause and resume make the screen read the stored PIN back into the switch.
        controller.pause().resume();
        assertTrue(checked("enable_psw"));
        // With a PIN set, clicking the switch clears the stored PIN.
        click(R.string.active_psw_title);
        assertFalse(AppUtils.hasPassword(app));
        controller.pause().resume();
        assertFalse(checked("enable_psw"));
    }

    @Test
    public void closingWithLockerOffClearsPin() {
        open();
        put(app, "key_psw", "1234");
        put(app, "key_active_locker", false);
        // Runs the full teardown; with the locker off, the stored PIN must be gone afterwards.
        controller.pause().stop().destroy();
        assertFalse(AppUtils.hasPassword(app));
    }

    @Test
    public void notificationSwitchOpensAccessSettingsAndShowsService() {
        open();
        assertFalse(checked("key_active_notify"));
        click(R.string.active_noti_title);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", next().getAction());
        // Connecting the listener service marks it active; resume then refreshes the switch.
        Robolectric.buildService(NotificationService.class).create().get().onListenerConnected();
        controller.pause().resume();
        assertTrue(checked("key_active_notify"));
    }

    @Test
    public void plainItemsOpenTheirScreens() {
        open();
        // Cleared so the preview item's service start is the next one seen.
        shadowOf(app).clearStartedServices();
        click(R.string.preview);
        // Preview starts the service with the boolean preview_cmd extra set.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("preview_cmd", false));
        click(R.string.turn_off_screen_title);
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, next().getAction());
        click(R.string.change_psw_title);
        assertEquals(PswActivity.class.getName(), nextClass());
        click(R.string.share_title);
        // The share item starts a chooser; the actual send intent sits inside its EXTRA_INTENT.
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + app.getPackageName()));
        click(R.string.rate_us);
        // Rating also records key_go_rate before opening this app's store page.
        assertTrue(get(app, "key_go_rate", false));
        assertTrue(next().getDataString().endsWith("details?id=" + app.getPackageName()));
        click(R.string.more_app);
        assertTrue(next().getDataString().contains("search?q=pub:"));
    }

    @Test
    public void wallpaperPickIsStoredAndLoaded() {
        open();
        click(R.string.change_wallpaper);
        Intent intent = next();
        assertEquals(Wallpaper.class.getName(), intent.getComponent().getClassName());
        // A gallery path is stored first so the pick must clear it. Reading back with the default
        // x proves an empty string was written rather than the key left absent.
        put(app, "key_set_gallery", "/some/file.jpg");
        Wallpaper wallpaper = Robolectric.buildActivity(Wallpaper.class, intent).setup().get();
        // The bundled-wallpaper list is the first child of the content view, with one child per
        // entry of RESOURCES.
        ViewGroup list = (ViewGroup) ((ViewGroup) shadowOf(wallpaper).getContentView()).getChildAt(0);
        assertEquals(Wallpaper.RESOURCES.length, list.getChildCount());
        list.getChildAt(1).performClick();
        assertEquals("", get(app, "key_set_gallery", "x"));
        assertTrue(wallpaper.isFinishing());
        // With the gallery path empty, loadWallpaper decodes the bundled wallpaper at index 1,
        // which is 600 pixels wide here.
        assertEquals(600, AppUtils.loadWallpaper(app).getWidth());
    }

    @Test
    public void galleryPickIsCroppedAndStored() {
        // Overlay drawing is granted, so open starts no permission screen ahead of the pick.
        ShadowSettings.setCanDrawOverlays(true);
        open();
        click(R.string.gallery_wallpaper);
        ShadowActivity.IntentForResult pick = forResult();
        assertEquals(6, pick.requestCode);
        Uri image = Uri.parse("content://picker/images/7");
        // One-row stub cursor whose only column yields the file path reported for the picked
        // image.
        shadowOf(app.getContentResolver()).setCursor(image, new BaseCursor() {
            @Override public int getCount() { return 1; }
            @Override public void registerContentObserver(android.database.ContentObserver o) { }
            @Override public int getColumnIndexOrThrow(String column) { return 0; }
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return "/sdcard/picked.jpg"; }
            @Override public void close() { }
        });
        // A cancelled pick must start nothing.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, new Intent().setData(image));
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        ShadowActivity.IntentForResult crop = forResult();
        // Request code 7 marks the crop step after pick code 6; its data is the path from the
        // cursor, and its output width is the screen width.
        assertEquals(7, crop.requestCode);
        assertEquals("/sdcard/picked.jpg", crop.intent.getData().getPath());
        assertEquals(AppUtils.getScreenWidth(app), crop.intent.getIntExtra("outputX", 0));
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop writes into the app's external files folder, which getFilePath chooses when
        // that folder exists.
        assertTrue(out.getPath().startsWith(app.getExternalFilesDir(null).getPath()));
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // Once the crop reports OK, its output path becomes the gallery wallpaper.
        assertEquals(out.getPath(), get(app, "key_set_gallery", ""));
    }

    @Test
    public void olderPickerCodesStartCropToo() {
        open();
        // Result codes 4 and 5 also start the crop: a file Uri yields its path, and this content
        // Uri reaches the crop unchanged.
        shadowOf(activity).callOnActivityResult(4, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.jpg")));
        assertEquals("/sdcard/a.jpg", forResult().intent.getData().getPath());
        Uri content = Uri.parse("content://media/external/images/media/8");
        shadowOf(activity).callOnActivityResult(5, Activity.RESULT_OK, new Intent().setData(content));
        assertEquals(content, forResult().intent.getData());
    }

    @Test
    public void colorChooserChecksStoredColourAndStoresPick() {
        open();
        click(R.string.color_chooser);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 is checked while no colour is stored.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(3);
        // Item 3 stands for Color.RED, and the reopened dialog checks it again, so the stored
        // colour maps back to its position.
        assertEquals(Color.RED, get(app, "key_text_color", Color.WHITE));
        click(R.string.color_chooser);
        assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
    }

    @Test
    public void backInSimpleModeShowsInterstitialAndLeaves() {
        open().onBackPressed();
        // In simple mode, back logs exactly one interstitial and closes the screen.
        assertEquals(1, logged("showInterstitial"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backInComplexModeAsksForRatingThenPacesInterstitials() {
        put(app, "key_complex", true);
        open().onBackPressed();
        // In complex mode, the first back shows a rating dialog and keeps the screen open.
        assertFalse(activity.isFinishing());
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idled so that the positive button's handler and anything it posts have run.
        idle();
        assertTrue(get(app, "key_go_rate", false));
        assertTrue(next().getDataString().endsWith("details?id=" + app.getPackageName()));
        assertTrue(activity.isFinishing());
        // Six minutes of clock time pass before the screen is opened twice more, with back pressed
        // each time.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        open().onBackPressed();
        open().onBackPressed();
        // Across everything in this test, one interstitial is logged in total.
        assertEquals(1, logged("showInterstitial"));
        assertTrue(activity.isFinishing());
    }
}
