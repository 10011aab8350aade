/*
 * Robolectric tests for the control-centre panel on the lock view. Each test shows the lock and
 * finds controls by id. It drives them with drags, clicks, broadcasts and scheduler advances from
 * LockHarness. Assertions go through shadows of the real services: Wi-Fi, Bluetooth, the
 * accelerometer rotation setting, the ringer mode, music volume, dispatched media keys and the
 * camera torch. Service state is set before showLock, because the toggles take their starting
 * state from it when the lock is shown.
 */
package com.zenvavio.workspace.controlcenter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.bluetooth.*;
import android.content.*;
import android.hardware.*;
import android.media.*;
import android.net.wifi.*;
import android.provider.*;
import android.support.v4.view.*;
import android.view.*;
import android.widget.*;
import com.zenvavio.workspace.*;
import com.zenvavio.workspace.keypad.screen.lock.*;
import com.zenvavio.workspace.ui.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ControlCentreTest extends LockHarness {

    /**
     * Taken once from the harness's app; every audio assertion reads this manager or its shadow.
     */
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private LockView lock;

    private View view(int id) {
        return lock.findViewById(id);
    }

    /**
     * The camera shortcut, notification list and unlock text must share one visibility: INVISIBLE
     * while the panel is partly or fully open, VISIBLE once it is closed.
     */
    private void assertShownBesidePanel(int visibility) {
        for (int id : new int[]{R.id.camera_layout, R.id.notify_listview, R.id.unlock_view}) {
            assertEquals(visibility, view(id).getVisibility());
        }
    }

    @Test
    public void dragOpensPanelAndCloseOrSwipeCollapsesIt() {
        lock = showLock();
        ControlLayout panel = (ControlLayout) view(R.id.sliding_layout);
        // Dragging up by half the height with true as the last argument leaves the offset strictly
        // between 0 and 1. A full-height drag with false settles at 1 with no translation.
        drag(panel, -panel.getHeight() / 2f, true);
        assertTrue(panel.getSlideOffset() > 0f && panel.getSlideOffset() < 1f);
        assertShownBesidePanel(View.INVISIBLE);
        drag(panel, -panel.getHeight(), false);
        assertEquals(1f, panel.getSlideOffset(), 0f);
        assertEquals(0f, panel.getTranslationY(), 0f);
        view(R.id.control_close).performClick();
        assertEquals(0f, panel.getSlideOffset(), 0f);
        assertShownBesidePanel(View.VISIBLE);
        // A drag of a fifth of the height is too short, so the panel falls back to offset 0.
        drag(panel, -panel.getHeight() / 5f, false);
        assertEquals(0f, panel.getSlideOffset(), 0f);

        drag(panel, -panel.getHeight(), false);
        ViewPager pager = (ViewPager) view(R.id.viewpager);
        // A horizontal fake drag of 20 px on the lock's pager must collapse the opened panel and
        // show the other views again.
        pager.beginFakeDrag();
        pager.fakeDragBy(-20);
        assertEquals(0f, panel.getSlideOffset(), 0f);
        assertShownBesidePanel(View.VISIBLE);
    }

    @Test
    public void togglesStartFromAndChangeRealStates() {
        // These three states are set before showLock, so the expected start values below are true,
        // false, true.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        BluetoothAdapter.getDefaultAdapter().disable();
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        lock = showLock();
        int[] toggles = {R.id.toggle_wifi, R.id.toogle_bluetooth, R.id.toogle_orientation};
        boolean[] start = {true, false, true};
        // Each toggle must start checked to match its real setting, and a click must flip that
        // setting; the flips are checked after the loop.
        for (int i = 0; i < toggles.length; i++) {
            assertEquals(start[i], ((ToggleImageButton) view(toggles[i])).isChecked());
            view(toggles[i]).performClick();
        }
        assertFalse(wifi.isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(ControlCenterSettings.isAutoRotateEnabled(app));
    }

    @Test
    public void ringerButtonCyclesModesAndIcons() {
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        lock = showLock();
        ImageView mute = (ImageView) view(R.id.toggle_mute);
        // Starting from normal, each click steps vibrate, silent, normal, and the icon's source
        // resource follows. Three clicks return to the starting mode.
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
        // Progress 3 must give STREAM_MUSIC volume 3, so the bar's progress is the volume index.
        lock = showLock();
        ((SeekBar) view(R.id.seekbar_volumn)).setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Returns the key code of the latest dispatched media key and requires it to be ACTION_UP.
     * Fails with an index error if no key was dispatched.
     */
    private int lastKey() {
        List<KeyEvent> events = shadowOf(audio).getDispatchedMediaKeyEvents();
        assertEquals(KeyEvent.ACTION_UP, events.get(events.size() - 1).getAction());
        return events.get(events.size() - 1).getKeyCode();
    }

    /**
     * Runs queued main-looper work after sending, so the receiver has updated the title before it
     * is read.
     */
    private String trackAfter(Intent broadcast) {
        app.sendBroadcast(broadcast);
        idle();
        return ((TextView) view(R.id.music_name)).getText().toString();
    }

    @Test
    public void musicKeysTrackTitleAndPlayRefresh() {
        lock = showLock();
        ToggleImageButton play = (ToggleImageButton) view(R.id.music_play);
        view(R.id.music_prev).performClick();
        assertEquals(KeyEvent.KEYCODE_MEDIA_PREVIOUS, lastKey());
        // Play state is refreshed on a timer: with music active the button is still unchecked at
        // 2900 ms and checked by 3000 ms.
        shadowOf(audio).setIsMusicActive(true);
        advance(2900);
        assertFalse(play.isChecked());
        advance(100);
        assertTrue(play.isChecked());
        view(R.id.btn_layout_slideup__next).performClick();
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, lastKey());
        // The play button sends PAUSE while music is active and PLAY once it is not.
        play.performClick();
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, lastKey());
        shadowOf(audio).setIsMusicActive(false);
        play.performClick();
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, lastKey());
        assertEquals("A", trackAfter(new Intent("com.amazon.mp3.metachanged").putExtra("com.amazon.mp3.track", "A")));
        // The Amazon action uses its own track extra. For the stock action the track extra wins
        // over TRACK_NAME, giving B, not C.
        assertEquals("B", trackAfter(new Intent("com.android.music.metachanged").putExtra("track", "B").putExtra("TRACK_NAME", "C")));
    }

    @Test
    public void flashlightTogglesTorchAndReleasesCamera() {
        lock = showLock();
        view(R.id.imv_flash).performClick();
        // field reads LockView's member named camera, so renaming that member breaks this lookup.
        Camera camera = field(lock, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        view(R.id.imv_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertFalse(shadowOf(camera).isPreviewing());
        // Unlocking must release the camera; idle lets the pending teardown run first.
        lock.unlock();
        idle();
        assertTrue(shadowOf(camera).isReleased());
    }
}
