/*
 * Check box whose background drawable comes from ThemeManager, with a separate drawable for the
 * disabled state. Each constructor applies it, except in the layout editor preview.
 */
package au.com.belrevik.app.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import au.com.belrevik.app.ThemeManager;

public class ThemedCheckBox extends CheckBox implements Themeable {

    public ThemedCheckBox(Context context) {
        super(context);
        init();
    }

    public ThemedCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThemedCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (!isInEditMode()) {
            updateThemeColor();
        }
    }

    public void updateThemeColor() {
        // The enabled state is checked only when this runs, so a later setEnabled keeps the old
        // drawable until updateThemeColor is called again.
        if (isEnabled()) {
            setBackgroundDrawable(ThemeManager.getCheckBoxDrawable(getContext()));
        } else {
            setBackgroundDrawable(ThemeManager.getCheckBoxDisabledDrawable(getContext()));
        }
    }
}
