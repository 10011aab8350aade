/*
 * Settings screen, built from a preference XML, that starts the lock service, runs ads and turns
 * taps on preferences into actions by comparing their titles. onCreate reads
 * AppUtils.isComplexMode into complexMode, and that flag then decides the layout, which
 * preferences stay, whether a banner loads, and how back presses and clicks behave. A gallery
 * wallpaper goes through onActivityResult: a pick returning with request 4, 5 or 6 starts a crop
 * with request 7, and the crop's output path, built from imageFileName, is stored under
 * "key_set_gallery". dispatchAdState passes pause, resume and destroy to the ads, and onResume
 * brings the password and notification switches back in line with the current state.
 */
package com.zenvavio.workspace.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.widget.LinearLayout;

import com.zenvavio.workspace.keypad.screen.lock.R;
import com.zenvavio.workspace.lib.ZenvavioWorkspace;
import com.zenvavio.workspace.noti.NotificationService;
import com.zenvavio.workspace.noti.NotificationSettings;
import com.zenvavio.workspace.service.ScreenLockService;
import com.zenvavio.workspace.utils.AdManager;
import com.zenvavio.workspace.utils.AppUtils;
import com.zenvavio.workspace.utils.IntentUtils;
import com.zenvavio.workspace.utils.PrefUtils;
import com.zenvavio.workspace.utils.UriUtils;

import java.io.File;

/**
 * Colors picked in ColorChooserDialog come back through onColorSelected, which stores them under
 * "key_text_color".
 */
public class MainActivity extends BasePreferenceActivity implements ColorChooserDialog.OnColorSelectedListener {
    /**
     * Read once in onCreate; afterwards it decides banner loading, back-press behaviour and which
     * titles go to performTitleAction.
     */
    private boolean complexMode;
    private AdManager adManager;
    /**
     * Name of the file the crop writes to. performTitleAction sets a new one before each gallery
     * pick, onActivityResult creates one if it is still null, and request 7 turns it into the
     * stored path.
     */
    private String imageFileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setDisplayHomeEnabled(true);
        setDisplayBackEnabled(false);
        setPreferencesResource(R.xml.main_settings);
        super.onCreate(savedInstanceState);
        // When reflectNativeDip0 returns zero or less, the activity finishes 500 ms later, but the
        // rest of onCreate still runs in the meantime.
        if (new ZenvavioWorkspace().reflectNativeDip0(this) <= 0) {
            final Activity activity = this;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            }, 500);
        }
        complexMode = AppUtils.isComplexMode(this);
        adManager = new AdManager();
        adManager.init(this, ZenvavioWorkspace.getAd(), "YOUR_APP_ID", false);
        // The banner below is looked up in R.id.quick_access, and only in complex mode.
        setContentView(complexMode ? R.layout.abs_screen_complex : R.layout.abs_screen_simple);
        IntentUtils.onLaunch(this);
        // ScreenLockService is started on every launch, whatever the state of the screen-lock
        // switch.
        Intent intent = new Intent();
        intent.setClass(this, ScreenLockService.class);
        startService(intent);

        ActionBar actionBar = getCompatActionBar();
        actionBar.setDisplayUseLogoEnabled(true);

        Preference recommend = findPreference("key_use");
        Preference status = findPreference("key_status");
        // Any exception from these lookups is printed and onCreate carries on to the ad code.
        try {
            if (complexMode) {
                recommend.setTitle("Hot Apps");
                status.setTitle("Phone X Lock Screen");
                // In complex mode the status entry gets an icon built by AppUtils.createIcon from
                // the Roboto.ttf font.
                Bitmap bitmap = AppUtils.createIcon(this, "Roboto.ttf");
                status.setIcon(new BitmapDrawable(bitmap));
            } else {
                getPreferenceScreen().removePreference(recommend);
                getPreferenceScreen().removePreference(status);
            }

            // Below KitKat the notification switch is removed, which is why onResume only touches
            // it on KitKat and newer.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                getPreferenceScreen().removePreference(findPreference("key_active_notify"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Ads load only when PrefUtils.get gives false for "key_test" and the device is online. The
        // banner loads only in complex mode.
        if (!PrefUtils.get(this, "key_test", false) && AppUtils.isOnline(this)) {
            if (complexMode) {
                adManager.loadBanner(this, "YOUR_AD_UNIT_ID", (LinearLayout) findViewById(R.id.quick_access));
            }
            adManager.loadInterstitial();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // State 3 tells the ads the activity is being destroyed.
            dispatchAdState(3);
            // When PrefUtils.get gives false for "key_active_locker" and a password exists,
            // PrefUtils.put gets an empty "key_psw" on destroy.
            if (!PrefUtils.get(this, "key_active_locker", true) && AppUtils.hasPassword(this)) {
                PrefUtils.put(this, "key_psw", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Ads are paused before super.onPause, while onResume resumes them only after
        // super.onResume.
        dispatchAdState(1);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        dispatchAdState(2);
        ((TwoStatePreference) findPreference("enable_psw")).setChecked(AppUtils.hasPassword(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ((TwoStatePreference) findPreference("key_active_notify")).setChecked(NotificationService.getInstance() != null);
        }
    }

    @Override
    public void onBackPressed() {
        // Simple mode shows an interstitial on every back press. Complex mode shows one only after
        // the user has gone to rate, and otherwise asks for a rating instead of leaving.
        if (!complexMode) {
            adManager.showInterstitial();
            super.onBackPressed();
        } else {
            if (PrefUtils.get(this, "key_go_rate", false)) {
                // With "key_up_time" at its default 0, the first back press passes the check.
                // After that, another interstitial needs more than 300000 ms since the stored
                // time, for example a press 200000 ms later shows none but still leaves.
                if (System.currentTimeMillis() - PrefUtils.get(this, "key_up_time", 0l) > 300000L) {
                    adManager.showInterstitial();
                    PrefUtils.put(this, "key_up_time", System.currentTimeMillis());
                }
                super.onBackPressed();
            } else {
                // Dialog 2 is the rating prompt built in onCreateDialog, and both of its buttons
                // finish the activity.
                showDialog(2);
            }
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                         Preference preference) {
        if ("key_recommend".equals(preference.getKey())) {

        } else if (preference instanceof TwoStatePreference) {
            // Switches are told apart by their title text, so changing one of these string
            // resources changes which branch runs.
            if (preference.getTitle().equals(getString(R.string.active_screen_lock))) {
                Intent backgroundService = new Intent(this, ScreenLockService.class);
                // The framework has already toggled the switch before this callback, so isChecked
                // is the new state.
                if (((TwoStatePreference) preference).isChecked()) {
                    startService(backgroundService);
                } else {
                    stopService(backgroundService);
                }
            } else if (preference.getTitle().equals(getString(R.string.active_psw_title))) {
                // Turning the switch on opens PswActivity to create a PIN, and onResume unchecks
                // it again if none was saved. Turning it off clears "key_psw".
                if (((TwoStatePreference) preference).isChecked()) {
                    AppUtils.launch(this, PswActivity.class, false);
                } else if (AppUtils.hasPassword(this)) {
                    PrefUtils.put(this, "key_psw", "");
                }
            } else if (preference.getTitle().equals(getString(R.string.active_noti_title))) {
                NotificationSettings.open(this);
            }
        } else {
            String title = preference.getTitle().toString();
            // In simple mode every plain preference runs its action directly. In complex mode only
            // these three titles do, and the others go to onTitleClick.
            if (!complexMode || ("Phone X Lock Screen".equals(title)
                    || "Hot Apps".equals(title)
                    || getString(R.string.slide_to_unlock).equals(title))) {
                performTitleAction(title);
            } else {
                onTitleClick(title);
            }
        }
        return super.onPreferenceTreeClick(preferenceScreen,
                preference);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String path;
        Uri uri;
        // A cancelled pick or an empty result is ignored, so no crop starts and nothing is stored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                // Request 4 comes from the ACTION_GET_CONTENT fallback. The returned URI is
                // resolved to a file path, and the crop reads that file.
                case 4:
                    path = UriUtils.getPath(this, data.getData());
                    if (path != null) {
                        if (imageFileName == null) {
                            imageFileName = AppUtils.newFileName();
                        }
                        try {
                            Intent i = buildCropIntent(path, imageFileName);
                            startActivityForResult(i, 7);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Request 5, used before Android N, crops straight from the picked content URI
                // into the file named by imageFileName.
                case 5:
                    if (data.getData() != null) {
                        if (imageFileName == null) {
                            imageFileName = AppUtils.newFileName();
                        }
                        try {
                            uri = data.getData();
                            String tempFilePath = AppUtils.getFilePath(this, imageFileName);

                            Uri photoUri = Uri.fromFile(new File(
                                    tempFilePath));

                            Intent crop = new Intent(
                                    "com.android.camera.action.CROP");
                            crop.setDataAndType(uri, "image/*");
                            AppUtils.setupCrop(crop, photoUri, AppUtils.getScreenWidth(this),
                                    AppUtils.getScreenHeight(this));
                            startActivityForResult(crop, 7);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Request 6, used on Android N and newer, reads the MediaStore DATA column to get
                // a file path and then crops that file. The cursor is closed on the normal path
                // and again in the catch block if the query fails.
                case 6:
                    if (data.getData() != null) {
                        if (imageFileName == null) {
                            imageFileName = AppUtils.newFileName();
                        }
                        Cursor cursor = null;
                        try {
                            uri = data.getData();
                            String[] projection = {MediaStore.Images.Media.DATA};
                            CursorLoader loader = new CursorLoader(this,
                                    uri, projection, null, null,
                                    null);
                            cursor = loader.loadInBackground();
                            int column_index = cursor
                                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();
                            path = cursor.getString(column_index);
                            if (cursor != null) {
                                cursor.close();
                            }
                            Intent i = buildCropIntent(path, imageFileName);
                            startActivityForResult(i, 7);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    break;
                // Request 7 means the crop has finished. The path of its output file is saved
                // under "key_set_gallery" as the gallery wallpaper.
                case 7:
                    try {
                        PrefUtils.put(this, "key_set_gallery", AppUtils.getFilePath(this, imageFileName));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Builds a crop intent that reads the image at filePath and writes to the app file for
     * fileName, with width and height taken from the screen.
     */
    private Intent buildCropIntent(String filePath, String fileName) {
        String tempPath = AppUtils.getFilePath(this, fileName);
        Uri out = Uri.fromFile(new File(tempPath));
        Intent i = new Intent("com.android.camera.action.CROP");
        i.setDataAndType(Uri.fromFile(new File(filePath)), "image/*");
        AppUtils.setupCrop(i, out, AppUtils.getScreenWidth(this), AppUtils.getScreenHeight(this));
        return i;
    }

    @Override
    public final void performTitleAction(String title) {
        // Each title maps to one action, and a title that matches none of them does nothing.
        if (getString(R.string.preview).equals(title)) {
            Intent intent = new Intent(this, ScreenLockService.class);
            intent.putExtra("preview_cmd", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(intent);
        } else if (getString(R.string.turn_off_screen_title).equals(title)) {
            Intent f = new Intent();
            // Opens the system screen for setting a new device password.
            f.setAction(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            startActivity(f);
        } else if (getResources().getString(R.string.share_title).equals(title)) {
            IntentUtils.shareApp(this);
        } else if (getResources().getString(R.string.rate_us).equals(title)) {
            // Setting "key_go_rate" here stops complex-mode back presses from showing the rating
            // dialog.
            PrefUtils.put(this, "key_go_rate", true);
            IntentUtils.rateApp(this);
        } else if (getResources().getString(R.string.more_app).equals(title)) {
            IntentUtils.moreApps(this);
        } else if ("Phone X Lock Screen".equals(title)) {
            IntentUtils.openStore(this, "com.example.phonex.lock");
        } else if ("Hot Apps".equals(title)) {
            // Hot apps open only while the device is online, and offline taps do nothing.
            if (AppUtils.isOnline(this)) {
                adManager.showHotApps();
            }
        } else if (getString(R.string.change_wallpaper).equals(title)) {
            AppUtils.launch(this, Wallpaper.class, false);
        } else if (getString(R.string.gallery_wallpaper).equals(title)) {
            // A new file name is taken before the picker opens, and it is the name the later crop
            // writes to.
            imageFileName = AppUtils.newFileName();
            try {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                // The request code records the API level, so onActivityResult knows whether to
                // query MediaStore (6) or crop from the URI (5).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    startActivityForResult(photoPickerIntent, 6);
                } else {
                    startActivityForResult(photoPickerIntent, 5);
                }
            } catch (Exception e) {
                // If the pick intent cannot start, ACTION_GET_CONTENT is tried instead with
                // request 4.
                e.printStackTrace();
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, 4);
            }
        } else if (getString(R.string.change_psw_title).equals(title)) {
            AppUtils.launch(this, PswActivity.class, false);
        } else if (getString(R.string.color_chooser).equals(title)) {
            ColorChooserDialog colorPickerDialog = new ColorChooserDialog();
            // The chooser opens at the saved text color, white by default, and the choice comes
            // back through onColorSelected.
            colorPickerDialog.show(this, PrefUtils.get(this, "key_text_color", Color.WHITE));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than 2 returns null.
        Dialog result = null;
        switch (id) {
            case 2:
                final Activity activity = this;
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.rate_title)
                        .setMessage(R.string.rate_msg)
                        .setPositiveButton(R.string.rate_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // Storing "key_go_rate" means later back presses leave
                                        // without showing this dialog.
                                        PrefUtils.put(activity, "key_go_rate", true);
                                        IntentUtils.rateApp(activity);
                                        activity.finish();
                                    }
                                })
                        .setNegativeButton(R.string.rate_latter,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        activity.finish();
                                    }
                                }).create();
                break;
        }
        return result;
    }

    /**
     * Forwards the activity state to the ads: 1 pause, 2 resume, 3 destroy.
     */
    private void dispatchAdState(int state) {
        if (adManager != null) adManager.onLifecycle(state);
    }

    @Override
    public final void onColorSelected(int color) {
        // The color is saved under the same key the chooser opens with, so the next opening starts
        // from it.
        PrefUtils.put(this, "key_text_color", color);
    }

}
