/*
 * A checkable button showing a label followed by an icon in one horizontal row. The label, its
 * colour and the on and off icons are read from the AccessoryImageButton styleable attributes. A
 * click goes through performClick, which toggles; every change of checked or enabled state then
 * re-picks the icon and the text colour. When enabled, the text is light while unchecked and dark
 * while checked; when disabled, both icon and text are filtered dark.
 */
package au.com.belrevik.app.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.belrevik.app.App;
import au.com.belrevik.app.R;

public class AccessoryButton extends CheckableFrameLayout {

    private ImageView imageView;
    private Drawable onDrawable;
    private Drawable offDrawable;
    private String buttonText;
    private int textColor;
    private TextView textView;

    public AccessoryButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public void init(AttributeSet attrs) {

        imageView = new ImageView(getContext());
        // Each side of the icon gets the padding that App.toPixels(12) returns.
        int padding = App.toPixels(12);
        imageView.setPadding(padding, padding, padding, padding);

        textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_medium));

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(textView);
        linearLayout.addView(imageView);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 gives the label the spare width of the row, which pushes the icon to its end.
        linearParams.weight = 1;
        textView.setLayoutParams(linearParams);
        addView(linearLayout);

        if (attrs != null) {

            TypedArray typedArray;
            typedArray = getContext().obtainStyledAttributes(
                    attrs,
                    R.styleable.AccessoryImageButton,
                    0, 0
            );

            // Styleable indexes 0 to 3 hold the off icon, the on icon, the label and the label
            // colour. The colour defaults to white when the attribute is absent.
            buttonText = typedArray.getString(2);
            textColor = typedArray.getColor(3, Color.WHITE);
            onDrawable = typedArray.getDrawable(1);
            offDrawable = typedArray.getDrawable(0);

            textView.setText(buttonText);
            textView.setTextColor(textColor);
            imageView.setImageDrawable(  isChecked() ? onDrawable : offDrawable  );
            // The layout editor always previews the on icon.
            if (isInEditMode()) {
                imageView.setImageDrawable(onDrawable);
            }
            typedArray.recycle();
        }
    }

    /**
     * The label is stored even before the text view exists, but only an existing text view is
     * updated.
     */
    public void setText(String text) {

        buttonText = text;

        if (textView != null) {
            textView.setText(buttonText);
        }

    }

    @Override
    public void toggle() {
        super.toggle();
        // super.toggle already goes through the overridden setChecked, which sets the icon; this
        // sets it again.
        imageView.setImageDrawable(  isChecked() ? onDrawable : offDrawable  );
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        // CheckableFrameLayout's constructor calls setChecked before this class creates its views,
        // so both views can still be null here.
        if (imageView != null) {
            imageView.setImageDrawable(  isChecked() ? onDrawable : offDrawable  );
        }

        if(textView != null) {
            // Light text only for unchecked and enabled; a checked or disabled button shows dark
            // text.
            if(!isChecked() && isEnabled()) {
                textView.setTextColor(getResources().getColor(R.color.text_light));
            } else {
                textView.setTextColor(getResources().getColor(R.color.text_dark));
            }
        }
    }

    @Override
    public void setCheckedSilent(boolean checked) {
        super.setCheckedSilent(checked);

        if (imageView != null) {
            imageView.setImageDrawable(  isChecked() ? onDrawable : offDrawable  );
        }

        if(textView != null) {
            if(!isChecked() && isEnabled()) {
                textView.setTextColor(getResources().getColor(R.color.text_light));
            } else {
                textView.setTextColor(getResources().getColor(R.color.text_dark));
            }
        }
    }

    /**
     * A disabled button filters the icon and the text dark. Enabling clears the filter and
     * re-applies the icon and text colour for the current checked state.
     */
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);
        if( !enabled ) {
            imageView.setColorFilter(getResources().getColor(R.color.text_dark));
            textView.setTextColor(getResources().getColor(R.color.text_dark));
        } else {
            imageView.setImageDrawable(  isChecked() ? onDrawable : offDrawable  );
            imageView.setColorFilter(null);

            textView.setTextColor( isChecked() ? getResources().getColor(R.color.text_dark) : getResources().getColor(R.color.text_light));
        }
    }

    @Override
    public boolean performClick() {
        // Toggling before super.performClick means click listeners already see the new checked
        // state.
        toggle();
        return super.performClick();
    }
}
