/*
 * Guides the user through inclinometer calibration as a fixed sequence of pages: intro, step 1,
 * step 2, a ten-second countdown and a finish page. Yes advances currentStep by one, and setPage
 * redraws the title, body and buttons, then calls sendCommand for the new step. Entering step 2
 * resets calibration and starts calibration step 1, and entering the countdown starts calibration
 * step 2. When the countdown ends, it moves to the finish page on its own. On the finish page,
 * accept closes the screen and redo returns to step 1.
 */
package au.com.belrevik.app.ui.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import au.com.belrevik.app.App;
import au.com.belrevik.app.R;
import au.com.belrevik.app.calibration.CountDownAnimation;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.serial.modules.ARBModuleInclinometer;
import au.com.belrevik.app.serial.packets.ARBPacket;
import au.com.belrevik.app.serial.packets.ARBPacketCommandSetValue;

public class CalibrationActivity extends ActivityOverLock{
    /**
     * The steps are consecutive and the flow moves forward with ++, so these values are also the
     * page order. Inserting a step means renumbering the ones after it.
     */
    private final static int STEP_INTRO = 0;
    private final static int STEP_1 = 1;
    private final static int STEP_2 = 2;
    private final static int STEP_COUNTDOWN = 3;
    private final static int STEP_FINISH = 4;

    private int currentStep = STEP_INTRO;

    private ScrollView scrollView;
    private TextView bodyText, titleText, countdownText;
    private Button yesButton, noButton;

    private CountDownAnimation countDownAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calibrate);

        scrollView = (ScrollView) findViewById(R.id.calibrate_scrollview);
        bodyText = (TextView) findViewById(R.id.calibration_body_text);
        titleText = (TextView) findViewById(R.id.calibrate_title);
        countdownText = (TextView) findViewById(R.id.calibration_countdown);

        noButton = (Button) findViewById(R.id.calibration_no);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The no button is visible only on the intro and finish pages. On the intro it
                // closes the screen, and on the finish page it acts as redo.
                switch(currentStep){
                    case STEP_FINISH:
                        currentStep = STEP_1;       //Reset
                        setPage(currentStep);
                        break;
                    case STEP_2: return;            //Don't do anything
                    // Also covers step 1 and the countdown, where the button is hidden.
                    default: finish();
                }
            }
        });

        yesButton = (Button) findViewById(R.id.calibration_yes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // On the finish page, yes is the accept button. It closes the screen without
                // sending any further command.
                if(currentStep == STEP_FINISH){
                    finish();
                    return;
                }
                //Move to the next step
                processNext();
            }
        });

        // Draws the intro. sendCommand sends nothing for STEP_INTRO.
        setPage(currentStep);

    }

    /**
     * Before the switch, scroll and both buttons are reset to visible with the default labels, so
     * each case only overrides what differs.
     */
    private void setPage(int step) {
        Resources r = App.getInstance().getResources();
        String title ="", body="";
        String yesString = r.getString(R.string.calibrate_button_yes);      //Default strings
        String noString = r.getString(R.string.calibrate_button_no);
        scrollView.scrollTo(0,0);
        yesButton.setVisibility(View.VISIBLE);
        noButton.setVisibility(View.VISIBLE);

        switch(step){
            case STEP_INTRO:

                title = r.getString(R.string.calibrate_intro_title);
                // Twelve resource lines are joined with blank lines between groups. The number of
                // %s placeholders must stay equal to the twelve arguments.
                body = String.format("%s\n" +
                    "%s\n" +
                    "\n" +
                    "\n" +
                    "%s\n" +
                    "\n" +
                    "%s\n" +
                    "\n" +
                    "%s\n" +
                    "\n" +
                    "%s\n" +
                    "\n" +
                    "%s\n" +
                    "\n" +
                    "%s\n" +
                    "%s\n" +
                    "%s\n" +
                    "%s\n" +
                    "\n" +
                    "%s",

                    r.getString(R.string.calibrate_intro_body_line1),
                    r.getString(R.string.calibrate_intro_body_line2),
                    r.getString(R.string.calibrate_intro_body_line3),
                    r.getString(R.string.calibrate_intro_body_line4),
                    r.getString(R.string.calibrate_intro_body_line5),
                    r.getString(R.string.calibrate_intro_body_line6),
                    r.getString(R.string.calibrate_intro_body_line7),
                    r.getString(R.string.calibrate_intro_body_line8),
                    r.getString(R.string.calibrate_intro_body_line9),
                    r.getString(R.string.calibrate_intro_body_line10),
                    r.getString(R.string.calibrate_intro_body_line11),
                    r.getString(R.string.calibrate_intro_body_line12)
                );

                break;
            case STEP_1:
                title = r.getString(R.string.calibrate_step1_title);
                body = r.getString(R.string.calibrate_step1_body);
                yesString = r.getString(R.string.calibrate_button_next);
                // Step 1 offers only a Next button.
                noButton.setVisibility(View.GONE);
                break;
            case STEP_2:
                title = r.getString(R.string.calibrate_step2_title);
                body = String.format("%s\n" +
                                     "\n" +
                                     "%s\n" +
                                     "\n" +
                                     "%s\n" +
                                     "\n" +
                                     "%s\n" +
                                     "\n" +
                                     "%s\n" +
                                     "\n" +
                                     "%s",
                    r.getString(R.string.calibrate_step2_body_line1),
                    r.getString(R.string.calibrate_step2_body_line2),
                    r.getString(R.string.calibrate_step2_body_line3),
                    r.getString(R.string.calibrate_step2_body_line4),
                    r.getString(R.string.calibrate_step2_body_line5),
                    r.getString(R.string.calibrate_step2_body_line6)
                );
                // Step 2's yes button is labelled Start. Pressing it enters the countdown, which
                // sends the step-2 calibration command.
                yesString = r.getString(R.string.calibrate_button_start);
                noButton.setVisibility(View.GONE);
                break;
            case STEP_COUNTDOWN:
                title = "";
                body = "";
                // The initial text matches the 10 passed to CountDownAnimation below.
                countdownText.setText("10");
                countdownText.setVisibility(View.VISIBLE);

                countDownAnimation = new CountDownAnimation(countdownText, 10);
                countDownAnimation.setCountDownListener(new CountDownAnimation.CountDownListener() {
                    @Override
                    public void onCountDownEnd(CountDownAnimation animation) {
                        // Advances from STEP_COUNTDOWN (3) to STEP_FINISH (4) without user input.
                        currentStep++;
                        setPage(currentStep);
                    }
                });

                // Shrinks to 40% around the view's centre while the alpha fades from 1 to 0.
                // AnimationSet(false) lets each animation keep its own interpolator.
                ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.4f, 1.0f, 0.4f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);

                AnimationSet animationSet = new AnimationSet(false);
                animationSet.addAnimation(scaleAnimation);
                animationSet.addAnimation(alphaAnimation);

                countDownAnimation.setAnimation(animationSet);
                countDownAnimation.start();
                // With both buttons hidden and back ignored, the user cannot leave or skip the
                // countdown.
                yesButton.setVisibility(View.GONE);
                noButton.setVisibility(View.GONE);
                break;
            case STEP_FINISH:
                title = r.getString(R.string.calibrate_finish_title);
                body = r.getString(R.string.calibrate_finish_body);
                yesString = r.getString(R.string.calibrate_button_accept);
                noString = r.getString(R.string.calibrate_button_redo);
                break;
        }

        bodyText.setText(body);
        titleText.setText(title);
        noButton.setText(noString);
        yesButton.setText(yesString);

        // Commands go out on every page entry. After redo, step 1 sends nothing, and pressing Next
        // then re-enters step 2, which resets calibration and starts over.
        sendCommand(currentStep);
    }

    private void processNext() {
        currentStep++;
        setPage(currentStep);
    }

    private void sendCommand(int currentStep) {
        switch(currentStep){
            case STEP_2:
                // Sends two set-value packets to the inclinometer module in this order:
                // reset-calibrated with 0, then calibrate step 1 with 1.
                ARBSerial.getInstance().sendMessage(new ARBPacketCommandSetValue(ARBPacket.MODULE_INCLINOMETER,ARBModuleInclinometer.INCLINOMETER_RESET_CALIBRATED,0));
                ARBSerial.getInstance().sendMessage(new ARBPacketCommandSetValue(ARBPacket.MODULE_INCLINOMETER,ARBModuleInclinometer.INCLINOMETER_CALIBRATE_STEP1,1));
                break;
            case STEP_COUNTDOWN:
                // Sent as the countdown page opens, before the countdown animation runs.
                ARBSerial.getInstance().sendMessage(new ARBPacketCommandSetValue(ARBPacket.MODULE_INCLINOMETER,ARBModuleInclinometer.INCLINOMETER_CALIBRATE_STEP2,1));
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored on step 2 and during the countdown, the two pages whose entry sends
        // calibration commands. On every other page, back closes the screen.
        if(currentStep ==STEP_COUNTDOWN || currentStep == STEP_2)
            return;
        else super.onBackPressed();
    }
}
