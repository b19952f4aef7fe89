/*
 * Declares callbacks for a change in a dosId's reachability and for new state data given as JSON.
 */
package de.jallator.plugin.nativeconnector.common;

import org.json.JSONObject;

/**
 * DeviceStateChangeListener interface
 *
 */
public interface DeviceStateChangeListener {

    public void onReachabilityChange(String dosId, boolean reachable);
    public void onStateChange(JSONObject objData);
}
