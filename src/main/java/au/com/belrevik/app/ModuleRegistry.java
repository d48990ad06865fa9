/*
 * Builds one shared instance of every module and derives the lists the screens use: the full list,
 * whose positions serve as module ids, a checklist without restricted modules, and left and right
 * panel lists of installed modules. The registry is created on the first getInstance call and
 * reused afterwards. Lookups go by checklist index, id, type or identity, and
 * insertAtCorrectPosition lets callers put a module back into a panel list in ascending type
 * order.
 */
package au.com.belrevik.app;

import au.com.belrevik.app.battery.BatteryModule;
import au.com.belrevik.app.clock.ClockModule;
import au.com.belrevik.app.compressor.CompressorModule;
import au.com.belrevik.app.dummy.DummyModule;
import au.com.belrevik.app.fridge.FridgeModule;
import au.com.belrevik.app.gps.GpsModule;
import au.com.belrevik.app.inclinometer.InclinometerModule;
import au.com.belrevik.app.suspension.AirSuspensionModule;
import au.com.belrevik.app.switchboard.SwitchboardModule;
import au.com.belrevik.app.tpms.TpmsModule;
import au.com.belrevik.app.traction.TractionModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton class used throughout the app to interact with the list of modules.
 */
public class ModuleRegistry {
    /**
     * The order of the adds in the constructor fixes each module's id, because getModuleForId and
     * getIdForModule both use positions in this list; reordering the adds changes the ids.
     */
    public List<Module> allModules;
    public List<Module> checklistModules;
    public List<Module> leftModules;
    public List<Module> rightModules;

    public WeakReference<Module> leftExcludedModule;
    public WeakReference<Module> rightExcludedModule;
    private static ModuleRegistry sInstance;

    private ModuleRegistry()
    {
        allModules = new ArrayList<>();
        allModules.add(new TractionModule(true));
        allModules.add(new TractionModule(false));
        allModules.add(new CompressorModule());
        allModules.add(new SwitchboardModule());
        allModules.add(new BatteryModule());
        allModules.add(new GpsModule());
        allModules.add(new AirSuspensionModule());
        allModules.add(new InclinometerModule(InclinometerModule.InclinometerType.PITCH));
        allModules.add(new InclinometerModule(InclinometerModule.InclinometerType.ROLL));
        allModules.add(new ClockModule());
        allModules.add(new FridgeModule(1));
        allModules.add(new FridgeModule(2));
        allModules.add(new TpmsModule(Module.ModuleType.TPMS_VEHICLE));
        allModules.add(new TpmsModule(Module.ModuleType.TPMS_TRAILER));
        allModules.add(new DummyModule());

        checklistModules = new ArrayList<>();
        leftModules = new ArrayList<>();
        rightModules = new ArrayList<>();

        for (int i = 0, size = allModules.size(); i < size; i++)
        {
            Module m = allModules.get(i);

            // Restricted modules are kept out of the checklist and both panel lists; open and
            // locked ones are kept.
            if (m.getModuleLockType() != Module.ModuleLockType.MODULE_RESTRICTED) {
                // The TPMS trailer entry goes in just ahead of whichever entry was added last, so
                // with the adds above it lands before the vehicle TPMS entry when that one was
                // kept.
                if (m.getModuleType() == Module.ModuleType.TPMS_TRAILER)
                    checklistModules.add(checklistModules.size() - 1, m);
                else
                    checklistModules.add(m);

                // Installed modules start in both panel lists, and the two lists hold the same
                // Module objects.
                if (m.isInstalled())
                {
                    leftModules.add(m);
                    rightModules.add(m);
                }
            }
        }
    }

    public static ModuleRegistry getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new ModuleRegistry();
        }

        return sInstance;
    }

    /**
     * Keeps a panel list in ascending module-type order, assuming it already is. The new module
     * goes right after the entry with the highest type below its own, or, if no entry is lower,
     * right before the entry with the lowest type. For types [2, 5, 9], type 7 finds 5 at index 1
     * and goes in at index 2; type 0 finds nothing lower and goes in at index 0.
     */
    public static void insertAtCorrectPosition(List<Module> panelModules, Module module)
    {
        // A module already in the list is left where it is, so repeated calls add nothing.
        if (panelModules.contains(module)) return;

        if (panelModules.isEmpty())
        {
            panelModules.add(module);
        }
        else
        {
            int highestSoFar = -1;
            int insertIndex = -1;
            int moduleType = module.getModuleType();

            for (int i = 0, size = panelModules.size(); i < size; i++)
            {
                int current = panelModules.get(i).getModuleType();

                if (current > highestSoFar && current < moduleType)
                {
                    highestSoFar = current;
                    insertIndex = i;
                }
            }

            if (insertIndex == -1)
            {
                // Here -1 means no entry seen yet, so the first entry becomes the starting
                // minimum.
                int lowestSoFar = -1;
                insertIndex = -1;

                for (int i = 0, size = panelModules.size(); i < size; i++)
                {
                    int current = panelModules.get(i).getModuleType();

                    if (lowestSoFar == -1 || current < lowestSoFar)
                    {
                        lowestSoFar = current;
                        insertIndex = i;
                    }
                }

                panelModules.add(insertIndex, module);
            }
            else
            {
                panelModules.add(insertIndex + 1, module);
            }
        }
    }

    /**
     * Checklist positions differ from ids once modules are skipped or the trailer entry is moved.
     */
    public Module getModuleFromCheckList(int idx)
    {
        return checklistModules.get(idx);
    }

    public Module getModule(int idx)
    {
        return allModules.get(idx);
    }

    public Module getModuleForId(int id)
    {
        return allModules.get(id);
    }

    /// <summary>
    /// Gets a Module for a typeId.
    /// </summary>
    /// <param name="typeId">The Module Type identifier.</param>
    /// <returns>The module, or null, if there was no match found.</returns>
    public Module getModuleForType(int typeId)
    {
        // Returns the first module reporting typeId, or null when none does.
        for (int i = 0; i < allModules.size(); i++) {
            if (allModules.get(i).getModuleType() == typeId)
                return allModules.get(i);
        }

        return null;
    }

    /// <summary>
    /// Gets the ID for a Module.
    /// </summary>
    /// <param name="module">The module to obtain the ID for.</param>
    /// <returns>The id, or -1.</returns>
    public int getIdForModule(Module module)
    {
        for (int i = 0; i < allModules.size(); i++) {
            // Compares by identity, so only the registry's own instance yields an id.
            if (allModules.get(i) == module)
                return i;
        }
        return -1;
    }

    public void updateModuleVisibility(boolean visible)
    {
        for (Module module : allModules)
        {
            module.setVisibility(visible);
        }
    }
}
