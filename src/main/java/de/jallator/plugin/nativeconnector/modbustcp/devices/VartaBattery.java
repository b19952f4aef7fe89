/*
 * Reads all battery values with a single request per update: operation state, active power,
 * apparent power, state of charge and energy, from one contiguous block. parseUpdateResponse walks
 * that block in register order and decodes each field with its own width and signedness. It
 * reports whether any stored value changed, so Device can notify the listener.
 */
package de.jallator.plugin.nativeconnector.modbustcp.devices;

import de.jallator.plugin.nativeconnector.common.DeviceStateChangeListener;
import de.jallator.plugin.nativeconnector.modbustcp.ModbusClient;
import de.jallator.plugin.nativeconnector.modbustcp.RequestInfo;
import de.jallator.plugin.nativeconnector.modbustcp.utils.ByteArrayHelper;

import java.nio.ByteBuffer;

public class VartaBattery extends BatteryDevice {

    private static final byte[] OPERATION_STATE_REGISTER_ADDRESS = ByteBuffer.allocate(2).putShort((short) 0x1066).array();
    private static final byte[] ACTIVE_POWER_REGISTER_ADDRESS = ByteBuffer.allocate(2).putShort((short) 0x1066).array();
    private static final byte[] APPARENT_POWER_REGISTER_ADDRESS = ByteBuffer.allocate(2).putShort((short) 0x1066).array();
    private static final byte[] SOC_REGISTER_ADDRESS = ByteBuffer.allocate(2).putShort((short) 0x1066).array();
    private static final byte[] ENERGY_REGISTER_ADDRESS = ByteBuffer.allocate(2).putShort((short) 0x1066).array();

    // Number of register to be read
    private static final int OPERATION_STATE_REGISTER_AMOUNT = 1;
    private static final int ACTIVE_POWER_REGISTER_AMOUNT = 1;
    private static final int APPARENT_POWER_REGISTER_AMOUNT = 1;
    private static final int SOC_REGISTER_AMOUNT = 1;
    private static final int ENERGY_REGISTER_AMOUNT = 2;

    public VartaBattery(String dosId, ModbusClient client, DeviceStateChangeListener stateChangeListener) {
        super(dosId, client, stateChangeListener);
    }

    public int getUnitId() {
        return 0x00FF;
    }

    @Override
    public RequestInfo createUpdateRequest() {

        // One request of 1+1+1+1+2 = 6 registers starting at the operation-state address. The
        // request type is always 1, and parseUpdateResponse ignores it.
        return new RequestInfo(
                1,
                OPERATION_STATE_REGISTER_ADDRESS,
                OPERATION_STATE_REGISTER_AMOUNT + ACTIVE_POWER_REGISTER_AMOUNT + APPARENT_POWER_REGISTER_AMOUNT + SOC_REGISTER_AMOUNT + ENERGY_REGISTER_AMOUNT
        );
    }

    @Override
    public boolean parseUpdateResponse(byte[] data, int reqType) {
        // The reads below must follow the register order of the block; reordering them shifts
        // every later value.
        int newOperationState = 0;
        int newActivePower = 0;
        int newApparentPower = 0;
        int newSoc = 0;
        long newEnergy = 0;
        boolean stateChanged = false;

        // The data starts with the byte count, as for SmaInverterPV. Each step advances two bytes,
        // one 16-bit register; the values sit at byte offsets 1, 3, 5, 7 and 9.
        int offset = 1;
        int registerBytes = 2;
        // The reply data needs at least 13 bytes, one count byte plus 12 register bytes. Each
        // value is compared against its stored field, which starts at 0, so a 0 reading on the
        // first reply leaves stateChanged false.
        newOperationState = ByteArrayHelper.extractToUINT16(data, offset);
        if (newOperationState != operationState) {
            this.operationState = newOperationState;
            stateChanged = true;
        }

        offset += registerBytes;
        registerBytes = 2;
        // Read signed, so negative values are kept; apparent power below is read the same way.
        newActivePower = ByteArrayHelper.extractToSINT16(data, offset);
        if (newActivePower != activePower) {
            this.activePower = newActivePower;
            stateChanged = true;
        }

        offset += registerBytes;
        registerBytes = 2;
        newApparentPower = ByteArrayHelper.extractToSINT16(data, offset);
        if (newApparentPower != apparentPower) {
            this.apparentPower = newApparentPower;
            stateChanged = true;
        }

        offset += registerBytes;
        registerBytes = 2;
        // State of charge is read unsigned, giving a range of 0 to 65535.
        newSoc = ByteArrayHelper.extractToUINT16(data, offset);
        if (newSoc != soc) {
            this.soc = newSoc;
            stateChanged = true;
        }

        offset += registerBytes;
        // The energy value takes two registers (bytes 9 to 12), the last field, so offset is not
        // advanced afterwards.
        newEnergy = ByteArrayHelper.extractToUINT32(data, offset);
        // The unsigned 32-bit energy value goes into a long, matching the energy field's type, so
        // it never turns negative.
        if (newEnergy != energy) {
            this.energy = newEnergy;
            stateChanged = true;
        }

        return stateChanged;
    }
}
