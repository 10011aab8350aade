package com.zenvavio.workspace.ui;

import static com.zenvavio.workspace.LockHarness.broadcast;
import static com.zenvavio.workspace.LockHarness.drag;
import static com.zenvavio.workspace.LockHarness.relock;
import static com.zenvavio.workspace.LockHarness.enter;
import static com.zenvavio.workspace.LockHarness.filledDots;
import static com.zenvavio.workspace.LockHarness.idle;
import static com.zenvavio.workspace.LockHarness.showLock;
import static com.zenvavio.workspace.LockHarness.shownLock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.internal.view.menu.d;
import android.view.View;
import android.widget.TextView;

import com.zenvavio.workspace.LockHarness;
import com.zenvavio.workspace.activity.ScreenLockActivity;
import com.zenvavio.workspace.keypad.screen.lock.R;
import com.zenvavio.workspace.utils.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LockViewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        LockHarness.reset();
    }

    private ViewPager pager(LockView lock) {
        return (ViewPager) lock.findViewById(R.id.viewpager);
    }

    private View page(LockView lock, int index) {
        return ((java.util.List<View>) ReflectionHelpers.getField(lock, "pages")).get(index);
    }

    private String nextStartedAction() {
        return shadowOf(app).getNextStartedActivity().getAction();
    }

    @Test
    public void withoutPinSwipingToFirstPageUnlocks() {
        LockView lock = showLock();
        assertEquals(2, pager(lock).getAdapter().getCount());
        assertEquals(1, pager(lock).getCurrentItem());
        assertNull(page(lock, 0).findViewById(R.id.psw_view));
        pager(lock).setCurrentItem(0);
        assertNull(shownLock());
    }

    @Test
    public void withPinTheRightDigitsUnlock() {
        d.b(app, "key_psw", "1234");
        LockView lock = showLock();
        View pad = page(lock, 0);
        assertTrue(pad instanceof PswView);
        pager(lock).setCurrentItem(0);
        assertSame(lock, shownLock());
        enter(pad, "4321");
        assertEquals(app.getString(R.string.psw_error), ((TextView) pad.findViewById(R.id.psw_title)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, filledDots(pad));
        enter(pad, "12");
        pager(lock).setCurrentItem(1);
        assertEquals(0, filledDots(pad));
        pager(lock).setCurrentItem(0);
        enter(pad, "1234");
        assertNull(shownLock());
    }

    @Test
    public void shortcutsWaitForPinThenRun() {
        d.b(app, "key_psw", "1234");
        LockView lock = showLock();
        View pad = page(lock, 0);
        page(lock, 1).findViewById(R.id.camera).performClick();
        assertEquals(0, pager(lock).getCurrentItem());
        assertNull(shadowOf(app).peekNextStartedActivity());
        enter(pad, "1234");
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, nextStartedAction());
        assertNull(shownLock());

        lock = relock();
        page(lock, 1).findViewById(R.id.imv_timmer).performClick();
        assertEquals(0, pager(lock).getCurrentItem());
        enter(page(lock, 0), "1234");
        assertEquals(AlarmClock.ACTION_SET_ALARM, nextStartedAction());
        assertNull(shownLock());
    }

    @Test
    public void calculatorShortcutRunsAtOnceWithoutPin() {
        ComponentName calculator = new ComponentName("com.example.Calculator", "com.example.Calculator.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(calculator);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(calculator, launcher);
        LockView lock = showLock();
        page(lock, 1).findViewById(R.id.imv_calculator).performClick();
        assertEquals(calculator, shadowOf(app).getNextStartedActivity().getComponent());
        assertNull(shownLock());
        page(relock(), 1).findViewById(R.id.camera).performClick();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, nextStartedAction());
        assertNull(shownLock());
    }

    @Test
    public void systemLockCameraOpensCameraActivity() {
        d.b(app, "key_psw", "1234");
        d.b(app, "key_system_lock", true);
        LockView lock = showLock();
        page(lock, 1).findViewById(R.id.camera).performClick();
        assertEquals(ScreenLockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertSame(lock, shownLock());
    }

    /**
     * Delivers the broadcast alone, before any animation frame runs.
     */
    private boolean shimmeringAfter(String action, UnlockView text) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).runOneTask();
        return (Boolean) ReflectionHelpers.getField(text, "shimmering");
    }

    @Test
    public void unlockTextIsPrefixedCutAndShimmers() {
        d.b(app, "key_sliding_text", "Swipe me");
        UnlockView text = (UnlockView) showLock().findViewById(R.id.unlock_view);
        assertEquals("> Swipe me", text.getText().toString());
        assertSame(AppUtils.getTypeface(app), text.getTypeface());
        assertTrue(shimmeringAfter(Intent.ACTION_SCREEN_ON, text));
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertFalse((Boolean) ReflectionHelpers.getField(text, "shimmering"));
        assertTrue(shimmeringAfter(Intent.ACTION_SCREEN_ON, text));

        shownLock().unlock();
        String longText = "> " + "x".repeat(1000);
        d.b(app, "key_sliding_text", longText.substring(2));
        String shown = ((TextView) relock().findViewById(R.id.unlock_view)).getText().toString();
        assertTrue(longText.startsWith(shown) && shown.length() > 2 && shown.length() < longText.length());
        assertTrue(text.getPaint().measureText(shown) <= AppUtils.getScreenWidth(app));
    }

    @Test
    public void fitTextCutsAtWidth() {
        Paint paint = new Paint();
        paint.setTextSize(20);
        assertEquals("abc", AppUtils.fitText(paint, "abcdef", (int) paint.measureText("abc")));
        assertEquals("abcdef", AppUtils.fitText(paint, "abcdef", 10000));
        assertEquals("", AppUtils.fitText(paint, "abcdef", 0));
    }

    private int wallpaperWidth(LockView lock) {
        Drawable background = lock.findViewById(R.id.backgroud).getBackground();
        return ((Bitmap) ReflectionHelpers.getField(background, "bitmap")).getWidth();
    }

    @Test
    public void wallpaperIsGalleryThenPickedThenFirstBundled() throws Exception {
        assertEquals(640, wallpaperWidth(showLock()));
        shownLock().unlock();
        d.b(app, "key_wallpaper", 2);
        assertEquals(560, wallpaperWidth(relock()));
        shownLock().unlock();
        File file = new File(app.getFilesDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        d.b(app, "key_set_gallery", file.getPath());
        assertEquals(300, wallpaperWidth(relock()));
    }

    @Test
    public void blurredWallpaperFadesInWithPanel() throws Exception {
        LockView lock = showLock();
        View blurred = lock.findViewById(R.id.iv_image);
        for (int i = 0; i < 100 && blurred.getBackground() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(blurred.getBackground());
        assertEquals(0f, blurred.getAlpha(), 0f);
        View panel = lock.findViewById(R.id.sliding_layout);
        drag(panel, -panel.getHeight() / 3f, true);
        assertTrue(blurred.getAlpha() > 0.2f && blurred.getAlpha() < 0.6f);
    }

    @Test
    public void blurSpreadsPixels() {
        Bitmap dot = Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888);
        dot.eraseColor(Color.BLACK);
        dot.setPixel(4, 4, Color.WHITE);
        Bitmap blurred = AppUtils.blur(dot, app);
        assertEquals(9, blurred.getWidth());
        assertTrue(Color.red(blurred.getPixel(4, 4)) < 255);
        assertTrue(Color.red(blurred.getPixel(2, 2)) > 0);
        assertEquals(Color.red(blurred.getPixel(3, 4)), Color.red(blurred.getPixel(5, 4)));
        assertEquals(Color.WHITE, dot.getPixel(4, 4));
    }

    @Test
    public void systemLockDimsPagesWhileSwipingToPin() {
        d.b(app, "key_psw", "1234");
        d.b(app, "key_system_lock", true);
        LockView lock = showLock();
        ViewPager pager = pager(lock);
        pager.beginFakeDrag();
        pager.fakeDragBy(pager.getWidth() / 2f);
        int color = ((ColorDrawable) page(lock, 1).findViewById(R.id.main_bg).getBackground()).getColor();
        assertTrue(Color.alpha(color) > 0 && Color.alpha(color) < 128);
        pager.endFakeDrag();
    }

    @Test
    public void optionsHideStatusBarAndCamera() {
        d.b(app, "key_statu_bar", true);
        d.b(app, "key_camera", false);
        LockView lock = showLock();
        assertEquals(View.GONE, lock.findViewById(R.id.notifi_view).getVisibility());
        assertEquals(View.GONE, page(lock, 1).findViewById(R.id.camera).getVisibility());
    }

    @Test
    public void measuredScreenSizeIsSavedOnlyWhenItGrows() {
        showLock();
        int width = d.a(app, "key_screen_width", 0);
        assertTrue(width > 0);
        assertTrue(d.a(app, "key_screen_height", 0) > 0);
        shownLock().unlock();
        d.b(app, "key_screen_width", width * 2);
        relock();
        assertEquals(width * 2, d.a(app, "key_screen_width", 0));
    }
}
