/*
 * Text view acting as a sensor button with five states. setButtonState sets its colors and its
 * enabled, selected and activated flags, and shows or hides an optional linked ARBEditText whose
 * text is copied onto the button. FLASHING runs an endless color animation between light grey and
 * the theme color. That animation is cancelled on every state change and on detach, and restarted
 * on attach if the state is still FLASHING. getParameterSensorIdPosition turns the view's id and a
 * mode position into a number.
 */
package au.com.belrevik.app.ui.views;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;

public class TpmsSensorButton extends AppCompatTextView {
    public enum State { DISABLED, DISABLED_EDITABLE, OFF, ON, FLASHING }

    private static final String TAG = "TpmsSensorButton";

    /**
     * Starts as OFF without OFF styling being applied, and setButtonState(OFF) on a new button
     * returns early because the state is unchanged.
     */
    private State buttonState = State.OFF;

    /**
     * Optional linked field; when null, every edit-text step is skipped.
     */
    private ARBEditText editText;

    /**
     * Zero means no modes, so getParameterSensorIdPosition ignores buttonPosition.
     */
    private int tpmsType = 0;
    private int selectedMode = -1;

    /**
     * Non-null only while a flashing animation exists.
     */
    private ValueAnimator colorAnimation;

    public TpmsSensorButton(Context context) {
        super(context);
    }

    public TpmsSensorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TpmsSensorButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEditText(ARBEditText editText) {
        this.editText = editText;
    }

    public void setTpmsType(int tpmsType) {
        this.tpmsType = tpmsType;
    }

    public void setSelectedMode(int mode) {
        this.selectedMode = mode;
    }

    /**
     * Each of the six listed ids gives a base from 50 to 60 in steps of 2; any other id leaves -1.
     * When tpmsType is not zero, positions 1, 2 and 3 add 12, 24 and 36, and other positions add
     * nothing. For example, rear left (54) at position 2 gives 78; an unlisted id at position 1
     * gives 11.
     */
    public int getParameterSensorIdPosition(int buttonPosition) {
        int sensorPosition = -1;

        switch (this.getId()) {
            case R.id.tpms_setting_front_left:
                sensorPosition = 50;
                break;
            case R.id.tpms_setting_front_right:
                sensorPosition = 52;
                break;
            case R.id.tpms_setting_rear_left:
                sensorPosition = 54;
                break;
            case R.id.tpms_setting_rear_right:
                sensorPosition = 56;
                break;
            case R.id.tpms_setting_spare_1:
                sensorPosition = 58;
                break;
            case R.id.tpms_setting_spare_2:
                sensorPosition = 60;
                break;
        }

        // There are sensor modes
        if (tpmsType != 0) {
            if (1 == buttonPosition) {          // Position 1 is mode 1
                sensorPosition += 12;
            } else if (2 == buttonPosition) {   // Position 2 is mode 2
                sensorPosition += 24;
            } else if (3 == buttonPosition) {   // Position 3 is mode 3
                sensorPosition += 36;
            }
        }
        return sensorPosition;
    }

    /** Button State Methods */

    public State getButtonState() {
        return buttonState;
    }

    public void setButtonState(State buttonState) {
        // Returning early keeps a running flash from being restarted by a repeated call.
        if (this.buttonState == buttonState) {
            return;
        }

        // Cancelling before restyling stops the old animation from repainting over the new
        // background.
        if (colorAnimation != null) {
            colorAnimation.cancel();
            colorAnimation = null;
        }

        this.buttonState = buttonState;

        // Hide the edit field unless editing is allowed
        if (buttonState != State.DISABLED_EDITABLE && editText != null) {
            editText.setVisibility(View.INVISIBLE);
            setText(editText.getText().toString());
        }

        switch (this.buttonState) {
            case OFF:
                setActivated(false);
                setSelected(false);
                setEnabled(true);
                setCtrlTextColor(getResources().getColor(R.color.text_light));
                setBackgroundColor(getResources().getColor(R.color.light_grey));
                break;
            case ON:
                setActivated(true);
                setSelected(true);
                setEnabled(true);
                setBackgroundColor(ThemeManager.getInstance().getThemeColor());
                setCtrlTextColor(getResources().getColor(R.color.text_dark));
                break;
            case FLASHING:
                // FLASHING sets no background color, because the animator paints it, and leaves
                // the activated and selected flags as they were.
                setEnabled(false);
                setCtrlTextColor(getResources().getColor(R.color.text_dark));
                animateButtonColor();
                break;

            // After clearing the button text and showing the field, this case falls through into
            // the DISABLED styling.
            case DISABLED_EDITABLE:
                // If this button has an edit field, enable editing and fallthrough to disabled
                if (hasEditText()) {
                    setText("");
                    editText.setVisibility(View.VISIBLE);
                }
		    case DISABLED:
                setBackgroundColor(getResources().getColor(R.color.dark_grey));
                setCtrlTextColor(getResources().getColor(R.color.text_disabled));
                setEnabled(false);

                break;
        }
    }

    public boolean hasEditText() {
        return editText != null;
    }

    /**
     * Keeps the button and its linked field in the same text color.
     */
    private void setCtrlTextColor(int color) {
        setTextColor(color);

        if (editText != null) {
            editText.setTextColor(color);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching cancels the animation, so a button still in FLASHING starts it again here.
        if (buttonState == State.FLASHING && colorAnimation == null) {
            animateButtonColor();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops the animator from updating a view that is no longer attached.
        if (colorAnimation != null) {
            colorAnimation.cancel();
            colorAnimation = null;
        }
        super.onDetachedFromWindow();
    }

    /** Animate Button Color **/

    private void animateButtonColor() {
        // Goes from light grey to the theme color over 1250 ms, then reverses, repeating forever.
        // A full grey-to-grey cycle takes 2500 ms. It runs until setButtonState cancels it or the
        // button is detached from the window.
        int c1 = ThemeManager.getInstance().getThemeColor();
        // Both colors are read once at the start, so a theme change during flashing shows only
        // after the animation is restarted.
        int c2 = this.getResources().getColor(R.color.light_grey);

        // Animates from grey (c2) to the theme color (c1).
        colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), c2, c1);
        colorAnimation.setRepeatCount(ValueAnimator.INFINITE);
        colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
        colorAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        colorAnimation.setDuration(1250);

        // ArgbEvaluator yields a boxed ARGB int, and each frame sets it as the background.
        colorAnimation.addUpdateListener(animator -> setBackgroundColor((Integer) animator.getAnimatedValue()));
        colorAnimation.start();

    }
}
