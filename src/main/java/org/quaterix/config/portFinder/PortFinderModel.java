package org.quaterix.config.portFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import jssc.SerialPortList;

import org.quaterix.config.ProxyConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the serial port whose printer reports a serial number: each port jssc lists, the
 * configured virtual ports left out, is probed by a PortFinderThread of its own.
 */
public class PortFinderModel {
	private static final Logger LOG = LoggerFactory.getLogger(PortFinderModel.class);
	private static final long PROBE_TIMEOUT = 5000;
	private static final PortFinderModel INSTANCE = new PortFinderModel();

	private final Queue<PortData> tasks = new ConcurrentLinkedQueue<>();
	private final Queue<PortResult> results = new ConcurrentLinkedQueue<>();

	private PortFinderModel() {
	}

	public static PortFinderModel getInstance() {
		return INSTANCE;
	}

	public PortData pollTask() {
		return tasks.poll();
	}

	public void addResult(PortResult result) {
		results.add(result);
	}

	/**
	 * Returns the port whose printer reports the serial number, or null.
	 */
	public synchronized String findPort(String serialNumber, ProxyConfig config, String logMark) {
		List<String> virtualPorts = Arrays.asList(config.getVirtualPortPrinter1(), config.getVirtualPortPrinter2(),
				config.getVirtualPortPrinter1Out(), config.getVirtualPortPrinter2Out());
		List<String> portNames = new ArrayList<>();
		for (String portName : SerialPortList.getPortNames()) {
			if (!virtualPorts.contains(portName)) {
				portNames.add(portName);
			}
		}
		LOG.debug("{} Find port for serial number {} in {}", logMark, serialNumber, portNames);
		return probe(serialNumber, config, portNames, logMark);
	}

	/**
	 * Returns the port name if its printer reports the serial number, otherwise null.
	 */
	public synchronized String checkPort(String serialNumber, ProxyConfig config, String portName, String logMark) {
		return probe(serialNumber, config, Arrays.asList(portName), logMark);
	}

	private String probe(String serialNumber, ProxyConfig config, List<String> portNames, String logMark) {
		tasks.clear();
		results.clear();
		List<Thread> threads = new ArrayList<>();
		for (String portName : portNames) {
			tasks.add(new PortData(serialNumber, portName));
			Thread thread = new SerialNumberPortFinderThread(config, logMark);
			threads.add(thread);
			thread.start();
		}
		try {
			for (Thread thread : threads) {
				thread.join(PROBE_TIMEOUT);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (PortResult result : results) {
			if (serialNumber.equals(result.getSerialNumber())) {
				return result.getPortName();
			}
		}
		return null;
	}
}
