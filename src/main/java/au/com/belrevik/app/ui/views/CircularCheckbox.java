/*
 * A checkbox drawn with theme-coloured circular icons. updateThemeColor installs the ThemeManager
 * circular drawable, while every setChecked replaces it with a freshly loaded icon. The checked
 * icon is tinted with the theme colour and the unchecked one is left untinted.
 */
package au.com.belrevik.app.ui.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;

public class CircularCheckbox extends CheckBox implements Themeable {

    public CircularCheckbox(Context context) {
        super(context);
        init();
    }

    public CircularCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init(){
        updateThemeColor();
    }

    public void updateThemeColor(){

        // This runs after the CheckBox constructor, so this drawable stays in place until
        // setChecked is next called.
        setButtonDrawable(ThemeManager.getCircularCheckboxDrawable(getContext()));
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        // New drawables are loaded on every call. The tint therefore uses the theme colour current
        // at that moment.
        Drawable drawableEnabled = getResources().getDrawable(R.drawable.ic_input_status_checked);
        int themeColor = ThemeManager.getInstance().getThemeColor();
        drawableEnabled.setColorFilter(new PorterDuffColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP));
        Drawable drawableDisabled = getResources().getDrawable(R.drawable.ic_input_status_unchecked);

        Drawable newDrawable = checked ? drawableEnabled : drawableDisabled;
        setButtonDrawable(newDrawable);
    }
}
