/*
 * Linear layout with a fixed height worked out from the screen: each row is a sixth of the screen
 * height, and the view spans rowSpan rows, minus App.toPixels(2). rowSpan comes from the
 * SizeableRowFrameLayout styleable, so one attribute sizes both layout types. onMeasure applies
 * the height computed in init as EXACTLY, whatever the parent asks.
 */
package au.com.belrevik.app.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import au.com.belrevik.app.App;
import au.com.belrevik.app.R;

public class SizeableRowLinearLayout extends LinearLayout {


    private int rowSpan = 1;
    private int screenHeight;
    private float newHeight;
    private AttributeSet attrs = null;

    public SizeableRowLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.attrs = attrs;
        init();
    }

    public void init() {
        // Get the screen height in pixels
        screenHeight = this.getResources().getDisplayMetrics().heightPixels;

        // With no attributes, rowSpan keeps its default of 1.
        if (this.attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.SizeableRowFrameLayout,
                    0, 0);

            try {
                rowSpan = a.getInteger(0, 1);
            } finally {
                a.recycle();
            }
        }

        // Example: a 1280 px screen with rowSpan 3 gives 1280/6 = 213 (integer division), times 3
        // = 639, minus App.toPixels(2).
        newHeight = (float) rowSpan * (screenHeight / 6) - App.toPixels(2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The child layout still uses the parent's width spec; only the height is replaced.
        int heightSpec = MeasureSpec.makeMeasureSpec((int) newHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightSpec);
    }

}
