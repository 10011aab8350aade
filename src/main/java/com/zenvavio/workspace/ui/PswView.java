/*
 * Builds a pad of ten digit buttons, shuffled when "key_number" is set. Each click appends the
 * button's digit tag to enteredPin and lights the next of four indicators. At four digits the
 * entry is compared with "key_psw". A match runs the first pending action, checked in the order
 * notification, camera, alarm, calculator, or else unlocks the LockView, and clears all the flags.
 * A mismatch shows an error and clears the entry 100 ms later. Input is ignored until setLockView
 * has been called.
 */
package com.zenvavio.workspace.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvavio.workspace.activity.PswActivity;
import com.zenvavio.workspace.keypad.screen.lock.R;
import com.zenvavio.workspace.utils.AppUtils;
import com.zenvavio.workspace.utils.PrefUtils;

/**
 * The lock's PIN pad. The right four digits run the pending action on the lock view, or unlock
 * it; a wrong entry shows an error and the pad clears.
 */
public class PswView extends LinearLayout implements View.OnClickListener {

    /**
     * Before shuffling, index i is the button for digit i.
     */
    private static final int[] PIN_BUTTON_IDS = {R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3,
            R.id.pin4, R.id.pin5, R.id.pin6, R.id.pin7, R.id.pin8, R.id.pin9};
    /**
     * Four indicators, and that count is also the PIN length.
     */
    private static final int[] PIN_INDICATOR_IDS = {R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4};

    private final Handler handler = new Handler();
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearEntry();
        }
    };
    private final StringBuilder enteredPin = new StringBuilder();
    private Integer[] digits;
    private TextView titleView;
    private LockView lockView;
    private boolean notificationPending;
    private boolean cameraPending;
    private boolean alarmPending;
    private boolean calculatorPending;

    public PswView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.psw_title);
        titleView.setTypeface(AppUtils.getTypeface(getContext()));
        // With "key_number" on, button i shows and enters digits[i].
        digits = PrefUtils.get(getContext(), "key_number", false) ? AppUtils.shuffledNumbers(10) : null;
        for (int i = 0; i < PIN_BUTTON_IDS.length; i++) {
            View button = findViewById(PIN_BUTTON_IDS[i]);
            // The background is chosen by digit, not by position, so a shuffled button shows the
            // number it enters.
            button.setBackgroundResource(PswActivity.pinBackgrounds[digit(i)]);
            // The tag holds the digit, and onClick appends it as text.
            button.setTag(digit(i));
            button.setOnClickListener(this);
        }
        clearEntry();
    }

    private int digit(int button) {
        return digits != null ? digits[button] : button;
    }

    public void setLockView(LockView lockView) {
        this.lockView = lockView;
    }

    public void setNotificationPending(boolean pending) {
        notificationPending = pending;
    }

    public void setCameraPending(boolean pending) {
        cameraPending = pending;
    }

    public void setAlarmPending(boolean pending) {
        alarmPending = pending;
    }

    public void setCalculatorPending(boolean pending) {
        calculatorPending = pending;
    }

    /**
     * Clears the entry, the title and the pending camera, alarm and calculator.
     */
    public void reset() {
        handler.removeCallbacks(clearRunnable);
        cameraPending = alarmPending = calculatorPending = false;
        titleView.setText(R.string.enter_psw);
        clearEntry();
    }

    @Override
    public void onClick(View v) {
        // Ignores taps until a lock view is set, and ignores taps once four digits are in,
        // including during the 100 ms before a wrong entry clears.
        if (lockView == null || enteredPin.length() >= PIN_INDICATOR_IDS.length) {
            return;
        }
        enteredPin.append(v.getTag());
        ((ImageView) findViewById(PIN_INDICATOR_IDS[enteredPin.length() - 1]))
                .setImageResource(R.drawable.pin_btn_press);
        if (enteredPin.length() < PIN_INDICATOR_IDS.length) {
            return;
        }
        // Compared as strings, so a leading zero counts: 0123 is not 123.
        if (enteredPin.toString().equals(PrefUtils.get(getContext(), "key_psw", ""))) {
            LockView view = lockView;
            // Only one action runs, and a pending notification comes first.
            if (notificationPending) {
                view.launchNotification();
            } else if (cameraPending) {
                view.startCameraApp();
            } else if (alarmPending) {
                view.startAlarmApp();
            } else if (calculatorPending) {
                view.startCalculator();
            } else {
                view.unlock();
            }
            // The entry is not cleared here, so further taps are ignored until reset or another
            // clear.
            notificationPending = cameraPending = alarmPending = calculatorPending = false;
        } else {
            titleView.setText(R.string.psw_error);
            // The title stays on the error text until reset; reset also cancels this delayed clear
            // if it has not run yet.
            handler.postDelayed(clearRunnable, 100);
        }
    }

    /**
     * Empties the entry and resets all four indicators, but leaves the title alone.
     */
    private void clearEntry() {
        enteredPin.setLength(0);
        for (int id : PIN_INDICATOR_IDS) {
            ((ImageView) findViewById(id)).setImageResource(R.drawable.pin_btn_normal);
        }
    }
}
