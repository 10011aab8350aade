/*
 * Drives the shimmer on an UnlockView by animating its "render" property from 0 to the measured
 * text width over 2000 ms, repeating without end. start builds one ObjectAnimator and reuses it,
 * cancel stops it and resets the view, and reset also drops the animator so the next start
 * rebuilds it with the current text width.
 */
package com.zenvavio.workspace.effects;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Build;

import com.zenvavio.workspace.ui.UnlockView;

public final class UnlockAnimator {

    private ObjectAnimator animator;

    /**
     * Because the repeat is infinite, onAnimationEnd is reached only when the animation is
     * cancelled or ended.
     */
    private int repeatCount = ObjectAnimator.INFINITE;

    private long duration = 2000;

    private long delay = 0;

    public final void start(final UnlockView view) {
        // A running animator is left alone, so calling start again does not restart it.
        final boolean isNotRunning = !(animator != null && animator.isRunning());
        if (isNotRunning) {
            if (animator == null) {
                view.setShimmering(true);
                // The end value is the text width measured now, so changed text keeps the old
                // range until the animator is rebuilt.
                animator = ObjectAnimator.ofFloat(view, "render",
                        new float[]{0, view.getPaint().measureText(view.getText().toString())});
                animator.setRepeatCount(repeatCount);
                animator.setDuration(duration);
                animator.setStartDelay(delay);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    @SuppressLint("NewApi")
                    public void onAnimationEnd(Animator animator) {
                        view.setShimmering(false);
                        // postInvalidateOnAnimation needs Jelly Bean, so older versions use
                        // postInvalidate.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            view.postInvalidate();
                        } else {
                            view.postInvalidateOnAnimation();
                        }
                        // Clearing the field makes the next start build a new animator. Because
                        // cancel also ends the animation, this runs after every cancel of a
                        // started animator.
                        UnlockAnimator.this.animator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
            view.setShimmering(true);
            animator.start();
        }
    }

    /**
     * Does nothing when there is no animator. A null view means only the animator is stopped.
     */
    public final void cancel(UnlockView view) {
        if (animator != null) {
            animator.cancel();
            if (view != null) {
                view.setShimmering(false);
                // Setting render back to 0 returns the band to its starting position.
                view.setRender(0);
            }
        }
    }

    public final void reset() {
        // Stops the animation first, then drops the animator so the next start measures the text
        // again.
        cancel(null);
        animator = null;
    }

}
