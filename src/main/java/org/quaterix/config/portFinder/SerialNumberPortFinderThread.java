/*
 * Checks for the task's serial number only on the port that the task itself names, passing that
 * same port name to the inherited hardware check.
 */
package org.quaterix.config.portFinder;

import org.quaterix.config.ProxyConfig;

/**
 * Probes the port named in its task.
 */
public class SerialNumberPortFinderThread extends PortFinderThread {

	public SerialNumberPortFinderThread(ProxyConfig proxyConfig, String instanceId) {
		super(proxyConfig, instanceId);
	}

	@Override
	protected PortResult checkSerialNumberHardware(PortData portData) {
		return checkPortBySerialNumberHardware(portData, portData.getPortName());
	}
}
