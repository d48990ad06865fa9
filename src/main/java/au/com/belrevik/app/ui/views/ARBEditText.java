/*
 * An edit text that stays unfocusable until it is long-pressed, then opens one of three editors
 * depending on its tag and input type. A "time" tag opens a time picker dialog. A numeric-only
 * input type inside a BaseActivity launches the custom keyboard activity. Anything else gets the
 * system soft keyboard. loseFocus runs on attach, on release of the back key and shortly after a
 * done, go or next action. It puts back the text captured when editing began if a text field was
 * left empty, then makes the view unfocusable again.
 */
package au.com.belrevik.app.ui.views;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TimePicker;

import au.com.belrevik.app.App;
import au.com.belrevik.app.GlobalSettingsHub;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.clock.ClockHub;
import au.com.belrevik.app.ui.activities.BaseActivity;
import au.com.belrevik.app.ui.activities.CustomKeyboardActivity;

public class ARBEditText extends AppCompatEditText implements Themeable {

    /**
     * Text captured at the start of showKeyboard. loseFocus restores it when a text-class field is
     * left empty, so clearing a field and leaving does not keep a blank value.
     */
    String originalText;

    public interface SelectTimeDelegate {
        void selectedTime(int newValue, int type);
    }

    public ARBEditText(Context context) {
        super(context);
        init();
    }

    public ARBEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ARBEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        updateThemeColor();
    }


    /**
     * A back key release ends editing here, before the input method sees the key. The event is
     * then passed on through dispatchKeyEvent.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            if(event.getAction() == KeyEvent.ACTION_UP) {
                loseFocus();
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Starting unfocusable means an ordinary tap does not open any editor. The long press set here
     * is the only entry into showKeyboard from touch.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        loseFocus();
        setOnLongClickListener(view -> {
            showKeyboard();
            return true;
        });

        setOnClickListener(null);
    }

    public void showKeyboard() {

        // A disabled view opens nothing and leaves originalText unchanged.
        if (!isEnabled()) return;
        originalText = getText().toString();

        Object tag = getTag();
        // The pressure tag swaps in the globally configured input type before any editor is
        // chosen. The numeric check further down therefore sees the pressure setting, not the type
        // from the layout.
        if (tag != null && tag instanceof String && tag.equals(App.getInstance().getString(R.string.used_for_inputting_pressure))) {
            setInputType(GlobalSettingsHub.getInstance().getPressureInputType());
        }

        if (tag != null && tag instanceof String && tag.equals("time")){
            ClockHub clockHub = ClockHub.getInstance();
            int storedAlarmTime = clockHub.getStoredAlarmTime();
            // The stored time is split into whole hours and leftover minutes, so 450 becomes 7 and
            // 30.
            int hours = storedAlarmTime/60;
            int minutes = storedAlarmTime%60;
            boolean is24Hour = clockHub.getBoolValue(ClockHub.Key.ClockUse24Hour);

            TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(),
                    new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay,
                                      int minute) {
                    // The delegate receives the hour as its first argument and the minute as its
                    // second. With no delegate set, the chosen time is dropped.
                    if (selectTimeDelegate != null){
                        selectTimeDelegate.selectedTime(hourOfDay, minute);
                    }
                }
            }, hours, minutes, is24Hour);
            timePickerDialog.setTitle(getResources().getString(R.string.clock_alarm_select_time));
            timePickerDialog.show();
            // Returning here skips gainFocus, so the field itself never takes focus for a time
            // selection.
            return;
        }

        gainFocus();

        // Non-text numeric fields use the custom keyboard activity
        if (getContext() instanceof BaseActivity &&
                (getInputType() & InputType.TYPE_CLASS_TEXT) == 0 &&
                ((getInputType() & InputType.TYPE_CLASS_NUMBER) == InputType.TYPE_CLASS_NUMBER ||
                (getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) == InputType.TYPE_NUMBER_FLAG_DECIMAL ||
                (getInputType() & InputType.TYPE_NUMBER_FLAG_SIGNED) == InputType.TYPE_NUMBER_FLAG_SIGNED)) {
            // This view's input filters are copied into the shared static field before the
            // activity starts. A type of TYPE_CLASS_NUMBER with the decimal flag passes the check
            // above, while plain TYPE_CLASS_TEXT (value 1) does not.
            filters = getFilters();
            Intent intent = new Intent(getContext(), CustomKeyboardActivity.class);
            // The extras carry the input type, this view's id and its current text. Request code
            // 500 identifies this request when the activity's result comes back.
            intent.putExtra("input_type", getInputType());
            intent.putExtra("view_id", getId());
            intent.putExtra("value", getText() == null ? "" : getText().toString()); // put current value into the keyboard view
            // getContext() MUST be an Activity Context
            ((Activity)getContext()).startActivityForResult(intent, 500);
        } else {
            // Selecting everything means the first keystroke replaces the old value.
            selectAll();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this, 0);
            // The listener is replaced on every call. Returning false lets the default
            // editor-action handling still run.
            setOnEditorActionListener((view, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
                    // Lose focus shortly after the editor action
                    new Handler().postDelayed(this::loseFocus, 50);
                }
                return false;
            });
        }
    }

    /**
     * Static, so every instance shares one array, and the last numeric field opened overwrites it.
     */
    public static InputFilter[] filters = new InputFilter[0];



    /**
     * Focusability must be switched on before requestFocus, because loseFocus turns it off and an
     * unfocusable view cannot take focus.
     */
    public void gainFocus() {

        setFocusableInTouchMode(true);
        setFocusable(true);
        requestFocus();
    }

    public void loseFocus() {

        // The empty-text restore applies only when the input type has the text class bit. Numeric
        // fields keep whatever they hold.
        if ((getInputType() & InputType.TYPE_CLASS_TEXT) == InputType.TYPE_CLASS_TEXT) {

            if(getText().toString().isEmpty()){

                if(originalText != null) {

                    setText(originalText);
                }
            }
        }

        clearFocus();
        setFocusableInTouchMode(false);
        setFocusable(false);
    }

    public void updateThemeColor() {

        // With no background there is nothing to tint.
        if (getBackground() == null) return;
        int themeColor ;

        // In the layout editor a fixed yellow is used instead of the ThemeManager singleton.
        if (isInEditMode()) {
            themeColor = ThemeManager.YELLOW;
        } else {
            themeColor = ThemeManager.getInstance().getThemeColor();
        }

        getBackground().setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
    }

    SelectTimeDelegate selectTimeDelegate;
    public void setSelectTimeDelegate(SelectTimeDelegate selectTimeDelegate){
        this.selectTimeDelegate = selectTimeDelegate;
    }
}
