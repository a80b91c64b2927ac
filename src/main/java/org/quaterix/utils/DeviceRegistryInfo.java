/*
 * Immutable holder for one serial port name, a USB id, and the registry key path and value bytes
 * built from a device id, all computed in the constructor.
 */
package org.quaterix.utils;

public class DeviceRegistryInfo {
    private final String portName;
    private final String usbId;
    private final String portNameNode;
    private final byte[] portNameBytes;
    private final byte[] usbIdNumberNodeValueAsBytes;

    private static final String USB_VID_0483_PID_5740 = "USB\\VID_0483&PID_5740\\";
    private static final String registryKeyUsbList = "SYSTEM\\ControlSet001\\Enum\\USB\\VID_0483&PID_5740\\";

    private static final String driverKeyPath = "SYSTEM\\CurrentControlSet\\services\\usbser\\Enum";
    public static final String portNameField = "PortName";
    private static final String portNameRegistryPath = "HARDWARE\\DEVICEMAP\\SERIALCOMM\\";
    private static final String usbSerValuePrefix = "\\Device\\USBSER0";
    private static final String deviceParametersField = "Device Parameters";

    public DeviceRegistryInfo(String portName, String deviceId, String usbId) {
        this.portName = portName;
        // Both byte arrays use the platform default charset.
        this.portNameBytes = portName.getBytes();
        this.usbId = usbId;
        // For example, deviceId "X1" gives
        // SYSTEM\ControlSet001\Enum\USB\VID_0483&PID_5740\X1\Device Parameters.
        this.portNameNode = registryKeyUsbList + deviceId + "\\" + deviceParametersField;
        this.usbIdNumberNodeValueAsBytes = (USB_VID_0483_PID_5740 +deviceId).getBytes();
    }

    public String getPortName() {
        return portName;
    }

    public byte[] getPortNameAsBytes() {
        return portNameBytes;
    }

    public String getUsbId() {
        return usbId;
    }

    public String getPortNameNode() {
        return portNameNode;
    }

    public byte[] getUsbIdNumberNodeValueAsBytes() {
        return usbIdNumberNodeValueAsBytes;
    }
}
