package de.jallator.plugin.nativeview.common.Network;

import de.jallator.plugin.core.common.PluginError;

/**
 * An error answer of the account server, or a failure to reach it (code 0).
 */
public class ApiError extends PluginError {

    public ApiError(int code, String message) {
        super(code, message);
    }
}
