/*
 * Pages one side's modules in a PagerAdapter that fakes endless scrolling with at most three
 * pages, the middle page (position 1) being the one shown. The list it pages is the registry's own
 * left or right list. shiftUp, shiftDown, scrollToModule and updateData rotate that list in place
 * rather than moving the pager position. The adapter listens to every module hub, and any
 * Installed-type key change rebuilds the list through updateData. updateData adds or removes
 * modules by install state, lock type and the side's excluded module, then rotates the list so the
 * previously centred module stays in the middle.
 */
package au.com.belrevik.app.ui.adapters;

import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import au.com.belrevik.app.HubBase;
import au.com.belrevik.app.Module;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.battery.BatteryHub;
import au.com.belrevik.app.clock.ClockHub;
import au.com.belrevik.app.compressor.CompressorHub;
import au.com.belrevik.app.dummy.DummyHub;
import au.com.belrevik.app.fridge.FridgeHub;
import au.com.belrevik.app.gps.GpsHub;
import au.com.belrevik.app.inclinometer.InclinometerHub;
import au.com.belrevik.app.suspension.AirSuspensionHub;
import au.com.belrevik.app.switchboard.SwitchboardHub;
import au.com.belrevik.app.tpms.TpmsHub;
import au.com.belrevik.app.traction.TractionHub;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplitPanelPagerAdapter extends PagerAdapter implements HubBase.Observer {
    private static final String TAG = "SplitPanelAdapter";
    private static final boolean LOG_MODULE_CHANGES = false;

    /**
     * Registers with each hub, fridge instances 1 and 2 included, so install changes reach
     * onValueChanged.
     */
    public SplitPanelPagerAdapter(@Side String side) {
        mSide = side;
        BatteryHub.getInstance().addObserver(this);
        CompressorHub.getInstance().addObserver(this);
        SwitchboardHub.getInstance().addObserver(this);
        TractionHub.getInstance().addObserver(this);
        GpsHub.getInstance().addObserver(this);
        AirSuspensionHub.getInstance().addObserver(this);
        InclinometerHub.getInstance().addObserver(this);
        FridgeHub.getInstance(1).addObserver(this);
        FridgeHub.getInstance(2).addObserver(this);
        TpmsHub.getInstance().addObserver(this);
        ClockHub.getInstance().addObserver(this);
        DummyHub.getInstance().addObserver(this);


        // Init our modules list
        mModules = mSide.equals(Side.RIGHT) ? ModuleRegistry.getInstance().rightModules : ModuleRegistry.getInstance().leftModules;

        // mModules holds a reference to the registry's list, not a copy, so every rotate and
        // insert here reorders ModuleRegistry's list too. Any side other than right gets the left
        // list.
        updateData();
    }

    /**
     * The centre module is captured before any change so the list can be rotated back to it
     * afterwards.
     */
    public void updateData() {
        Module centerModule = getItem(1);

        // check all installed modules
        for (Module module : ModuleRegistry.getInstance().allModules) {

            boolean isInstalled = module.isInstalled();

            // modules with lock type 1 count as not installed
            if (module.getModuleLockType() == 1) isInstalled = false;

            // An installed module that is already listed is dropped when it matches this side's
            // excluded type. One that is not listed is inserted at its registry position unless it
            // is excluded.
            if (isInstalled) {
                if (mModules.contains(module)) {
                    // since it contains it. perhaps it was excluded on a different panel
                    switch (mSide) {
                        case Side.LEFT: {
                            if (isSameModuleType(ModuleRegistry.getInstance().leftExcludedModule, module)) {
                                // remove from list
                                mModules.remove(module);
                            }
                        }
                        break;
                        case Side.RIGHT: {
                            if (isSameModuleType(ModuleRegistry.getInstance().rightExcludedModule, module)) {
                                // remove from list
                                mModules.remove(module);
                            }
                        }
                        break;
                    }
                } else {
                    switch (mSide) {
                        case Side.LEFT: {
                            if (!isSameModuleType(ModuleRegistry.getInstance().leftExcludedModule, module)) {
                                ModuleRegistry.insertAtCorrectPosition(mModules, module);
                            }
                        }
                        break;
                        case Side.RIGHT: {
                            if (!isSameModuleType(ModuleRegistry.getInstance().rightExcludedModule, module)) {
                                ModuleRegistry.insertAtCorrectPosition(mModules, module);
                            }
                        }
                        break;
                    }
                }
            } else {
                // Uninstalled modules and those with lock type 1 are removed if present.
                if (mModules.contains(module)) {
                    int type = module.getModuleType();
                    Log.i(TAG, "Removing " + Module.parseType(type) + " from " + (mSide.equals(Side.LEFT) ? "left" : "right"));

                    // no longer installed. remove it
                    mModules.remove(module);
                }
            }
        }

        // re center if necessary to avoid rotating positions
        if (centerModule != null) {
            // Rotating by 1 - pos moves the old centre back to index 1: with pos 3 the rotation is
            // -2, which shifts index 3 to 1. A centre that was removed (pos -1) or is now excluded
            // is left alone.
            int pos = mModules.indexOf(centerModule);
            switch (mSide) {
                case Side.LEFT: {
                    if (!isSameModuleType(ModuleRegistry.getInstance().leftExcludedModule, centerModule) && (pos != -1)) {
                        // rotate center to the current center position so we dont spin
                        Collections.rotate(mModules, 1 - pos);
                    }
                }
                break;
                case Side.RIGHT: {
                    if (!isSameModuleType(ModuleRegistry.getInstance().rightExcludedModule, centerModule) && (pos != -1)) {
                        // rotate center to the current center position so we dont spin
                        Collections.rotate(mModules, 1 - pos);
                    }
                }
                break;
            }

        }
        // getItemPosition returns POSITION_NONE, so this rebuilds every page from the new order.
        notifyDataSetChanged();
    }

    /**
     * Compares module types rather than identity. Returns false when either module is null or the
     * weak reference has been cleared.
     */
    private boolean isSameModuleType(WeakReference<Module> wmodule, Module module2) {

        return (module2 != null && wmodule!=null&& wmodule.get()!=null&& wmodule.get().getModuleType() == module2.getModuleType());
    }

    /**
     * Rotating by 1 moves every module up one index and the last one to index 0, so the former
     * page-0 module becomes the centre.
     */
    public void shiftUp() {
        Collections.rotate(mModules, 1);
        notifyDataSetChanged();
    }

    /**
     * Rotating by -1 brings the page-2 module to the centre.
     */
    public void shiftDown() {
        Collections.rotate(mModules, -1);
        notifyDataSetChanged();
    }

    /**
     * Any change of an install key, whatever its old and new values, triggers a full updateData.
     */
    @Override
    public void onValueChanged(HubBase.IKey key, Object oldValue, Object newValue) {

        if (key.equals(BatteryHub.Key.Installed)
                || key.equals(CompressorHub.Key.Installed)
                || key.equals(SwitchboardHub.Key.Installed)
                || key.equals(TractionHub.Key.FrontInstalled)
                || key.equals(TractionHub.Key.RearInstalled)
                || key.equals(GpsHub.Key.Installed)
                || key.equals(AirSuspensionHub.Key.Installed)
                || key.equals(FridgeHub.Key.InstalledFridge)
                || key.equals(ClockHub.Key.Installed)
                || key.equals(InclinometerHub.Key.InstalledPitch)
                || key.equals(InclinometerHub.Key.InstalledRoll)
                || key.equals(TpmsHub.Key.InstalledTrailer)
                || key.equals(TpmsHub.Key.InstalledVehicle)
                || key.equals(DummyHub.Key.Installed)
                ) {
            updateData();
        }
    }

    private List<Module> mModules;

    // The module each page view was made for, as the list may have rotated before a page goes
    private final Map<Object, Module> mPageModules = new HashMap<>();

    /**
     * Three pages are enough for endless scrolling: the centre plus one neighbour on each side,
     * all refilled after each rotation. With a single module there is one page and no swiping.
     */
    @Override
    public int getCount() {
        if (mModules.size() == 0) {
            return 0;
        }

        if (mModules.size() == 1) {
            return 1;
        }

        // there are multiple modules to swipe through, we emulate infinite scroll by repeating the adapters positions
        return 3;
    }

    /**
     * Wraps the position by the list size, so with two modules pages 0 and 2 both show index 0.
     * With one module, position 1 also returns that module.
     */
    public Module getItem(int position) {
        if (mModules.size() == 0) {
            return null;
        }
        return mModules.get(position % mModules.size());
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged, which
     * the in-place rotations rely on.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * getItem returns null only for an empty list, and getCount is 0 then, so no page is requested
     * in that case.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Module module = getItem(position);

        View v = module.createPanelView(container.getContext(), container);

        container.addView(v);
        // Recorded so that destroyItem can pair this setVisibility(true) with setVisibility(false)
        // on the same module.
        mPageModules.put(v, module);

        // make visible
        module.setVisibility(true);
        module.update();

        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Module module = mPageModules.remove(object);
        if (module != null) {
            module.setVisibility(false);
        }
        container.removeView((View) object);
    }

    /**
     * Defaults to not installing a missing module.
     */
    public boolean scrollToModule(int moduleType, boolean animate) {
        return scrollToModule(moduleType, animate, false);
    }

    /**
     * Finds the first module of the given type; if it is absent and installModuleIfMissing is set,
     * the registry's module for that type is inserted. Without animation the target is rotated to
     * index 1 and shown at once. With animation it is rotated to index 2, the page after the
     * centre, and true is returned: a target at 4 is rotated by -2 and lands at 2. Returns false
     * when the module is missing, already centred, or placed without animation.
     */
    public boolean scrollToModule(int moduleType, boolean animate, boolean installModuleIfMissing) {
        int moduleIndex = -1;
        for (int i = 0, j = mModules.size(); i < j; i++) {
            if (mModules.get(i).getModuleType() == moduleType) {
                moduleIndex = i;
                break;
            }
        }

        if (installModuleIfMissing && (moduleIndex == -1)) {
            Module moduleToInstall = ModuleRegistry.getInstance().getModuleForType(moduleType);
            ModuleRegistry.insertAtCorrectPosition(mModules, moduleToInstall);
            moduleIndex = mModules.indexOf(moduleToInstall);
        }

        if (moduleIndex != -1 && moduleIndex != 1) {
            // Jump to the item
            if (animate) {
                Collections.rotate(mModules, 2 - moduleIndex);
                notifyDataSetChanged();
                return true;
            } else {
                Collections.rotate(mModules, 1 - moduleIndex);
                notifyDataSetChanged();
            }
        }
        return false;
    }


    public @interface Side {
        String LEFT = "left";
        String RIGHT = "right";
    }

    /**
     * Package-private side string chosen at construction; the switch statements match it against
     * Side.LEFT and Side.RIGHT.
     */
    String mSide;
}
