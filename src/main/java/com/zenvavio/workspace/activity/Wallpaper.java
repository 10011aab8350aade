/*
 * Builds a scrolling vertical column with one image for each drawable in RESOURCES. Tapping an
 * image stores its index under "key_wallpaper", overwrites "key_set_gallery" with an empty string
 * and closes the activity. The stored value is a position in RESOURCES, so reordering the array
 * changes which image a saved choice points to.
 */
package com.zenvavio.workspace.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zenvavio.workspace.keypad.screen.lock.R;
import com.zenvavio.workspace.utils.PrefUtils;

/**
 * Lists the bundled wallpapers. A pick is stored in "key_wallpaper" and replaces a gallery
 * wallpaper.
 */
public class Wallpaper extends Activity {

    public static int[] RESOURCES = new int[]{R.drawable.wallpaper_1, R.drawable.wallpaper_2,
            R.drawable.wallpaper_3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < RESOURCES.length; i++) {
            // Each listener captures its own copy of the loop index; for example, the third image
            // stores 2.
            final int index = i;
            ImageView image = new ImageView(this);
            image.setImageResource(RESOURCES[i]);
            image.setAdjustViewBounds(true);
            // The 16 is raw pixels, not dp, so the gap between images varies with screen density.
            image.setPadding(0, 0, 0, 16);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PrefUtils.put(Wallpaper.this, "key_wallpaper", index);
                    PrefUtils.put(Wallpaper.this, "key_set_gallery", "");
                    finish();
                }
            });
            list.addView(image);
        }
        // A ScrollView holds a single direct child, which is why the images sit inside one
        // LinearLayout.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }
}
