/*
 * A clickable frame layout that keeps its own checked flag and adds android's state_checked to its
 * drawable state. This lets the ThemeManager toggle background show the checked look. setChecked
 * redraws and notifies the optional listener. setCheckedSilent updates the flag and drawable state
 * only.
 */
package au.com.belrevik.app.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import au.com.belrevik.app.ThemeManager;

public class CheckableFrameLayout extends FrameLayout implements Themeable, SilentCheckable {

    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * setChecked is called during construction, so subclass overrides of it run before the
     * subclass's own fields are set.
     */
    public void init() {
        setClickable(true);
        updateThemeColor();
        setChecked(mChecked);
    }

    public void updateThemeColor() {

        if (!isInEditMode()) {
            setBackgroundDrawable(ThemeManager.getToggleButtonDrawable(getContext()));
        }
    }

    private boolean mChecked = false;

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        // Setting the same value is a no-op, so the listener fires only on a real change.
        if (checked != mChecked) {
            mChecked = checked;
            invalidate();
            refreshDrawableState();
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
            }
        }
    }

    /**
     * No listener call and no invalidate, which suits programmatic updates that must not echo back
     * as user changes.
     */
    public void setCheckedSilent(boolean checked) {
        if (checked != mChecked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    public void toggle() {
        setChecked(!mChecked);
    }

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so state_checked can be merged in without growing the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }


    public interface OnCheckedChangeListener {
        void onCheckedChanged(View view, boolean isChecked);
    }

    private OnCheckedChangeListener mOnCheckedChangeListener;

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

}
