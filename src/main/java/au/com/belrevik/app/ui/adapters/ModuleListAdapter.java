/*
 * Lists ModuleRegistry's checklist modules in two modes. In selection mode every row is enabled
 * and shows a checkbox reflecting whether its module is installed. Otherwise only installed
 * modules whose type differs from excludedModuleType are enabled, and the other rows are dimmed.
 * getView and isEnabled both read inModuleSelectionMode, so rows drawn before the flag changes
 * keep their old look until they are redrawn.
 */
package au.com.belrevik.app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belrevik.app.Module;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;

public class ModuleListAdapter extends BaseAdapter {

    /**
     * Public and read on every getView and isEnabled call.
     */
    public boolean inModuleSelectionMode;
    /**
     * Module type that cannot be picked outside selection mode.
     */
    public int excludedModuleType;

    public ModuleListAdapter(int excludedModuleType) {
        this.excludedModuleType = excludedModuleType;
    }

    @Override
    public int getCount() {
        return ModuleRegistry.getInstance().checklistModules.size();
    }

    /**
     * Always null; the row's module id is carried in the view tag set in getView instead.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.item_module_list, parent, false);
        }

        // Fill the data
        Module module = ModuleRegistry.getInstance().checklistModules.get(position);

        int moduleId = ModuleRegistry.getInstance().getIdForModule(module);
        // The registry id is stored on the row view so it can be read back from the view alone.
        view.setTag(moduleId);

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        icon.setImageDrawable(parent.getResources().getDrawable(module.getIconResourceId()));
        // lock type 2 shows the locked overlay
        view.findViewById(R.id.locked_module_overlay).setVisibility(module.getModuleLockType() == 2 ? View.VISIBLE : View.GONE);
        TextView itemName = (TextView) view.findViewById(R.id.name);
        itemName.setText(module.getName());
        CheckBox itemChecked = (CheckBox) view.findViewById(R.id.checkbox);

        if (inModuleSelectionMode) {
            // module selection
            view.setBackgroundColor(view.getResources().getColor(R.color.light_grey));
            itemName.setTextColor(view.getResources().getColor(R.color.text_light));
            icon.setAlpha(1f);

            itemChecked.setVisibility(View.VISIBLE);

            itemChecked.setChecked(module.isInstalled());
        } else {
            // module swapping

            if (isEnabled(position)) {
                view.setBackgroundColor(view.getResources().getColor(R.color.light_grey));
                itemName.setTextColor(view.getResources().getColor(R.color.text_light));
                icon.setAlpha(1f);
            } else {
                view.setBackgroundColor(view.getResources().getColor(R.color.dark_grey));
                itemName.setTextColor(view.getResources().getColor(R.color.text_disabled));
                icon.setAlpha(0.25f);
            }

            itemChecked.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Selection mode enables every row; otherwise a row is enabled only if its module is installed
     * and not of the excluded type.
     */
    @Override
    public boolean isEnabled(int position) {
        Module module = ModuleRegistry.getInstance().checklistModules.get(position);

        if (inModuleSelectionMode) {
            return true;
        }

        if (!module.isInstalled()) return false;
        if (module.getModuleType() == excludedModuleType) return false;
        return true;
    }

}
