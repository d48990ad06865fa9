/*
 * Contract each clock panel feature meets: setupUI binds views once, updateUI refreshes them.
 */
package au.com.belrevik.app.clock;

import android.view.View;

public abstract class ClockPanelFeature {
    protected abstract void setupUI(final View panelView);
    protected abstract void updateUI();
}
