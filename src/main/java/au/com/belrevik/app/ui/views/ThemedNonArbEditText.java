/*
 * Edit text that tints its background drawable with the theme color using a SRC_ATOP color filter.
 * The tint is applied at construction and again on each updateThemeColor call.
 */
package au.com.belrevik.app.ui.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.EditText;

import au.com.belrevik.app.ThemeManager;

/**
 * Themed EditTexts that can have their color set by ThemeManager
 */
public class ThemedNonArbEditText extends EditText implements Themeable {

    public ThemedNonArbEditText(Context context) {
        super(context);
        init();
    }

    public ThemedNonArbEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThemedNonArbEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        updateThemeColor();
    }

    public void updateThemeColor() {
        // The preview uses the fixed ThemeManager.YELLOW and does not touch the ThemeManager
        // instance.
        if (isInEditMode()) {
            // SRC_ATOP paints the color only where the background is opaque, so the drawable keeps
            // its shape.
            getBackground().setColorFilter(ThemeManager.YELLOW, PorterDuff.Mode.SRC_ATOP);
        } else {
            getBackground().setColorFilter(ThemeManager.getInstance().getThemeColor(), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
