/*
 * Static helpers for the lock app. They read flags and the PIN through PrefUtils, draw and blur
 * bitmaps, pick the stored wallpaper, prepare crop extras and file paths, and answer small screen
 * and network questions. Most methods stand alone and keep no state. The two static fields are the
 * exceptions: the typeface is loaded on first use and then shared, and lockView is set and emptied
 * by registerLockView and init.
 */
package com.zenvavio.workspace.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.zenvavio.workspace.activity.Wallpaper;
import com.zenvavio.workspace.ui.LockView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class AppUtils {

    /**
     * Static slot for the current lock view; registerLockView fills it and init empties it.
     */
    private static LockView lockView;
    /**
     * Loaded once by getTypeface and then shared by every caller for the life of the process.
     */
    private static Typeface typeface;

    public static boolean isComplexMode(Context context) {
        // False until the setting has been stored; MainActivityTest stores true here to show the
        // promotional items.
        return PrefUtils.get(context, "key_complex", false);
    }

    /**
     * A small square icon: a solid background bearing a letter in the given asset font.
     */
    public static Bitmap createIcon(Context context, String fontAsset) {
        // All drawing is relative to size: text height is 0.6 of it and horizontally centred, with
        // the baseline at 0.72, so at 96 pixels the glyph sits on y = 69.12.
        int size = 96;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF1565C0);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.6f);
        paint.setTextAlign(Paint.Align.CENTER);
        // A new typeface is built from the asset on every call; unlike getTypeface, nothing is
        // cached here.
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), fontAsset));
        canvas.drawText("X", size / 2f, size * 0.72f, paint);
        return bitmap;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline instead of throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean hasPassword(Context context) {
        // Any non-empty stored PIN counts; the empty default means none was ever set or it was
        // cleared.
        return !"".equals(PrefUtils.get(context, "key_psw", ""));
    }

    /**
     * 1 with a PIN, else 0.
     */
    public static int getPasswordType(Context context) {
        return hasPassword(context) ? 1 : 0;
    }

    public static boolean isSystemLock(Context context) {
        return PrefUtils.get(context, "key_system_lock", false);
    }

    public static void launch(Activity activity, Class<?> cls, boolean finishCaller) {
        activity.startActivity(new Intent(activity, cls));
        if (finishCaller) {
            activity.finish();
        }
    }

    public static String newFileName() {
        // A random UUID per call keeps successive wallpapers from overwriting one another.
        return "wallpaper_" + UUID.randomUUID() + ".jpg";
    }

    /**
     * Path of name in the app's external files folder, or its internal one when there is none.
     */
    public static String getFilePath(Context context, String name) {
        // getExternalFilesDir returns null when shared storage is unavailable, hence the fall back
        // to internal storage.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, name).getAbsolutePath();
    }

    /**
     * Fills in the extras a crop activity reads. The aspect ratio and the output size are both
     * width by height, so 1080 by 1920 asks for a 9:16 crop scaled to exactly 1080 by 1920 pixels.
     * The result is written as JPEG to out, not returned in the result intent.
     */
    public static void setupCrop(Intent intent, Uri out, int width, int height) {
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", false);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getSavedScreenWidth(Context context) {
        // 0 means no size has been saved yet.
        return PrefUtils.get(context, "key_screen_width", 0);
    }

    public static int getSavedScreenHeight(Context context) {
        return PrefUtils.get(context, "key_screen_height", 0);
    }

    public static Typeface getTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "Roboto.ttf");
        }
        return typeface;
    }

    /**
     * 0..n-1 in random order.
     */
    public static Integer[] shuffledNumbers(int n) {
        // For n = 0 the result is empty; a negative n skips the loop, but the array allocation
        // then throws NegativeArraySizeException.
        List<Integer> numbers = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            numbers.add(i);
        }
        Collections.shuffle(numbers);
        // An array of exactly n lets toArray fill it in place instead of allocating another.
        return numbers.toArray(new Integer[n]);
    }

    /**
     * The text cut at its end until it fits width.
     */
    public static String fitText(Paint paint, String text, int width) {
        int end = text.length();
        // Drops one trailing character per measurement. If even the first character is wider than
        // width the result is the empty string, and empty text returns empty at once.
        while (end > 0 && paint.measureText(text, 0, end) > width) {
            end--;
        }
        return text.substring(0, end);
    }

    /**
     * The gallery file in "key_set_gallery" if set, else the bundled wallpaper picked in
     * Wallpaper, else null.
     */
    public static Bitmap loadWallpaper(Context context) {
        // A stored gallery path wins only while its file still exists, so a deleted picture falls
        // back to the bundled choice.
        String gallery = PrefUtils.get(context, "key_set_gallery", "");
        if (!"".equals(gallery) && new File(gallery).exists()) {
            // decodeFile may still return null when the file is not a readable image.
            return BitmapFactory.decodeFile(gallery);
        }
        int index = PrefUtils.get(context, "key_wallpaper", -1);
        // The index is bounds-checked, so the -1 default or a stale index past the bundled list
        // yields null instead of throwing.
        if (index >= 0 && index < Wallpaper.RESOURCES.length) {
            InputStream is = context.getResources().openRawResource(Wallpaper.RESOURCES[index]);
            try {
                return BitmapFactory.decodeStream(is);
            } finally {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * A blurred copy: a box blur, across then down, over the pixels.
     */
    public static Bitmap blur(Bitmap source, Context context) {
        int w = source.getWidth();
        int h = source.getHeight();
        // One int per ARGB pixel. pass holds the horizontal result, and pixels is reused for the
        // vertical one.
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] pass = new int[w * h];
        // Rows: h lines of w pixels, with neighbours 1 apart and rows w apart.
        boxBlur(pixels, pass, w, h, 1, w, 6);
        // Columns: w lines of h pixels, with neighbours w apart and columns 1 apart, reading the
        // row-blurred data and writing back into pixels.
        boxBlur(pass, pixels, h, w, w, 1, 6);
        Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, w, 0, 0, w, h);
        return blurred;
    }

    /**
     * Averages each pixel with its neighbours up to radius along one direction: lines of count
     * pixels, step apart, the lines lineStep apart.
     */
    private static void boxBlur(int[] in, int[] out, int count, int lines, int step, int lineStep, int radius) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < count; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges, so with radius 6 an edge pixel averages 7
                // values (0 to 6) and an interior one 13.
                for (int k = Math.max(0, i - radius); k <= Math.min(count - 1, i + radius); k++) {
                    int c = in[base + k * step];
                    // The unsigned shift keeps alpha in 0..255 even when the top bit makes the int
                    // negative.
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    n++;
                }
                // Each channel mean is truncated by integer division, so a sum of 20 over 7 pixels
                // becomes 2. Means stay within 0..255 and cannot spill into the neighbouring
                // channel.
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }

    public static void init() {
        lockView = null;
    }

    public static void registerLockView(LockView view) {
        lockView = view;
    }
}
