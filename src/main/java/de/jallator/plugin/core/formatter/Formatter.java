package de.jallator.plugin.core.formatter;

import de.jallator.plugin.core.common.CoreBase;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/**
 * The formatter implementation.
 */
public class Formatter extends CoreBase {
    /**
     * Hidden constructor
     */
    private Formatter() {
    }

    /**
     * Returns the formatter singleton instance
     *
     * @return the instance of the {@link Formatter}
     */
    public static Formatter getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Accepts every call and never sends a result or an error back to the callback.
     */
    @Override
    public boolean callMethod(CallbackContext callbackContext, JSONArray args) {
        return true;
    }

    /**
     * Holds the lazily created singleton instance
     */
    private static class LazyHolder {
        private static final Formatter INSTANCE = new Formatter();
    }
}
