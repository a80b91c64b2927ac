/*
 * Moves bytes between a serial port and the model for the relay threads. readFromConnector drains
 * the port into the caller's buffer and feeds each chunk to packageReader. sendToConnector writes
 * a packet's body to the port. Both act only while the model's hardware checker reports the fiscal
 * printer connected. Subclasses must set model and packageReader before calling either.
 */
package org.quaterix.com;

import java.io.IOException;

import jssc.SerialPortException;

import org.quaterix.ProxyModel;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComThreadBase {

	protected final Logger LOG = LoggerFactory.getLogger(this.getClass().getName());

	protected PackageReader packageReader;
	protected ProxyModel model;
	
	protected String logPrefix = "V";

	private byte[] tempbuffer = null;

	/**
	 * Returns true when no bytes reached the reader, so the caller can idle. Any failure is
	 * printed, then the method sleeps one second, reconnects and still returns the flag.
	 */
	protected boolean readFromConnector(ComConnector connector, byte bytebuffer[]) throws Exception {

		boolean needPause = true;

		try {
			while (!Thread.currentThread().isInterrupted() && model.getHardwareChecker().isFiscalPrinterConnected()
					&& (tempbuffer = connector.getSerialPort().readBytes()) != null) {
				// Chunks of 4096 bytes or more are skipped, because callers pass 4096-byte
				// buffers.
				if (tempbuffer.length > 0 && tempbuffer.length < 4096) {
					
					System.arraycopy(tempbuffer, 0, bytebuffer, 0, tempbuffer.length);

					int read = tempbuffer.length;
					LOG.info(
							"{}C({})--> {}", logPrefix, read, new ByteArrayLog(bytebuffer, read));

					packageReader.write(bytebuffer, read);
					needPause = false;
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			Thread.sleep(1000);
			connector.reconnect();
		}
		return needPause;
	}

	protected void sendToConnector(ComConnector connector, ComPacket packet)
			throws IOException, SerialPortException {
		if (packet != null) {
			long tm = System.currentTimeMillis();
			if (model.getHardwareChecker().isFiscalPrinterConnected()) {
				connector.getSerialPort().writeBytes(packet.getPacketBody());
				LOG.info("{}C ({}) <-- {}", logPrefix, (System.currentTimeMillis() - tm), packet);
			}
		}
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}

}
