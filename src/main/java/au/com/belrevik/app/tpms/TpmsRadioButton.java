/*
 * Radio button whose text colour follows its state: dark when enabled and checked, light when
 * enabled and unchecked, and the disabled colour when not enabled.
 */
package au.com.belrevik.app.tpms;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import au.com.belrevik.app.R;

public class TpmsRadioButton extends AppCompatRadioButton {

    public TpmsRadioButton(Context context) {
        super(context);
    }

    public TpmsRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TpmsRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        int color;
        if (enabled) {
            color = isChecked() ? R.color.text_dark : R.color.text_light;
        } else {
            color = R.color.text_disabled;
        }

        setTextColor(getResources().getColor(color));
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        // Reapplies the colour for the new checked state by calling setEnabled with the current
        // enabled value.
        setEnabled(isEnabled());
    }
}
