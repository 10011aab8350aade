/*
 * Positions the panel with translationY = (1 - slideOffset) * range(), where slideOffset runs from
 * 0 (collapsed) to 1 (expanded). Both onInterceptTouchEvent and onTouchEvent feed events into
 * track. Once a finger moves past the touch slop, track starts intercepting, reports DRAGGING,
 * moves the panel with the finger and snaps it to a final state on release. The listener receives
 * every offset change and every state change.
 */
package com.zenvavio.workspace.controlcenter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.zenvavio.workspace.keypad.screen.lock.R;

/**
 * The control panel. Collapsed, only its first child (the handle) shows at the bottom; a vertical
 * drag slides it up or down, and on release it settles open or closed.
 */
public class ControlLayout extends LinearLayout {

    public enum SlideState {
        EXPANDED, COLLAPSED, DRAGGING
    }

    public interface SlideListener {
        /**
         * 0 collapsed .. 1 fully open.
         */
        void onSlide(float value);

        void onSlideStateChanged(SlideState state);
    }

    /**
     * The distance in pixels a finger must travel before a gesture counts as a drag, so taps still
     * reach the children.
     */
    private final int touchSlop;
    private SlideListener slideListener;
    private float slideOffset;
    private float downY;
    /**
     * The offset at ACTION_DOWN; the drag is applied relative to it.
     */
    private float downOffset;
    private boolean dragging;

    public ControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSlideListener(SlideListener listener) {
        slideListener = listener;
    }

    public float getSlideOffset() {
        return slideOffset;
    }

    public void setSlideState(SlideState state) {
        if (state != SlideState.DRAGGING) {
            // EXPANDED and COLLAPSED jump straight to offset 1 or 0 with no animation; DRAGGING
            // leaves the offset as it is and only notifies.
            slide(state == SlideState.EXPANDED ? 1f : 0f);
        }
        if (slideListener != null) {
            slideListener.onSlideStateChanged(state);
        }
    }

    public void setOnCloseClickListener(OnClickListener listener) {
        // Throws NullPointerException if no child has the id control_close.
        findViewById(R.id.control_close).setOnClickListener(listener);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Reapplies the translation after layout, since a new height changes range() and would
        // otherwise move the panel off its current offset.
        setTranslationY((1f - slideOffset) * range());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returns false until a drag starts, so children keep getting taps; after that the rest of
        // the gesture comes to onTouchEvent.
        return track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        // Always true, so this view keeps getting the later events of any gesture that reaches it.
        return true;
    }

    /**
     * Follows a vertical drag; true once it is one.
     */
    private boolean track(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                downOffset = slideOffset;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen Y is used because the view's own coordinates shift as its translation
                // changes during the drag.
                float dy = event.getRawY() - downY;
                if (!dragging && Math.abs(dy) > touchSlop) {
                    dragging = true;
                    setSlideState(SlideState.DRAGGING);
                }
                if (dragging) {
                    // Dragging upward gives a negative dy and raises the offset. Example: range
                    // 800, downOffset 0, finger 400 px up: 0 - (-400/800) = 0.5. The result is
                    // clamped to 0..1.
                    slide(Math.max(0f, Math.min(1f, downOffset - dy / range())));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Snaps to the nearer end, and exactly 0.5 opens. A gesture that never passed
                    // the slop leaves the state alone.
                    setSlideState(slideOffset >= 0.5f ? SlideState.EXPANDED : SlideState.COLLAPSED);
                }
                break;
        }
        return dragging;
    }

    private void slide(float offset) {
        slideOffset = offset;
        setTranslationY((1f - offset) * range());
        if (slideListener != null) {
            slideListener.onSlide(offset);
        }
    }

    /**
     * How far the panel travels: its height less the handle that stays in view.
     */
    private int range() {
        int handle = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
        // Never less than 1, so track never divides by zero before layout, when the heights are
        // still 0.
        return Math.max(1, getHeight() - handle);
    }
}
