/*
 * Reads one value from a photovoltaic inverter per update call, cycling through active power,
 * energy today, energy total and operation state. createUpdateRequest picks the register pair from
 * a call counter and returns its index as the request type. Device stores that index under the
 * transaction number and passes it back to parseUpdateResponse, which decodes the value with the
 * matching signedness. A full refresh of all four fields therefore takes four update calls.
 */
package de.jallator.plugin.nativeconnector.modbustcp.devices;

import de.jallator.plugin.nativeconnector.common.DeviceStateChangeListener;
import de.jallator.plugin.nativeconnector.modbustcp.ModbusClient;
import de.jallator.plugin.nativeconnector.modbustcp.RequestInfo;
import de.jallator.plugin.nativeconnector.modbustcp.utils.ByteArrayHelper;

import java.nio.ByteBuffer;

public class SmaInverterPV extends PhotovoltaicsDevice {
    private static final byte[] OPERATION_STATE_REGISTER_ADDRESS = ByteBuffer.allocate(2).putShort((short) 0x75F9).array();
    private static final byte[] ACTIVE_POWER_REGISTER_ADDRESS = ByteBuffer.allocate(2).putShort((short) 0x7837).array();
    private static final byte[] ENERGY_TODAY_REGISTER_ADDRESS = ByteBuffer.allocate(2).putShort((short) 0x7747).array();
    private static final byte[] ENERGY_TOTAL_REGISTER_ADDRESS = ByteBuffer.allocate(2).putShort((short) 0x7743).array();

    // Number of register to be read
    private static final int OPERATION_STATE_REGISTER_AMOUNT = 2;
    private static final int ACTIVE_POWER_REGISTER_AMOUNT = 2;
    private static final int ENERGY_TODAY_REGISTER_AMOUNT = 2;
    private static final int ENERGY_TOTAL_REGISTER_AMOUNT = 2;

    /**
     * Advanced only by createUpdateRequest, so the rotation follows how many requests were built,
     * not how many replies arrived.
     */
    private int counter = 0;

    public SmaInverterPV(String dosId, ModbusClient client, DeviceStateChangeListener stateChangeListener) {
        super(dosId, client, stateChangeListener);
    }

    public int getUnitId() {
        return 3;
    }

    @Override
    public String getType() {
        return DEVICE_TYPE_PHOTOVOLTAICS;
    }

    public RequestInfo createUpdateRequest() {
        // Counter values 0, 1, 2, 3, 4 give request numbers 0, 1, 2, 3, 0. After Integer.MAX_VALUE
        // (remainder 3) the counter wraps to Integer.MIN_VALUE (remainder 0) and then gives -3,
        // -2, -1, 0, because Java's remainder keeps the sign of the dividend. The negative values
        // fall to the default branch.
        int reqNumber = counter++ % 4;
        byte[] address;
        int numberRegisters;
        switch (reqNumber) {
            case 0: address = ACTIVE_POWER_REGISTER_ADDRESS;
                numberRegisters = ACTIVE_POWER_REGISTER_AMOUNT;
                break;
            case 1: address = ENERGY_TODAY_REGISTER_ADDRESS;
                numberRegisters = ENERGY_TODAY_REGISTER_AMOUNT;
                break;
            case 2: address = ENERGY_TOTAL_REGISTER_ADDRESS;
                numberRegisters = ENERGY_TOTAL_REGISTER_AMOUNT;
                break;
            case 3: address = OPERATION_STATE_REGISTER_ADDRESS;
                numberRegisters = OPERATION_STATE_REGISTER_AMOUNT;
                break;
            // Negative request numbers land here and read active power. The default branch of
            // parseUpdateResponse decodes the same way, so request and reply stay paired.
            default: address = ACTIVE_POWER_REGISTER_ADDRESS;
                numberRegisters = ACTIVE_POWER_REGISTER_AMOUNT;
                break;

        }
        // reqNumber becomes the request type, and the switch in parseUpdateResponse must match it
        // case for case.
        return new RequestInfo(reqNumber, address, numberRegisters);
    }

    @Override
    public boolean parseUpdateResponse(byte[] data, int reqNumber) {
        int newActivePower;
        long newEnergyToday;
        long newEnergyTotal;
        long newOperationState;
        boolean stateChanged = false;


        switch (reqNumber) {
            case 0:
                // Offset 1 skips the byte-count byte at the start of the data. The two registers
                // are read as a signed 32-bit value, so negative power keeps its sign.
                newActivePower = ByteArrayHelper.extractToSINT32(data, 1);
                // Compared against the stored field, which starts at 0, so a first reading of 0
                // reports no change.
                if (newActivePower != activePower) {
                    this.activePower = newActivePower;
                    stateChanged = true;
                }
                break;
            case 1:
                // Read unsigned into a long, so values above Integer.MAX_VALUE stay positive.
                newEnergyToday = ByteArrayHelper.extractToUINT32(data, 1);
                if (newEnergyToday != energyToday) {
                    this.energyToday = newEnergyToday;
                    stateChanged = true;
                }
                break;
            case 2:
                newEnergyTotal = ByteArrayHelper.extractToUINT32(data, 1);
                if (newEnergyTotal != energyTotal) {
                    this.energyTotal = newEnergyTotal;
                    stateChanged = true;
                }
                break;
            case 3:
                newOperationState = ByteArrayHelper.extractToUINT32(data, 1);
                if (newOperationState != operationState) {
                    this.operationState = newOperationState;
                    stateChanged = true;
                }
                break;
                default:
                    newActivePower = ByteArrayHelper.extractToSINT32(data, 1);
                    if (newActivePower != activePower) {
                        this.activePower = newActivePower;
                        stateChanged = true;
                    }
                    break;
        }
        return stateChanged;
    }
}
