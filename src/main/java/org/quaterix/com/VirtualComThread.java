/*
 * Relays traffic on the virtual port. Bytes read from it are parsed by a PackageReader built with
 * true, whose callback command() forwards each packet to the physical queue. Packets queued for
 * the virtual side are written back. While TCP read mode is on, an incoming ENQ (5) is answered
 * locally with an ACK (6) after 100 ms. Any other packet ends TCP read mode before being
 * forwarded.
 */
package org.quaterix.com;

import org.quaterix.ProxyModel;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;

public class VirtualComThread extends ComThreadBase implements Runnable, PackageReaderListener {

	public VirtualComThread(ProxyModel model) throws Exception {
		this.model = model;
		this.packageReader = new PackageReader(true, this);
	}

	@Override
	public void run() {
		LOG.info("Virtual started");

		ComPacket command;

		byte[] bytebuffer = new byte[4096];

		while (!Thread.interrupted()) {
			try {

				ComConnector emulation = model.getVirtualConnector();

				boolean tempNeedPause = readFromConnector(emulation, bytebuffer);

				while (!Thread.currentThread().isInterrupted() && (command = model.getPacketToVirtual()) != null) {

					sendToConnector(emulation, command);

					tempNeedPause = false;
				}

				// Sleep 10 ms only on a pass with no traffic; otherwise record the time of
				// activity.
				if (tempNeedPause) {
					Thread.sleep(10);
				} else {
					model.setLastVirtualInputTime();
				}

			} catch (InterruptedException e) {
				// interrupt
				break;
			} catch (Exception e) {
				LOG.error("", e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
		LOG.info("Virtual finished");
	}

	@Override
	public void command(ComPacket result) {
		LOG.info("V --> {}", result);

		if (model.isTcpReadMode()) {
			if (result.testCommand((byte) 5)) {
				LOG.debug("Auto pong on tcp mode");
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				ComPacket response = new ComPacket(new byte[] { 6 });
				model.sendCommandToVirtual(response);
				return;
			}
			model.turnOffTcpReadMode();
		}
		model.sendCommandToPhysical(result);
	}

}
