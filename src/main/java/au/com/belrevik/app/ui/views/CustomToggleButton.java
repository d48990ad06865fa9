/*
 * A toggle button whose toggle can be switched off. While disableToggle is true, toggle does
 * nothing, so a click leaves the state unchanged but setChecked still works.
 */
package au.com.belrevik.app.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class CustomToggleButton extends ToggleButton {

    public CustomToggleButton(Context context) {
        super(context);
    }

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private boolean disableToggle = false;

    public void setDisableToggle(boolean disableToggle) {
        this.disableToggle = disableToggle;
    }

    public void toggle() {
        if (!disableToggle) {
            super.toggle();
        }
    }
}
