/*
 * Holds the latest battery readings that a concrete device decodes from Modbus replies. It turns
 * them into the JSON state that Device.parseResponse passes to the state-change listener.
 * Subclasses supply the request layout, the unit id and the decoding. This class adds the fields,
 * their accessors, the type constant and shutdown.
 */
package de.jallator.plugin.nativeconnector.modbustcp.devices;

import de.jallator.plugin.nativeconnector.common.DeviceStateChangeListener;
import de.jallator.plugin.nativeconnector.modbustcp.ModbusClient;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BatteryDevice extends Device {
    protected int operationState;
    protected int activePower;
    protected int apparentPower;
    protected int soc;
    /**
     * Kept as long so an unsigned 32-bit register pair fits without turning negative.
     */
    protected long energy;

    public BatteryDevice(String dosId, ModbusClient client, DeviceStateChangeListener stateChangeListener) {
        super(dosId, client, stateChangeListener);
    }

    public int getOperationState() {
        return operationState;
    }

    public void setOperationState(int operationState) {
        this.operationState = operationState;
    }

    public int getActivePower() {
        return activePower;
    }

    public void setActivePower(int activePower) {
        this.activePower = activePower;
    }

    public int getApparentPower() {
        return apparentPower;
    }

    public void setApparentPower(int apparentPower) {
        this.apparentPower = apparentPower;
    }

    public int getSoc() {
        return soc;
    }

    public void setSoc(int soc) {
        this.soc = soc;
    }

    public long getEnergy() {
        return energy;
    }

    public void setEnergy(long energy) {
        this.energy = energy;
    }

    @Override
    public String getType() {
        // getType returns the upper-case constant, while the JSON below carries the lower-case
        // literal "battery", so the two strings differ and are not interchangeable.
        return DEVICE_TYPE_BATTERY;
    }

    @Override
    public JSONObject getStateJson() throws JSONException {
        // Built afresh from the current fields on each call, so it reflects whatever the last
        // parsed reply stored; fields no reply has set yet appear as 0.
        JSONObject state = new JSONObject();
        state.put("dosId", mDosId);
        state.put("deviceType", "battery");
        state.put("operationState", operationState);
        state.put("activePower", activePower);
        state.put("apparentPower", apparentPower);
        state.put("soc", soc);
        state.put("energy", energy);
        return state;
    }

    @Override
    public void shutdown() {
        mClient.shutdown();
    }
}
