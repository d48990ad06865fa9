/*
 * Radio button whose button drawable is rebuilt from resources each time setChecked runs. The
 * checked drawable is tinted with the theme color and the unchecked one with opaque black, both
 * with SRC_ATOP, and the padding is set to 24 px.
 */
package au.com.belrevik.app.ui.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;

public class ThemedRadioButton extends RadioButton implements Themeable {

    public ThemedRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        // The super call comes first, so isChecked inside updateThemeColor reads the new state.
        super.setChecked(checked);
        updateThemeColor();
    }

    public void updateThemeColor() {
        // Both drawables are loaded and tinted on every call, even though only one is used.
        Drawable radioOnDrawable = getContext().getResources().getDrawable(R.drawable.apptheme_btn_radio_on_holo_light);
        Drawable radioOffDrawable = getContext().getResources().getDrawable(R.drawable.apptheme_btn_radio_off_holo_light);

        PorterDuffColorFilter cf = new PorterDuffColorFilter(ThemeManager.getInstance().getThemeColor(), PorterDuff.Mode.SRC_ATOP);

        // 0xff000000 is fully opaque black in ARGB.
        radioOffDrawable.setColorFilter(0xff000000, PorterDuff.Mode.SRC_ATOP);
        radioOnDrawable.setColorFilter(cf);

        if (isChecked()) {
            setButtonDrawable(radioOnDrawable);
            // The padding is in pixels and is the same in both branches.
            setCompoundDrawablePadding(24);
        } else {
            setButtonDrawable(radioOffDrawable);
            setCompoundDrawablePadding(24);
        }
    }
}
