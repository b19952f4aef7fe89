/*
 * Callbacks a picker uses to report a chosen value, a cancel or an error.
 */
package de.jallator.plugin.core.widget;

public interface UIInputListener {
    void onListItemSelected(String value);
    void onCancel();
    void onError(Exception e);
}
