/*
 * Text view whose text color comes from the ThemeManager instance, or from ThemeManager.YELLOW in
 * the layout editor preview. The color is set at construction and again on each updateThemeColor
 * call.
 */
package au.com.belrevik.app.ui.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import au.com.belrevik.app.ThemeManager;

public class ThemedTextView extends AppCompatTextView implements Themeable {

    public ThemedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThemedTextView(Context context) {
        super(context);
        init();
    }

    public ThemedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        updateThemeColor();
    }

    public void updateThemeColor() {
        // The preview branch avoids calling the ThemeManager instance.
        if (isInEditMode()) {
            setTextColor(ThemeManager.YELLOW);
        } else {
            setTextColor(ThemeManager.getInstance().getThemeColor());
        }
    }
}
