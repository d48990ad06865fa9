/*
 * Adds a second setter for the checked state, setCheckedSilent, to Checkable.
 */
package au.com.belrevik.app.ui.views;

import android.widget.Checkable;

public interface SilentCheckable extends Checkable
{
    void setCheckedSilent(boolean checked);
}
