/*
 * Shows a single-choice AlertDialog of eight colours, where NAMES and COLORS are parallel arrays
 * and row i names COLORS[i]. The activity passed to show must implement OnColorSelectedListener,
 * because the click handler casts it. A pick reports the colour and dismisses the dialog.
 */
package com.zenvavio.workspace.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;

import com.zenvavio.workspace.keypad.screen.lock.R;

/**
 * A list of named colours with the current one checked. A pick goes to the activity's
 * OnColorSelectedListener.
 */
public class ColorChooserDialog {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private static final String[] NAMES = {"White", "Yellow", "Orange", "Red", "Pink", "Green",
            "Cyan", "Blue"};
    private static final int[] COLORS = {Color.WHITE, Color.YELLOW, 0xFFFF9800, Color.RED,
            0xFFFF80AB, Color.GREEN, Color.CYAN, 0xFF448AFF};

    public void show(final Activity activity, int current) {
        // Stays -1 when current matches none of COLORS, so no row starts checked.
        int checked = -1;
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == current) {
                checked = i;
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.color_chooser)
                .setSingleChoiceItems(NAMES, checked, new DialogInterface.OnClickListener() {
                    // which is the row index, so COLORS[which] is the picked colour; the cast
                    // throws ClassCastException if the activity is not a listener.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnColorSelectedListener) activity).onColorSelected(COLORS[which]);
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
