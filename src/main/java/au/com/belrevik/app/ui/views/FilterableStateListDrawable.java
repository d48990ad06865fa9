package au.com.belrevik.app.ui.views;

import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;

/**
 * A StateListDrawable whose entries may each carry a colour filter. The filter of an entry is
 * applied when that entry is selected, so one drawable can be added under several states with
 * different filters.
 */
public class FilterableStateListDrawable extends StateListDrawable {

    private int currentIndex = -1;
    private int childCount = 0;
    private SparseArray<ColorFilter> filterMap;

    public FilterableStateListDrawable() {
        super();
        filterMap = new SparseArray<>();
    }

    @Override
    public void addState(int[] stateSet, Drawable drawable) {
        super.addState(stateSet, drawable.mutate());
        childCount++;
    }

    public void addState(int[] stateSet, Drawable drawable, ColorFilter colorFilter) {
        // The filter is stored before the entry is added, since adding may select it at once.
        filterMap.put(childCount, colorFilter);
        addState(stateSet, drawable);
    }

    @Override
    public boolean selectDrawable(int index) {
        boolean changed = super.selectDrawable(index);
        // selectDrawable also runs from the super constructor, before the map exists.
        if (filterMap != null && (changed || index != currentIndex)) {
            currentIndex = index;
            Drawable current = getCurrent();
            if (current != null) {
                current.setColorFilter(index < 0 ? null : filterMap.get(index));
            }
        }
        return changed;
    }
}
