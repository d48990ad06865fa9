/*
 * Single-method contract that the themed views implement so their theme colors can be applied
 * again.
 */
package au.com.belrevik.app.ui.views;

public interface Themeable {
    void updateThemeColor();
}
