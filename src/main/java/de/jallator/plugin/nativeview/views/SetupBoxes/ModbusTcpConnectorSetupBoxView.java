package de.jallator.plugin.nativeview.views.SetupBoxes;

/**
 * Manual-IP setup box with the Modbus TCP port preset.
 */
public class ModbusTcpConnectorSetupBoxView extends ManualIpAddressSetupBoxView {

    public ModbusTcpConnectorSetupBoxView() {
        super(502);  // Use the modbus tcp default port
    }
}
