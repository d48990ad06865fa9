/*
 * Forwards each mode-option click to FridgeModule.onMode1OptionClick, passing the hub, monitor
 * view, button and two views captured at construction together with the clicked view. It holds no
 * state of its own and adds no logic.
 */
package au.com.belrevik.app.fridge;

import android.view.View;
import android.widget.Button;

import au.com.belrevik.app.charting.DataMonitorView;

public final class FridgeModuleModeButtonClickListener implements View.OnClickListener {

    private final FridgeModule fridgeModule;
    private final FridgeHub fridgeHub;
    private final DataMonitorView dataMonitorView;
    private final Button button;
    private final View firstView;
    private final View secondView;

    public FridgeModuleModeButtonClickListener(FridgeModule fridgeModule, FridgeHub fridgeHub, DataMonitorView dataMonitorView, Button button, View view, View view1) {
        this.fridgeModule = fridgeModule;
        this.fridgeHub = fridgeHub;
        this.dataMonitorView = dataMonitorView;
        this.button = button;
        this.firstView = view;
        this.secondView = view1;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // The clicked view goes last, after the captured arguments, so any change in click
        // behaviour belongs in onMode1OptionClick, not here.
        this.fridgeModule.onMode1OptionClick(this.fridgeHub, this.dataMonitorView, this.button, this.firstView, this.secondView, view);
    }
}
