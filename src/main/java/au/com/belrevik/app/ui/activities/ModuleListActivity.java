/*
 * Shows the registered modules in a grid. A tap either returns that module to the caller or, while
 * the selector toggle is on, installs or removes it. The adapter is built with the module type the
 * caller marks as not clickable, and it is attached only after the first global layout. In
 * selection mode a tap flips the item's checkbox, but it refuses to leave no other module
 * installed and blocks checking lock-type-2 modules with a dialog. Outside selection mode a tap on
 * an installed module sets RESULT_OK with its type and the for_left_panel flag. The screen also
 * shows which kind of serial device is connected and offers a way out of demo mode.
 */
package au.com.belrevik.app.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import au.com.belrevik.app.App;
import au.com.belrevik.app.Module;
import au.com.belrevik.app.ModuleRegistry;
import au.com.belrevik.app.R;
import au.com.belrevik.app.ThemeManager;
import au.com.belrevik.app.serial.ARBDeviceBluetooth;
import au.com.belrevik.app.serial.ARBDeviceDemo;
import au.com.belrevik.app.serial.ARBDeviceUsb;
import au.com.belrevik.app.serial.ARBSerial;
import au.com.belrevik.app.ui.adapters.ModuleListAdapter;
import au.com.belrevik.app.ui.views.ThemedCheckBox;

public class ModuleListActivity extends BaseActivity {

    // Used by the caller to know which module was clicked
    static final String MODULE_TYPE = "MODULE_TYPE";

    // Caller uses this to say which module should not be clickable
    static final String EXCLUDE_MODULE_FROM_CLICK = "EXCLUDE_MODULE_FROM_CLICK";

    /**
     * Shared by the toggle listener and the grid click listener; its inModuleSelectionMode flag
     * changes how items are drawn.
     */
    private ModuleListAdapter moduleListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_module_list);

        // -1 when the caller passes no module to exclude.
        int moduleTypeToExcludeFromClick = getIntent().getIntExtra(EXCLUDE_MODULE_FROM_CLICK, -1);

        moduleListAdapter = new ModuleListAdapter(moduleTypeToExcludeFromClick);

        final GridView gridview = (GridView) findViewById(R.id.gridview);

        View content = gridview.getRootView();
        // getRootView on a root view returns the view itself, so root is the window's top-level
        // view.
        final View root = content.getRootView();

        // The listener removes itself on its first callback, so the adapter is set only once. The
        // removal method has a different name before Jelly Bean, hence the version check.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                /* Make sure to set the adapter only after the gridview's root view
                 * has been laid out */
                gridview.setAdapter(moduleListAdapter);
            }
        });

        /* The modules toggle */

        final ToggleButton modulesToggle = (ToggleButton) findViewById(R.id.modules_selector);
        modulesToggle.setBackgroundDrawable(ThemeManager.getModuleSelectorDrawable(this));
        modulesToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Flipping the mode makes the adapter redraw every item in the new style.
                moduleListAdapter.inModuleSelectionMode = modulesToggle.isChecked();
                moduleListAdapter.notifyDataSetChanged();
            }
        });

        /**
         * On Click event for Single Gridview Item
         * */
        gridview.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                if (modulesToggle.isChecked()) {

                    // If we're in selection mode, then we're either checking, or unchecking
                    // a module checkbox. We have to enforce rules around unchecking (you have to
                    // be left with at least one enabled) but other than that, we just toggle!

                    final Module clickedModule = ModuleRegistry.getInstance().getModuleForId((int) v.getTag());
                    // In selection mode the module is looked up by the view's tag, not by grid
                    // position as in the normal path below.
                    final ThemedCheckBox checkbox = ((ThemedCheckBox) v.findViewById(R.id.checkbox));

                    if (checkbox.isChecked()) {

                        // The current state is 'checked'.
                        // We're going to uncheck it, but first, check to ensure that there'll be at least one left checked.

                        boolean canUncheckThisModule = false;
                        // Passes if any other checklist module is installed; matching by type
                        // excludes the clicked one. Example: with only A installed, unchecking A
                        // finds none, shows the toast and returns.
                        for (Module m : ModuleRegistry.getInstance().checklistModules) {
                            if (m.getModuleType() != clickedModule.getModuleType()) {
                                if (m.isInstalled()) {
                                    canUncheckThisModule = true;
                                }
                            }
                        }

                        if (canUncheckThisModule == false) {
                            Toast.makeText(App.getInstance().getApplicationContext(), getString(R.string.no_module_selected_error), Toast.LENGTH_SHORT).show();
                            // Should be no further work done.
                            return;
                        }
                    } else if (clickedModule.getModuleLockType() == 2) {
                        // The dialog should only be shown if they're trying to check this, not uncheck!
                        AlertDialog popup = new AlertDialog.Builder(ModuleListActivity.this)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.module_not_available)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create();
                        popup.show();
                        // Don't do anything else.
                        return;
                    }
                    // The checkbox flips at once, but the installed state is written 50 ms later
                    // on the main thread. It uses the value read after the flip.
                    checkbox.setChecked(!checkbox.isChecked());
                    final boolean isItemChecked = checkbox.isChecked();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Actually enable/disable the module!
                            clickedModule.setModuleInstalled(isItemChecked);
                        }
                    }, 50);

                    return;
                }

                // Taps on modules that are not installed are ignored, so only installed ones can
                // be returned.
                Module module = ModuleRegistry.getInstance().getModuleFromCheckList(position);
                if (!module.isInstalled())
                    return;
                Intent result = new Intent();
                // Echoes the caller's for_left_panel flag back, defaulting to true when it was not
                // sent.
                result.putExtra("for_left_panel", getIntent().getBooleanExtra("for_left_panel", true));
                result.putExtra(MODULE_TYPE, module.getModuleType());
                setResult(Activity.RESULT_OK, result);
                finishWithTransition();
            }
        });

        ImageView connection = (ImageView) findViewById(R.id.connection_state);
        // The icon follows the serial device's concrete class, and only the demo icon gets a click
        // handler. With no device, the icon stays as the layout sets it.
        if (ARBSerial.getInstance().serialDevice != null) {
            if (ARBSerial.getInstance().serialDevice instanceof ARBDeviceBluetooth) {
                connection.setImageResource(R.drawable.ic_device_bluetooth);
            } else if (ARBSerial.getInstance().serialDevice instanceof ARBDeviceUsb) {
                connection.setImageResource(R.drawable.ic_device_usb);
            } else if (ARBSerial.getInstance().serialDevice instanceof ARBDeviceDemo) {
                connection.setImageResource(R.drawable.ic_demo);
                connection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onConnectionStateClick(v);
                    }
                });
            }
        }

        findViewById(R.id.linx_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link opens only when a network is connected or connecting; otherwise the tap
                // does nothing.
                ConnectivityManager manager = (ConnectivityManager) ModuleListActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
                boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
                if(isConnected) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://linx.example"));
                    ModuleListActivity.this.startActivity(intent);
                }
            }
        });
    }

    public void onSettingsClick(View v) {
        Intent i = new Intent(this, GlobalSettingsActivity.class);
        this.startActivity(i);
    }

    public void onInfoClick(View v) {
        Intent i = new Intent(this, AboutActivity.class);
        this.startActivity(i);
    }

    public void onConnectionStateClick(View v) {
        // Acts only for the demo device. OK restarts the app through App, and Cancel just closes
        // the dialog.
        if (ARBSerial.getInstance().serialDevice instanceof ARBDeviceDemo) {
            AlertDialog d =
                    new AlertDialog.Builder(this).setTitle(R.string.alert_exit_demo_title).setMessage(R.string.alert_exit_demo_message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            App.getInstance().restartApp();
                        }
                    }).setNegativeButton(R.string.cancel, null).create();
            d.show();
        }
    }
}
