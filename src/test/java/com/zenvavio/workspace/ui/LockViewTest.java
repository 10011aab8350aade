/*
 * Robolectric tests for LockView, a two-page pager whose page 0 holds the PIN pad when a PIN is
 * set, with the main page at index 1. Each test sets preferences, then shows or relocks the view
 * through LockHarness. It drives the view by pager moves, clicks and PIN entry, and checks whether
 * the lock is still shown and which intent was started. Further tests cover the unlock text, the
 * order of wallpaper sources, the blur helper and its fade with the control panel, page dimming
 * under key_system_lock, the visibility options and the saved screen size.
 */
package com.zenvavio.workspace.ui;

import static com.zenvavio.workspace.utils.PrefUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.os.*;
import android.provider.*;
import android.support.v4.view.*;
import android.view.*;
import android.widget.*;
import com.zenvavio.workspace.*;
import com.zenvavio.workspace.activity.*;
import com.zenvavio.workspace.keypad.screen.lock.*;
import com.zenvavio.workspace.utils.*;
import java.io.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class LockViewTest extends LockHarness {

    private LockView lock;

    private ViewPager pager() {
        return (ViewPager) lock.findViewById(R.id.viewpager);
    }

    private void click(int id) {
        lock.findViewById(id).performClick();
    }

    /**
     * Consumes the next started intent; throws if none was started.
     */
    private String started() {
        return shadowOf(app).getNextStartedActivity().getAction();
    }

    @Test
    public void withoutPinSwipingToFirstPageUnlocks() {
        lock = showLock();
        // Without key_psw there is no pad, so reaching page 0 unlocks at once.
        assertEquals(2, pager().getAdapter().getCount());
        assertNull(lock.findViewById(R.id.psw_view));
        pager().setCurrentItem(0);
        assertNull(shownLock());
    }

    @Test
    public void withPinTheRightDigitsUnlock() {
        put(app, "key_psw", "1234");
        lock = showLock();
        View pad = lock.findViewById(R.id.psw_view);
        pager().setCurrentItem(0);
        // A wrong PIN shows psw_error, and the dots clear 100 ms later. The partial 12 is also
        // cleared when page 1 is shown, so the later 1234 starts from empty.
        enter(pad, "4321");
        assertEquals(app.getString(R.string.psw_error), ((TextView) pad.findViewById(R.id.psw_title)).getText().toString());
        advance(100);
        assertEquals(0, filledDots(pad));
        enter(pad, "12");
        pager().setCurrentItem(1);
        assertEquals(0, filledDots(pad));
        pager().setCurrentItem(0);
        enter(pad, "1234");
        assertNull(shownLock());
    }

    @Test
    public void shortcutsWaitForPinThenRun() {
        put(app, "key_psw", "1234");
        lock = showLock();
        // With a PIN, a shortcut only moves the pager to the PIN page. Its intent runs after the
        // right PIN, and then the lock goes. In the third case, leaving the PIN page drops the
        // pending shortcut, so the PIN just unlocks.
        click(R.id.camera);
        assertEquals(0, pager().getCurrentItem());
        assertNull(shadowOf(app).peekNextStartedActivity());
        enter(lock, "1234");
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, started());
        assertNull(shownLock());
        lock = relock();
        click(R.id.imv_timmer);
        assertEquals(0, pager().getCurrentItem());
        enter(lock, "1234");
        assertEquals(AlarmClock.ACTION_SET_ALARM, started());
        assertNull(shownLock());
        lock = relock();
        click(R.id.imv_timmer);
        pager().setCurrentItem(1);
        pager().setCurrentItem(0);
        enter(lock, "1234");
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertNull(shownLock());
    }

    @Test
    public void withoutPinShortcutsRunAtOnce() {
        // A component with a MAIN/LAUNCHER filter is registered, so the calculator shortcut can
        // resolve it and start it by component.
        ComponentName calculator = new ComponentName("com.example.Calculator", "com.example.Calculator.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(calculator);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(calculator, launcher);
        lock = showLock();
        click(R.id.imv_calculator);
        assertEquals(calculator, shadowOf(app).getNextStartedActivity().getComponent());
        assertNull(shownLock());
        lock = relock();
        click(R.id.camera);
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, started());
        assertNull(shownLock());
    }

    @Test
    public void systemLockCameraOpensCameraActivity() {
        put(app, "key_psw", "1234");
        put(app, "key_system_lock", true);
        // With key_system_lock the camera shortcut skips the PIN and starts ScreenLockActivity,
        // and the same lock stays shown.
        lock = showLock();
        click(R.id.camera);
        assertEquals(ScreenLockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertSame(lock, shownLock());
    }

    private boolean shimmeringAfter(String action, UnlockView text) {
        app.sendBroadcast(new Intent(action));
        // Runs just one queued main-looper task, which must be enough for the receiver to set the
        // shimmering flag.
        shadowOf(Looper.getMainLooper()).runOneTask();
        return field(text, "shimmering");
    }

    @Test
    public void unlockTextIsPrefixedCutAndShimmers() {
        put(app, "key_sliding_text", "Swipe me");
        UnlockView text = (UnlockView) showLock().findViewById(R.id.unlock_view);
        // The saved text is shown with a "> " prefix.
        assertEquals("> Swipe me", text.getText().toString());
        assertSame(AppUtils.getTypeface(app), text.getTypeface());
        assertTrue(shimmeringAfter(Intent.ACTION_SCREEN_ON, text));
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertFalse((Boolean) field(text, "shimmering"));
        assertTrue(shimmeringAfter(Intent.ACTION_SCREEN_ON, text));

        shownLock().unlock();
        // A 1000-character text is cut to a leading part of the prefixed string that fits the
        // screen width. That part is longer than the prefix yet shorter than the whole.
        String longText = "> " + "x".repeat(1000);
        put(app, "key_sliding_text", longText.substring(2));
        String shown = ((TextView) relock().findViewById(R.id.unlock_view)).getText().toString();
        assertTrue(longText.startsWith(shown) && shown.length() > 2 && shown.length() < longText.length());
        assertTrue(text.getPaint().measureText(shown) <= AppUtils.getScreenWidth(app));
    }

    private int wallpaperWidth(LockView lock) {
        return ((Bitmap) field(lock.findViewById(R.id.backgroud).getBackground(), "bitmap")).getWidth();
    }

    @Test
    public void wallpaperIsGalleryThenPickedThenFirstBundled() throws Exception {
        // With nothing set, a bundled image 640 px wide is used. key_wallpaper 2 picks one 560 px
        // wide. A gallery file path wins even while key_wallpaper is still 2.
        assertEquals(640, wallpaperWidth(showLock()));
        shownLock().unlock();
        put(app, "key_wallpaper", 2);
        assertEquals(560, wallpaperWidth(relock()));
        shownLock().unlock();
        File file = new File(app.getFilesDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        put(app, "key_set_gallery", file.getPath());
        assertEquals(300, wallpaperWidth(relock()));
    }

    @Test
    public void blurredWallpaperFadesInWithPanel() throws Exception {
        lock = showLock();
        View blurred = lock.findViewById(R.id.iv_image);
        // The blurred background arrives later, so this waits up to 100 rounds of 20 ms, running
        // main-looper work each time.
        for (int i = 0; i < 100 && blurred.getBackground() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(blurred.getBackground());
        assertEquals(0f, blurred.getAlpha(), 0f);
        View panel = lock.findViewById(R.id.sliding_layout);
        // It starts fully transparent. After a drag of a third of the height, its alpha lies
        // between 0.2 and 0.6, following the panel.
        drag(panel, -panel.getHeight() / 3f, true);
        assertTrue(blurred.getAlpha() > 0.2f && blurred.getAlpha() < 0.6f);
    }

    @Test
    public void blurSpreadsPixels() {
        Bitmap dot = Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888);
        // One white pixel at the centre of a 9 by 9 bitmap. After blur the centre is below 255
        // red, a pixel two steps away has some red, and the left and right neighbours are equal.
        dot.setPixel(4, 4, Color.WHITE);
        Bitmap blurred = AppUtils.blur(dot, app);
        assertTrue(Color.red(blurred.getPixel(4, 4)) < 255 && Color.red(blurred.getPixel(2, 2)) > 0);
        assertEquals(blurred.getPixel(3, 4), blurred.getPixel(5, 4));
    }

    private int dim(int page, int id) {
        // Reads LockView's member named pages and returns the alpha of a view's ColorDrawable
        // background.
        View view = ((java.util.List<View>) field(lock, "pages")).get(page).findViewById(id);
        return Color.alpha(((ColorDrawable) view.getBackground()).getColor());
    }

    @Test
    public void systemLockDimsPagesOnWayToPin() {
        put(app, "key_psw", "1234");
        put(app, "key_system_lock", true);
        lock = showLock();
        ViewPager pager = pager();
        pager.beginFakeDrag();
        // Half a page width of drag gives page 1's main_bg an alpha between 0 and 127. A full
        // width, once settled on page 0, gives 127.
        pager.fakeDragBy(pager.getWidth() / 2f);
        assertTrue(dim(1, R.id.main_bg) > 0 && dim(1, R.id.main_bg) < 127);
        pager.fakeDragBy(pager.getWidth() / 2f);
        pager.endFakeDrag();
        advance(1000);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(127, dim(1, R.id.main_bg));
    }

    @Test
    public void optionsHideStatusBarAndCamera() {
        // key_statu_bar true hides notifi_view, and key_camera false hides the camera shortcut.
        put(app, "key_statu_bar", true);
        put(app, "key_camera", false);
        lock = showLock();
        assertEquals(View.GONE, lock.findViewById(R.id.notifi_view).getVisibility());
        assertEquals(View.GONE, lock.findViewById(R.id.camera).getVisibility());
    }

    @Test
    public void measuredScreenSizeIsSavedOnlyWhenItGrows() {
        // The first show saves a positive measured width and height. After storing double the
        // width, relock keeps the larger stored value.
        showLock().unlock();
        int width = get(app, "key_screen_width", 0);
        assertTrue(width > 0 && get(app, "key_screen_height", 0) > 0);
        put(app, "key_screen_width", width * 2);
        relock();
        assertEquals(width * 2, get(app, "key_screen_width", 0));
    }
}
