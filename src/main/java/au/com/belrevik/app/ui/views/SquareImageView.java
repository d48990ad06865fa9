/*
 * Image view that sizes itself square from the width alone: onMeasure uses the default width for
 * the width spec as the height too.
 */
package au.com.belrevik.app.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Custom image view that maintains a square aspect ratio
 */
public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        this.setMeasuredDimension(width, width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The width is passed on as the new height, so listeners see a square size.
        super.onSizeChanged(w, w, oldw, oldh);
    }
}
