/*
 * Seek bar that tints its progress and thumb drawables with the theme color using SRC_ATOP, both
 * at construction and on each updateThemeColor call.
 */
package au.com.belrevik.app.ui.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import au.com.belrevik.app.ThemeManager;

public class ThemedSeekBar extends SeekBar implements Themeable {

    /**
     * Holds the drawable last passed to setThumb, which getThumb returns.
     */
    public Drawable mThumb;

    public ThemedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        updateThemeColor();
    }

    @Override
    public Drawable getThumb() {
        // Returns the stored drawable instead of asking the superclass.
        return mThumb;
    }

    @Override
    public void setThumb(Drawable thumb) {
        mThumb = thumb;
        super.setThumb(thumb);
    }

    @Override
    public void updateThemeColor() {
        getProgressDrawable().setColorFilter(ThemeManager.getInstance().getThemeColor(), PorterDuff.Mode.SRC_ATOP);
        // The thumb is tinted through getThumb, so it depends on setThumb having stored a
        // drawable.
        getThumb().setColorFilter(ThemeManager.getInstance().getThemeColor(), PorterDuff.Mode.SRC_ATOP);
    }
}
