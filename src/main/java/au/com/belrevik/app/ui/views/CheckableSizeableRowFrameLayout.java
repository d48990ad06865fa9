/*
 * A SizeableRowFrameLayout that implements Checkable by storing a flag and adding state_checked to
 * its drawable state. Selector backgrounds can therefore show the checked look. It has no
 * listener.
 */
package au.com.belrevik.app.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

public class CheckableSizeableRowFrameLayout extends SizeableRowFrameLayout implements Checkable {

    public CheckableSizeableRowFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean mChecked = false;

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        // Unchanged values skip the drawable-state refresh.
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

    @Override public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for state_checked, and it is filled only while checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

}
