/*
 * Abstract worker thread that takes one port-search task from the shared PortFinderModel singleton
 * and lets the subclass decide which ports to probe. A probe opens a serial port, sends a
 * serial-number request through a SerialWriterThread, waits briefly and feeds the reply bytes to a
 * PackageReader. The reader reports parsed packets back through command(), which stores the
 * reported serial number in a field. The probe clears that field before feeding the reader and
 * compares it with the expected number afterwards, adding a PortResult to the model on a match.
 */
package org.quaterix.config.portFinder;

import jssc.SerialPort;

import org.quaterix.ProxyModel;
import org.quaterix.SettingsManager;
import org.quaterix.config.ProxyConfig;
import org.quaterix.config.SerialWriterThread;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;
import org.quaterix.utils.ComUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public abstract class PortFinderThread extends Thread implements PackageReaderListener {
	/**
	 * The logger is named after the runtime subclass, so each concrete finder logs under its own
	 * name.
	 */
	protected final Logger LOG = LoggerFactory.getLogger(this.getClass().getName());

	protected ProxyConfig proxyConfig;
	private PackageReader packageReader;
	protected boolean twoFrMode;
	private String kktSerialNumber;

	protected String instanceId;
	
	public PortFinderThread(ProxyConfig proxyConfig, String instanceId) {
		this.proxyConfig = proxyConfig;
		this.twoFrMode = ComUtils.checkConfigForTwoPrinters(proxyConfig);
		// This object is the reader's listener, so packets parsed from probe replies arrive in
		// command().
		this.packageReader = new PackageReader(false, this);
		this.instanceId = instanceId;
	}
	
	/**
	 * Берёт одно задание на поиск порта из очереди, проверяет его и завершает поток
	 */
	@Override
	public void run() {
		// Tags every log line from this thread with the instance id under the MARK key.
		MDC.put("MARK", instanceId);

		for (;;) {
			if (Thread.interrupted()) {
				break;
			}
			//опрос нового задания на поиск порта
			PortData portData;
			// An empty queue is polled again every 500 ms. Once a task is taken, the thread
			// interrupts itself, so the check at the loop's top ends it: each thread handles at
			// most one task.
			if ((portData = PortFinderModel.getInstance().pollTask()) != null) {
				PortResult result = checkSerialNumberHardware(portData);
				if (result != null) {
					PortFinderModel.getInstance().addResult(result);
				}
				Thread.currentThread().interrupt();
			} else {
				try {
					sleep(500);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that sleep cleared, so the loop exits at its
					// next check.
					Thread.currentThread().interrupt();
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.quaterix.reader.PackageReaderListener#command(org.quaterix.reader.ComPacket)
	 */
	@Override
	public void command(ComPacket result) {
		// Only replies to command "02" carry the serial number, matching the 0x02 request built
		// below.
		if (result.getPacketCommand().equals("02")) {
			this.kktSerialNumber = result.getSerialNumberValue();
		}
	}
	
	protected abstract PortResult checkSerialNumberHardware(PortData portData);
	
	/**
	 * Проба принтера на заданном порту: запрос заводского номера и сравнение с ожидаемым
	 */
	protected PortResult checkPortBySerialNumberHardware(PortData portData, String portName) {
		SerialPort serialPort = null;
		LOG.info("{} Check for {}", this.instanceId, portName);
		try {
			serialPort = new SerialPort(portName);
			serialPort.openPort();
			// 57600 baud, 8 data bits, 1 stop bit, no parity.
			serialPort.setParams(57600, 8, 1, 0);
			LOG.info("{} Open {}", this.instanceId, portName);

			SerialWriterThread serialWriter = new SerialWriterThread(serialPort, makeGetSerialNumberComPacket().getPacketBody());
			serialWriter.start();
			
			try {
				sleep(200);
			} catch (InterruptedException e) {
			}
			
			// If the writer has not finished within 200 ms, the probe gives up with null; the
			// finally block closes the port.
			if (serialWriter.isAlive()) {   //таймаут, писать далее нельзя обрываем
				serialWriter.interrupt();
				LOG.error("{} Timeout error in find port for serial number {} port: {}", this.instanceId, portData.getSerialNumber(), portName);
				return null;
			}

			byte[] d = serialPort.readBytes();
			serialPort.closePort();
			LOG.info("{} Close {}", this.instanceId, portName);

			if (d != null && d.length > 0) {
				// Cleared so a number left from an earlier probe cannot match. The check uses
				// contains, so a reported "00012345" matches an expected "12345".
				this.kktSerialNumber = "";
				packageReader.write(d, d.length);
				if (this.kktSerialNumber.contains(portData.getSerialNumber())) {
					PortResult result = new PortResult(portData.getSerialNumber(), portName);
					LOG.debug("{} Port find for serial number {} port: {}", this.instanceId, portData.getSerialNumber(), portName);
					return result;
				}
			} 
			return null;

		} catch (Exception e) {
			LOG.error("{} Error find port for {} {}", this.instanceId, portData.getSerialNumber(), portName, e);
		} finally {
			// Closes the port on the timeout and exception paths; after the normal close isOpened
			// is false, so it is not closed again.
			if (serialPort != null && serialPort.isOpened()) {
				try {
					serialPort.closePort();
				} catch (Exception e) {
					LOG.error("{} Error close port for {} {}", this.instanceId, portData.getSerialNumber(), portName, e);
				}
			}
		}
		return null;
	}
	
	private ComPacket makeGetSerialNumberComPacket() {
		// Request with command 0x02, the internal packet id, END status and argument "1".
		return ProxyModel.makeCommand(0x02, SettingsManager.INTERNAL_GET_SERIAL_NUMBER_PACKET_ID, ComPacket.STATUS.END, "1");
	}

}
