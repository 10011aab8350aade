package com.zenvavio.workspace.controlcenter;

import static com.zenvavio.workspace.LockHarness.drag;
import static com.zenvavio.workspace.LockHarness.idle;
import static com.zenvavio.workspace.LockHarness.showLock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvavio.workspace.LockHarness;
import com.zenvavio.workspace.keypad.screen.lock.R;
import com.zenvavio.workspace.ui.LockView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ControlCentreTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    @After
    public void tearDown() {
        LockHarness.reset();
    }

    private ControlLayout panel(LockView lock) {
        return (ControlLayout) lock.findViewById(R.id.sliding_layout);
    }

    private void assertHiddenWhileDragging(LockView lock, int visibility) {
        assertEquals(visibility, lock.findViewById(R.id.camera_layout).getVisibility());
        assertEquals(visibility, lock.findViewById(R.id.notify_listview).getVisibility());
        assertEquals(visibility, lock.findViewById(R.id.unlock_view).getVisibility());
    }

    @Test
    public void dragOpensPanelAndCloseOrSwipeCollapsesIt() {
        LockView lock = showLock();
        ControlLayout panel = panel(lock);
        assertEquals(0f, panel.getSlideOffset(), 0f);
        drag(panel, -panel.getHeight() / 2f, true);
        assertTrue(panel.getSlideOffset() > 0f && panel.getSlideOffset() < 1f);
        assertHiddenWhileDragging(lock, View.INVISIBLE);
        drag(panel, -panel.getHeight(), false);
        assertEquals(1f, panel.getSlideOffset(), 0f);
        assertEquals(0f, panel.getTranslationY(), 0f);
        lock.findViewById(R.id.control_close).performClick();
        assertEquals(0f, panel.getSlideOffset(), 0f);
        assertHiddenWhileDragging(lock, View.VISIBLE);

        drag(panel, -panel.getHeight() / 5f, false);
        assertEquals(0f, panel.getSlideOffset(), 0f);
        drag(panel, -panel.getHeight(), false);
        ViewPager pager = (ViewPager) lock.findViewById(R.id.viewpager);
        pager.beginFakeDrag();
        pager.fakeDragBy(-20);
        assertEquals(0f, panel.getSlideOffset(), 0f);
        assertHiddenWhileDragging(lock, View.VISIBLE);
    }

    @Test
    public void togglesStartFromAndChangeRealStates() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        BluetoothAdapter.getDefaultAdapter().disable();
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        LockView lock = showLock();
        ToggleImageButton wifiButton = (ToggleImageButton) lock.findViewById(R.id.toggle_wifi);
        ToggleImageButton bluetoothButton = (ToggleImageButton) lock.findViewById(R.id.toogle_bluetooth);
        ToggleImageButton rotateButton = (ToggleImageButton) lock.findViewById(R.id.toogle_orientation);
        assertTrue(wifiButton.isChecked());
        assertFalse(bluetoothButton.isChecked());
        assertTrue(rotateButton.isChecked());
        wifiButton.performClick();
        bluetoothButton.performClick();
        rotateButton.performClick();
        assertFalse(wifi.isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(ControlCenterSettings.isAutoRotateEnabled(app));
    }

    @Test
    public void ringerButtonCyclesModesAndIcons() {
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        ImageView mute = (ImageView) showLock().findViewById(R.id.toggle_mute);
        int[] modes = {AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL};
        int[] icons = {R.drawable.mode_vibrate, R.drawable.mode_mute, R.drawable.mode_ring};
        assertEquals(R.drawable.mode_ring, shadowOf(mute.getDrawable()).getCreatedFromResId());
        for (int i = 0; i < modes.length; i++) {
            mute.performClick();
            assertEquals(modes[i], audio.getRingerMode());
            assertEquals(icons[i], shadowOf(mute.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void volumeBarSetsMusicVolume() {
        LockView lock = showLock();
        ((SeekBar) lock.findViewById(R.id.seekbar_volumn)).setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private int lastKey() {
        java.util.List<KeyEvent> events = shadowOf(audio).getDispatchedMediaKeyEvents();
        assertEquals(KeyEvent.ACTION_UP, events.get(events.size() - 1).getAction());
        return events.get(events.size() - 1).getKeyCode();
    }

    @Test
    public void musicKeysTrackTitleAndPlayRefresh() {
        LockView lock = showLock();
        ToggleImageButton play = (ToggleImageButton) lock.findViewById(R.id.music_play);
        lock.findViewById(R.id.music_prev).performClick();
        assertEquals(KeyEvent.KEYCODE_MEDIA_PREVIOUS, lastKey());
        shadowOf(audio).setIsMusicActive(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(play.isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(play.isChecked());
        lock.findViewById(R.id.btn_layout_slideup__next).performClick();
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, lastKey());
        play.performClick();
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, lastKey());
        shadowOf(audio).setIsMusicActive(false);
        play.performClick();
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, lastKey());

        app.sendBroadcast(new Intent("com.amazon.mp3.metachanged").putExtra("com.amazon.mp3.track", "Song A"));
        idle();
        assertEquals("Song A", ((TextView) lock.findViewById(R.id.music_name)).getText().toString());
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "Song B").putExtra("TRACK_NAME", "other"));
        idle();
        assertEquals("Song B", ((TextView) lock.findViewById(R.id.music_name)).getText().toString());
    }

    @Test
    public void flashlightTogglesTorchAndReleasesCamera() {
        LockView lock = showLock();
        View flash = lock.findViewById(R.id.imv_flash);
        flash.performClick();
        Camera camera = (Camera) ReflectionHelpers.getField(lock, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertFalse(shadowOf(camera).isPreviewing());
        lock.unlock();
        idle();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(ReflectionHelpers.getField(lock, "camera"));
    }
}
