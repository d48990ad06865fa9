/*
 * Frame layout with a fixed height worked out from the screen: each row is a sixth of the screen
 * height, and the view spans rowSpan rows, minus App.toPixels(2). init computes the height once,
 * and onMeasure forces it as EXACTLY, so the parent's height spec is ignored.
 */
package au.com.belrevik.app.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import au.com.belrevik.app.App;
import au.com.belrevik.app.R;

public class SizeableRowFrameLayout extends FrameLayout {

	private int rowSpan = 1;
    private int screenHeight;
    private float newHeight;
    private AttributeSet attrs = null;
	
	public SizeableRowFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.attrs = attrs;
        init();
	}

	public void init() {
        // Get the screen height in pixels
        screenHeight = this.getResources().getDisplayMetrics().heightPixels;

        // Without attributes, rowSpan stays 1.
        if (this.attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.SizeableRowFrameLayout,
                    0, 0);

            try {
                rowSpan = a.getInteger(0, 1);
            } finally {
                // Recycling in finally returns the TypedArray even if reading it throws.
                a.recycle();
            }
        }

        // Integer division happens before the multiply. For example, a 1920 px screen with rowSpan
        // 2 gives 320 × 2 = 640, minus App.toPixels(2); a 1000 px screen gives 166 per row.
        newHeight = (float) rowSpan * (screenHeight / 6) - App.toPixels(2);
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The cast drops any fraction of newHeight.
		int heightSpec = MeasureSpec.makeMeasureSpec((int) newHeight, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightSpec);
	}
	
}
