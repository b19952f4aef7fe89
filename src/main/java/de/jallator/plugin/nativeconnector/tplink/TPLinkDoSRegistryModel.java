/*
 * Turns a device's sysinfo reply, plus the sender's address, into the registry record
 * TPLinkConnector fires as a "device" event. parse fills the fields from system.get_sysinfo, and
 * getJson writes the set fields under the keys activateForDos later reads: dosId, location and
 * miscDescription.type. The device id gives both the "tplink_" dosId and the serial. The device
 * type string maps to "plug", "light" or an empty type.
 */
package de.jallator.plugin.nativeconnector.tplink;

import org.json.JSONException;
import org.json.JSONObject;

public class TPLinkDoSRegistryModel {
    String deviceId;
    String dosId;
    String location;
    String name;
    String username;
    String type;
    String serial;
    JSONObject miscDescription;
    String connector;

    public TPLinkDoSRegistryModel() {
        this(null, null);
    }

    public TPLinkDoSRegistryModel(String jsonString) {
        this(jsonString, null);
    }

    /**
     * Both shorter constructors pass null, so parse skips whatever part is absent.
     */
    public TPLinkDoSRegistryModel(String jsonString, String hostAddress) {
        this.parse(jsonString, hostAddress);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDosId() {
        return dosId;
    }

    public void setDosId(String dosId) {
        this.dosId = dosId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) { this.username = username; }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public JSONObject getMiscDescription() {
        return miscDescription;
    }

    public void setMiscDescription(JSONObject miscDescription) {
        this.miscDescription = miscDescription;
    }

    public String getConnector() {
        return connector;
    }

    public void setConnector(String connector) {
        this.connector = connector;
    }

    public void parse(String jsonString, String hostAddress) {
        if (hostAddress != null) {
            // The location is set before parsing, so it remains even when the JSON is rejected.
            this.location = hostAddress;
        }
        if (jsonString != null) {
            try {
                JSONObject object = new JSONObject(jsonString);
                if (object.has("system")) {
                    JSONObject systemObj = object.getJSONObject("system");
                    if (systemObj.has("get_sysinfo")) {
                        JSONObject sysInfoObj = systemObj.getJSONObject("get_sysinfo");
                        // The type is read from "type", or from "mic_type" if "type" is absent; if
                        // both are absent it stays empty and matches neither device type.
                        String deviceType = "";
                        if (sysInfoObj.has("type")) {
                            deviceType = sysInfoObj.getString("type");
                        } else if (sysInfoObj.has("mic_type")) {
                            deviceType = sysInfoObj.getString("mic_type");
                        }
                        // deviceId is required. If it is missing, getString throws before any
                        // other field is set, and getJson then emits only the location. For
                        // example, deviceId "ABC" gives dosId "tplink_ABC" and serial "ABC".
                        this.deviceId = sysInfoObj.getString("deviceId");
                        this.dosId = "tplink_" + this.deviceId;
                        this.name = "TP Link";
                        // model is required and becomes the user name unless an alias is present.
                        this.username = sysInfoObj.getString("model");
                        if (sysInfoObj.has("alias")) {
                            this.username = sysInfoObj.getString("alias");
                        }
                        this.serial = this.deviceId;
                        this.type = "";
                        this.connector = "TPLinkSmartPlugDeviceConnector";
                        // Only these two device types are recognised; any other leaves type as "",
                        // which activateForDos does not treat as light or plug.
                        if (deviceType.equalsIgnoreCase("IOT.SMARTPLUGSWITCH")) {
                            this.type = "plug";
                        } else if (deviceType.equalsIgnoreCase("IOT.SMARTBULB")) {
                            this.type = "light";
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fields that are null are left out. The username field is written under the key "userName".
     */
    public JSONObject getJson() {
        JSONObject dosInfo = new JSONObject();
        try {
            // Whenever type or serial is set, miscDescription is rebuilt from them, which replaces
            // any value set through setMiscDescription.
            if (this.type != null || this.serial != null) {
                this.miscDescription = new JSONObject();
                if (this.type != null) {
                    this.miscDescription.put("type", this.type);
                }
                if (this.serial != null) {
                    this.miscDescription.put("serial", this.serial);
                }
            }

            if (this.dosId != null) {
                dosInfo.put("dosId", this.dosId);
            }
            if (this.location != null) {
                dosInfo.put("location", this.location);
            }
            if (this.name != null) {
                dosInfo.put("name", this.name);
            }
            if (this.username != null) {
                dosInfo.put("userName", this.username);
            }
            if (this.connector != null) {
                dosInfo.put("connector", this.connector);
            }
            if (this.miscDescription != null) {
                dosInfo.put("miscDescription", this.miscDescription);
            }
        } catch (Exception e) {}
        return dosInfo;
    }
}
