/*
 * Implements Checkable so that a state_checked selector can draw the on and off looks. The checked
 * flag feeds onCreateDrawableState, and setChecked redraws and notifies the ToggleListener only on
 * a real change. A click toggles before super.performClick, so click listeners see the new state.
 */
package com.zenvavio.workspace.controlcenter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

/**
 * An image button with an on and an off state; a click toggles it.
 */
public class ToggleImageButton extends ImageButton implements Checkable {

    public interface ToggleListener {
        void onToggleChanged(ToggleImageButton button, boolean on);
    }

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean checked;
    private ToggleListener toggleListener;

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnToggleListener(ToggleListener listener) {
        toggleListener = listener;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the current value does nothing: no redraw and no callback.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
            if (toggleListener != null) {
                toggleListener.onToggleChanged(this, checked);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot, which mergeDrawableStates needs to append state_checked without
        // running out of room.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
