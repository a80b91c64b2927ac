package org.quaterix.config.portFinder;

/**
 * A port whose printer reported the serial number.
 */
public class PortResult {
	private final String serialNumber;
	private final String portName;

	public PortResult(String serialNumber, String portName) {
		this.serialNumber = serialNumber;
		this.portName = portName;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getPortName() {
		return portName;
	}
}
