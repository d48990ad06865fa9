/*
 * Image button that takes its background from ThemeManager's red button drawable whenever
 * updateThemeColor is called.
 */
package au.com.belrevik.app.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import au.com.belrevik.app.ThemeManager;

public class RedImageButton extends AccessoryImageButton {
    public RedImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void updateThemeColor()
    {
        // The drawable is not applied in the layout editor preview, where isInEditMode is true.
        if (!isInEditMode())
        {
            setBackgroundDrawable(ThemeManager.getRedButtonDrawable(getContext()));
        }
    }
}
