/*
 * An icon-only checkable button that shows the on or off drawable from the AccessoryImageButton
 * styleable attributes. It swaps the drawable on every checked change, silent or not, and toggles
 * on click. tint and removeTint set or clear a colour filter on the image.
 */
package au.com.belrevik.app.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import au.com.belrevik.app.R;

public class AccessoryImageButton extends CheckableFrameLayout {

    private ImageView imageView;
    private Drawable onDrawable;
    private Drawable offDrawable;

    public AccessoryImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init( attrs );
    }

    public void init(AttributeSet attrs) {

        imageView = new ImageView(getContext());
        addView(imageView);

        if (attrs != null) {

            TypedArray typedArray;
            typedArray = getContext().obtainStyledAttributes(
                    attrs,
                    R.styleable.AccessoryImageButton,
                    0, 0
            );

            // Index 1 is the on drawable and index 0 the off drawable, matching AccessoryButton.
            onDrawable = typedArray.getDrawable(1);
            offDrawable = typedArray.getDrawable(0);

            imageView.setImageDrawable(  isChecked() ? onDrawable : offDrawable  );
            typedArray.recycle();
        }
    }

    @Override
    public void toggle() {
        super.toggle();
        imageView.setImageDrawable(  isChecked() ? onDrawable : offDrawable  );
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        // The image view can be null here because CheckableFrameLayout's constructor calls
        // setChecked before init runs.
        if (imageView != null) {
            imageView.setImageDrawable(  isChecked() ? onDrawable : offDrawable  );
        }
    }

    @Override
    public void setCheckedSilent(boolean checked) {
        super.setCheckedSilent(checked);

        if (imageView != null) {
            imageView.setImageDrawable(  isChecked() ? onDrawable : offDrawable  );
        }
    }

    @Override
    public boolean performClick() {
        // The state is toggled first, so click listeners see the new value.
        toggle();
        return super.performClick();
    }

    /**
     * The filter is set on the ImageView, so it stays in place when checked changes swap the
     * drawable.
     */
    public void tint(int colour) {
        imageView.setColorFilter(colour);
    }

    public void removeTint() {
        imageView.clearColorFilter();
    }
}
