package de.jallator.plugin.nativeconnector.nuki;

import org.json.JSONObject;

/**
 * @brief Interface for state changes.
 */
public interface DeviceStateChangeListener {

    /**
     * @brief Event: State has changed.
     */
    void onStateChange(JSONObject stateJson);

    /**
     * @brief Event: Reachability has changed.
     */
    void onReachabilityChange(String dosId, boolean reachable);
}
