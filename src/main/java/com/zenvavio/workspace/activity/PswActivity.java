/*
 * PIN screen for four-digit codes. onCreate sets stage to 1, which runs create-and-confirm: the
 * first four digits are kept in firstPin, and a matching second entry is saved under "key_psw"
 * before MainActivity opens. Any other stage compares the entry with the stored "key_psw". onClick
 * maps each button to a digit, through a shuffled table when "key_number" is set, and fills one
 * indicator per digit. clearRunnable, posted 100 ms after a finished attempt, empties the buffer
 * and the indicators.
 */
package com.zenvavio.workspace.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvavio.workspace.keypad.screen.lock.R;
import com.zenvavio.workspace.utils.AppUtils;
import com.zenvavio.workspace.utils.PrefUtils;

import java.util.ArrayList;

public class PswActivity extends Activity implements View.OnClickListener, Animation.AnimationListener {

    /**
     * Digit images indexed by the digit a button shows and enters.
     */
    public static final int[] pinBackgrounds = new int[] { R.drawable.btn0_bg, R.drawable.btn1_bg,
            R.drawable.btn2_bg, R.drawable.btn3_bg, R.drawable.btn4_bg, R.drawable.btn5_bg,
            R.drawable.btn6_bg, R.drawable.btn7_bg, R.drawable.btn8_bg, R.drawable.btn9_bg };

    /**
     * Button ids in digit order, so index i is the pin-i button.
     */
    private final int[] pinButtonIds = new int[] { R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3,
            R.id.pin4, R.id.pin5, R.id.pin6, R.id.pin7, R.id.pin8, R.id.pin9 };

    /**
     * One indicator per PIN digit, and its length of 4 is the PIN length used throughout onClick.
     */
    private final int[] pinIndicatorIds = new int[] { R.id.pin_1, R.id.pin_2, R.id.pin_3,
            R.id.pin_4 };

    /**
     * 1: create and confirm
     * -----else : check
     */
    private int stage = -1;
    /**
     * Stays empty until the first full entry, and that emptiness marks whether the next entry is
     * the confirmation.
     */
    private String firstPin = "";

    /**
     * Digits typed in the current attempt, emptied by clearRunnable.
     */
    private StringBuffer enteredPin = new StringBuffer();
    private ArrayList<ImageView> pinImages = new ArrayList<ImageView>();
    private Handler handler = new Handler();
    /**
     * Resets an attempt: the count goes to 0, the buffer empties, and every indicator returns to
     * normal.
     */
    private Runnable clearRunnable = new Runnable() {
        public void run() {
            filledCount = 0;
            enteredPin.delete(0, enteredPin.length());
            for (ImageView image : pinImages) {
                image.setImageResource(R.drawable.pin_btn_normal);
            }
        }
    };
    /**
     * Number of indicators filled so far, from 0 to 4.
     */
    private int filledCount;
    /**
     * Set by exitToMain, and onAnimationEnd launches MainActivity only when it is set.
     */
    private boolean exitRequested;
    private boolean numberShuffled;
    /**
     * Used only when numberShuffled is true; index i holds the digit that button i both shows and
     * enters.
     */
    private Integer[] shuffledDigits;
    private TextView titleView;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.psw_settings);
        // Stage 1 selects the create-and-confirm branch in onClick.
        stage = 1;

        titleView = (TextView) findViewById(R.id.psw_title);
        titleView.setTypeface(AppUtils.getTypeface(this));

        numberShuffled = PrefUtils.get(this, "key_number", false);
        // With "key_number" set, the pin3 button shows and enters shuffledDigits[3]; for example,
        // if that value is 7, it shows the 7 image and types 7.
        if (numberShuffled) shuffledDigits = AppUtils.shuffledNumbers(10);

        for (int i = 0; i < pinButtonIds.length; i++) {
            Button b = (Button) findViewById(pinButtonIds[i]);
            b.setBackgroundResource(pinBackgrounds[numberShuffled ? shuffledDigits[i] : i]);
            b.setOnClickListener(this);
        }

        for (int i = 0; i < pinIndicatorIds.length; i++) {
            ImageView image = (ImageView) findViewById(pinIndicatorIds[i]);
            image.setImageResource(R.drawable.pin_btn_normal);
            pinImages.add(image);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                exitToMain();
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onClick(View v) {
        // An id that is not a pin button enters 0.
        String text = "0";
        switch (v.getId()) {
            case R.id.pin1:
                text = numberShuffled ? shuffledDigits[1] + "" : "1";
                break;
            case R.id.pin2:
                text = numberShuffled ? shuffledDigits[2] + "" : "2";
                break;
            case R.id.pin3:
                text = numberShuffled ? shuffledDigits[3] + "" : "3";
                break;
            case R.id.pin4:
                text = numberShuffled ? shuffledDigits[4] + "" : "4";
                break;
            case R.id.pin5:
                text = numberShuffled ? shuffledDigits[5] + "" : "5";
                break;
            case R.id.pin6:
                text = numberShuffled ? shuffledDigits[6] + "" : "6";
                break;
            case R.id.pin7:
                text = numberShuffled ? shuffledDigits[7] + "" : "7";
                break;
            case R.id.pin8:
                text = numberShuffled ? shuffledDigits[8] + "" : "8";
                break;
            case R.id.pin9:
                text = numberShuffled ? shuffledDigits[9] + "" : "9";
                break;
            case R.id.pin0:
                text = numberShuffled ? shuffledDigits[0] + "" : "0";
                break;
        }
        // Taps after the fourth digit and before the clear runs are dropped.
        if (filledCount < pinIndicatorIds.length) {
            enteredPin.append(text);
            ImageView image = pinImages.get(filledCount);
            image.setImageResource(R.drawable.pin_btn_press);
            filledCount++;
        }
        if (filledCount >= pinIndicatorIds.length) {
            // check the current stage
            switch (stage) {
                case 1:
                    // Example: entering 1234 and then 1234 saves 1234. Entering 1234 and then 5678
                    // shows the retry text and keeps firstPin at 1234, so the next entry is
                    // checked against 1234 again.
                    if ("".equals(firstPin)) {
                        firstPin = enteredPin.toString();
                        titleView.setText(R.string.confirm_psw);
                    } else {
                        if (enteredPin.toString().equals(firstPin)) {
                            PrefUtils.put(this, "key_psw", firstPin);
                            Toast.makeText(this, "New password saved",
                                    Toast.LENGTH_LONG).show();
                            AppUtils.launch(this, MainActivity.class, true);
                            // The break skips scheduleClear because the activity is being left.
                            break;
                        } else {
                            titleView.setText(R.string.retry_psw);
                        }
                    }
                    scheduleClear();
                    break;
                default:
                    // Compared with the value PrefUtils.get gives for "key_psw", "" by default.
                    String realPsw = PrefUtils.get(this, "key_psw", "");
                    boolean success = realPsw.equals(enteredPin.toString());

                    if (success) {
                        AppUtils.launch(this, MainActivity.class, true);
                    } else {
                        titleView.setText(R.string.psw_error);
                        scheduleClear();
                    }
                    break;
            }

        }
    }


    @Override
    public void onBackPressed() {
        exitToMain();
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (exitRequested) AppUtils.launch(this, MainActivity.class, true);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * The 100 ms delay lets the fourth filled indicator show before everything resets.
     */
    private void scheduleClear() {
        handler.postDelayed(clearRunnable, 100);
    }

    /**
     * exitRequested is set before the launch, so a later onAnimationEnd also returns to
     * MainActivity.
     */
    private void exitToMain() {
        exitRequested = true;
        AppUtils.launch(this, MainActivity.class, true);
    }

}
