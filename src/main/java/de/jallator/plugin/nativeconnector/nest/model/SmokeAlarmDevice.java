/*
 * Holds the last known values of a Nest smoke and CO alarm as plain fields, each filled through
 * its setter. It renders two JSON views of them: a registry entry that describes the device, and a
 * state snapshot of its health and alarm values. Both views build the same dosId string from the
 * device id, so a state message can be matched to its registry entry. Neither view reads any input
 * other than these fields.
 */
package de.jallator.plugin.nativeconnector.nest.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SmokeAlarmDevice {
    /**
     * Each field starts as null or false. Setters store values as given, with no parsing or
     * checks.
     */
    private String mDeviceId = null;
    private String mStructureId = null;
    private String mWhereId = null;
    private String mWhereName = null;
    private String mLocale = null;
    private String mSoftwareVersion = null;
    private String mName = null;
    private String mLongName = null;
    private String mLastConnection = null;
    private boolean mIsOnline = false;
    private String mBatteryHealth = null;
    private String mCoAlarmState = null;
    private String mSmokeAlarmState = null;
    private boolean mIsManualTestActive = false;
    private String mLastManualTestTime = null;
    private String mUiColorState = null;

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }


    public String getLocale() {
        return mLocale;
    }

    public void setLocale(String locale) {
        this.mLocale = locale;
    }

    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.mSoftwareVersion = softwareVersion;
    }

    public String getStructureId() {
        return mStructureId;
    }

    public void setStructureId(String structureId) {
        this.mStructureId = structureId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getLongName() {
        return mLongName;
    }

    public void setLongName(String longName) {
        this.mLongName = longName;
    }

    public String getLastConnection() {
        return mLastConnection;
    }

    public void setLastConnection(String lastConnection) {
        this.mLastConnection = lastConnection;
    }

    public boolean isOnline() {
        return mIsOnline;
    }

    public void setOnline(boolean isOnline) {
        this.mIsOnline = isOnline;
    }




    public String getBatteryHealth() {
        return mBatteryHealth;
    }

    public void setBatteryHealth(String batteryHealth) {
        this.mBatteryHealth = batteryHealth;
    }

    public String getCoAlarmState() {
        return mCoAlarmState;
    }

    public void setCoAlarmState(String coAlarmState) {
        this.mCoAlarmState = coAlarmState;
    }

    public String getSmokeAlarmState() {
        return mSmokeAlarmState;
    }

    public void setSmokeAlarmState(String smokeAlarmState) {
        this.mSmokeAlarmState = smokeAlarmState;
    }

    public boolean isManualTestActive() {
        return mIsManualTestActive;
    }

    public void setManualTestActive(boolean isManualTestActive) {
        this.mIsManualTestActive = isManualTestActive;
    }

    public String getLastManualTestTime() {
        return mLastManualTestTime;
    }

    public void setLastManualTestTime(String lastManualTestTime) {
        this.mLastManualTestTime = lastManualTestTime;
    }

    public String getUiColorState() {
        return mUiColorState;
    }

    public void setUiColorState(String uiColorState) {
        this.mUiColorState = uiColorState;
    }

    public String getWhereId() {
        return mWhereId;
    }

    public void setWhereId(String whereId) {
        this.mWhereId = whereId;
    }

    public String getWhereName() {
        return mWhereName;
    }

    public void setWhereName(String whereName) {
        this.mWhereName = whereName;
    }

    /**
     * Builds the registry entry from fixed strings, the caller's servicePrefix (stored as "name"),
     * the device name (stored as "userName") and a nested miscDescription carrying the type tag
     * and raw device id. Any exception is printed and swallowed, so a partly filled object can
     * come back instead of an error.
     */
    public JSONObject getDoSRegistryModel(String servicePrefix) {
        JSONObject dosInfo = new JSONObject();
        try {
            JSONObject miscDescription = new JSONObject();
            miscDescription.put("type", "smoke_detector");
            miscDescription.put("smokeDetectorId", mDeviceId);
            // With mDeviceId "abc", dosId becomes "nest_device_abc", the same value getStateJson
            // writes.
            dosInfo.put("dosId", "nest_device_" + mDeviceId);
            dosInfo.put("name", servicePrefix);
            dosInfo.put("userName", mName);
            dosInfo.put("connector", "NestServiceConnector");
            dosInfo.put("miscDescription", miscDescription);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dosInfo;
    }


    /**
     * Unlike the registry model, JSON errors reach the caller here. In the org.json API, putting a
     * null String removes the key, so unset string fields are absent rather than null, while the
     * two booleans are always present. mStructureId, mWhereId, mWhereName, mLocale, mName,
     * mLongName and mUiColorState are not written.
     */
    public JSONObject getStateJson() throws JSONException {
        JSONObject state = new JSONObject();
        state.put("dosId", "nest_device_" + mDeviceId);
        state.put("softwareVersion", mSoftwareVersion);
        state.put("lastConnection", mLastConnection);
        state.put("isOnline", mIsOnline);
        state.put("batteryHealth", mBatteryHealth);
        state.put("coAlarmState", mCoAlarmState);
        state.put("smokeAlarmState", mSmokeAlarmState);
        state.put("isManualTestActive", mIsManualTestActive);
        state.put("lastManualTestTime", mLastManualTestTime);
        return state;
    }
}
