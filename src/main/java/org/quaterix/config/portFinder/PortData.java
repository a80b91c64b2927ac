package org.quaterix.config.portFinder;

/**
 * A task for a PortFinderThread: the port to probe and the serial number wanted there.
 */
public class PortData {
	private final String serialNumber;
	private final String portName;

	public PortData(String serialNumber, String portName) {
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
