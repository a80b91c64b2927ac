package org.quaterix.config;

import jssc.SerialPort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the bytes to the port on a thread of its own, so the caller can give up on a port that
 * blocks.
 */
public class SerialWriterThread extends Thread {
	private static final Logger LOG = LoggerFactory.getLogger(SerialWriterThread.class);

	private final SerialPort serialPort;
	private final byte[] data;

	public SerialWriterThread(SerialPort serialPort, byte[] data) {
		this.serialPort = serialPort;
		this.data = data;
	}

	@Override
	public void run() {
		try {
			serialPort.writeBytes(data);
		} catch (Exception e) {
			LOG.error("Error write to {}", serialPort.getPortName(), e);
		}
	}
}
