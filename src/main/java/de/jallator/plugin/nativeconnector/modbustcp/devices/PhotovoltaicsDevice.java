/*
 * Holds the latest photovoltaic readings that a concrete inverter decodes. It serializes them to
 * the JSON state sent to the state-change listener whenever a reply changes a field. Subclasses
 * provide the request sequence, unit id, type and decoding.
 */
package de.jallator.plugin.nativeconnector.modbustcp.devices;

import de.jallator.plugin.nativeconnector.common.DeviceStateChangeListener;
import de.jallator.plugin.nativeconnector.modbustcp.ModbusClient;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PhotovoltaicsDevice extends Device {
    /**
     * Stored as long so an unsigned 32-bit register value keeps its full range.
     */
    protected long operationState;
    protected int activePower;
    protected long energyToday;
    protected long energyTotal;

    public PhotovoltaicsDevice(String dosId, ModbusClient client, DeviceStateChangeListener stateChangeListener) {
        super(dosId, client, stateChangeListener);
    }

    public long getOperationState() {
        return operationState;
    }

    public void setOperationState(long operationState) {
        this.operationState = operationState;
    }

    public int getActivePower() {
        return activePower;
    }

    public void setActivePower(int activePower) {
        this.activePower = activePower;
    }

    public long getEnergyToday() {
        return energyToday;
    }

    public void setEnergyToday(long energyToday) {
        this.energyToday = energyToday;
    }

    public long getEnergyTotal() {
        return energyTotal;
    }

    public void setEnergyTotal(long energyTotal) {
        this.energyTotal = energyTotal;
    }

    @Override
    public JSONObject getStateJson() throws JSONException {
        // Rebuilt from the current fields on each call; fields that no reply has set yet are still
        // emitted with their default 0.
        JSONObject state = new JSONObject();
        state.put("dosId", mDosId);
        // This lower-case literal differs from the upper-case constant that a subclass returns
        // from getType.
        state.put("deviceType", "photovoltaics");
        state.put("operationState", operationState);
        state.put("activePower", activePower);
        state.put("energyToday", energyToday);
        state.put("energyTotal", energyTotal);
        return state;
    }


    @Override
    public void shutdown() {
        mClient.shutdown();
    }
}
