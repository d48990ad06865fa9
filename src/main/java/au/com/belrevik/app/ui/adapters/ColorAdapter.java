/*
 * Backs an adapter view of ThemeManager's palette with one swatch per colour. A tick is shown on
 * the colour that matched the current theme colour when the adapter was built.
 */
package au.com.belrevik.app.ui.adapters;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;

public class ColorAdapter extends BaseAdapter {

    /**
     * Stays 0, marking the first colour, when the theme colour is not in the palette. It is not
     * updated after construction.
     */
    private int selectedPos = 0;

    public ColorAdapter() {
        for (int k = 0; k < ThemeManager.colors.length; k++) {
            if (ThemeManager.getInstance().getThemeColor() == ThemeManager.colors[k]) {
                selectedPos = k;
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return ThemeManager.colors.length;
    }

    @Override
    public Integer getItem(int position) {
        return ThemeManager.colors[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.dialog_colour_item, parent, false);
        }

        // Fill the data
        ImageView image = (ImageView) view.findViewById(R.id.image);
        // The swatch is the item colour painted as the image's background.
        image.setBackgroundDrawable(new ColorDrawable(getItem(position)));

        ImageView img = (ImageView) view.findViewById(R.id.selected_image);
        img.setVisibility((position == selectedPos) ? View.VISIBLE : View.INVISIBLE);

        return view;
    }
}
