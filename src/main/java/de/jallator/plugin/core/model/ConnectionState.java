/*
 * Holds a snapshot of the device's network connection and turns it into the JSON shape sent to
 * JavaScript. The setters fill the fields and toJson builds the object. equals and hashCode both
 * work on the string form of that object, so they always agree. Some keys differ from the field
 * names: networkType becomes "connectionType" and isInternetAvailable becomes
 * "hasInternetConnection".
 */
package de.jallator.plugin.core.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ConnectionState DataModel
 */
public class ConnectionState {

    private String ipAddress = null;
    private String ssid;
    private String networkType = null;
    private boolean isLocalNetwork;
    private boolean isHomeNetwork;
    private boolean isInternetAvailable;
    /**
     * toJson never writes the error flag or the message, so two states that differ only in them
     * compare as equal.
     */
    private boolean isError = false;
    private String errorMessage = null;

    /**
     * Getter/Setter
     */

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ip) {
        this.ipAddress = ip;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String connectionType) {
        this.networkType = connectionType;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public boolean isLocalNetwork() {
        return isLocalNetwork;
    }

    public void setLocalNetwork(boolean localNetwork) {
        isLocalNetwork = localNetwork;
    }

    public boolean isHomeNetwork() {
        return isHomeNetwork;
    }

    public void setHomeNetwork(boolean homeNetwork) {
        isHomeNetwork = homeNetwork;
    }

    public boolean isInternetAvailable() {
        return isInternetAvailable;
    }

    public void setInternetAvailable(boolean internetAvailable) {
        isInternetAvailable = internetAvailable;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean error) {
        isError = error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Method to get the JSON object for connection state class.
     *
     * @return JSONObject the connection state as a JSON object.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        try {
            // A null ip address or ssid is written as JSON null, so those keys are always present.
            // A null network type is passed straight to put, which drops the connectionType key.
            obj.put("ipAddress", ipAddress == null ? JSONObject.NULL : ipAddress);
            obj.put("connectionType", networkType);
            obj.put("ssid", ssid == null ? JSONObject.NULL : ssid);
            obj.put("isLocalNetwork", isLocalNetwork);
            obj.put("isHomeNetwork", isHomeNetwork);
            obj.put("hasInternetConnection", isInternetAvailable);
        } catch (JSONException e) {
            // On a JSON failure the stack trace is printed and the object is returned holding
            // whatever was put so far.
            e.printStackTrace();
        }

        return obj;
    }

    /** Two states are equal when they read the same to JavaScript, that is when their JSON forms match. */
    @Override
    public boolean equals(Object other) {
        return other instanceof ConnectionState && toJson().toString().equals(((ConnectionState) other).toJson().toString());
    }

    @Override
    public int hashCode() {
        // Hashes the same string that equals compares, so equal states have equal hash codes. Each
        // call rebuilds the JSON.
        return toJson().toString().hashCode();
    }
}
