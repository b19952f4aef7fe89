/*
 * Holds one lock's data, filled in through the setters. It turns the bridge and lock ids, base URL
 * and name into a registry entry for the connector.
 */
package de.jallator.plugin.nativeconnector.nuki.models;

import org.json.JSONObject;

/**
 * A Nuki lock as its bridge lists it.
 */
public class NukiDevice {

    private int nukiId;
    private String name;
    private int state;
    private String stateName;
    private boolean batteryCritical;
    private String timestamp;
    private String baseUrl;
    private int bridgeId;

    /**
     * Builds an empty device; every field comes in through the setters.
     */
    public NukiDevice()
    {}

    public void setNukiId(int nukiId) {
        this.nukiId = nukiId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public void setBatteryCritical(boolean batteryCritical) {
        this.batteryCritical = batteryCritical;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setBridgeId(int bridgeId) {
        this.bridgeId = bridgeId;
    }

    /**
     * Builds the registry entry for this lock, as NukiConnector.activateForDos reads it. The id is
     * "nuki_lock_" plus nukiId.
     */
    public JSONObject getDoSRegistryModel()
    {
        JSONObject dosInfo = new JSONObject();

        try
        {
            // The lock's type and both ids go into a nested object stored under "miscDescription".
            JSONObject miscDescription = new JSONObject();
            miscDescription.put("type", "lock");
            miscDescription.put("bridgeId", bridgeId);
            miscDescription.put("nukiId", nukiId);

            // An nukiId of 12 gives "nuki_lock_12", and the display name and the user name both
            // start as name.
            dosInfo.put("dosId", "nuki_lock_" + nukiId);
            dosInfo.put("location", baseUrl);
            dosInfo.put("name", name);
            dosInfo.put("userName", name);
            dosInfo.put("connector", "NukiDeviceConnector");
            dosInfo.put("miscDescription", miscDescription);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return dosInfo;
    }
}
