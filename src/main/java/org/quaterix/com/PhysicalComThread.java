/*
 * Relays traffic on the physical port. Each pass of run() reads device bytes into the package
 * reader, which calls back command(). It then sends queued packets to the device and, on an idle
 * pass, flushes queued TCP responses. command() routes each parsed packet: an ENQ gets an ACK or
 * byte 19 depending on TCP read mode, TCP frames are forwarded after a CRC check, and other
 * finished packets go to the virtual side. The two halves share stopParseCommands, which mutes ENQ
 * handling for about a second after a real command is sent.
 */
package org.quaterix.com;

import org.quaterix.ProxyModel;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;

public class PhysicalComThread extends ComThreadBase implements Runnable, PackageReaderListener {

	/**
	 * Set by run() when a real command is sent. While it is set, command() ignores ENQ.
	 */
	private boolean stopParseCommands = false;

	public PhysicalComThread(ProxyModel model) throws Exception {
		this.model = model;
		// false marks this reader as the physical one; the virtual thread passes true.
		this.packageReader = new PackageReader(false, this);
		this.logPrefix = "P";
	}

	@Override
	public void run() {
		LOG.debug("Physical started");

		ComPacket command;

		long delay = 1000;

		byte[] bytebuffer = new byte[4096];
		
		long tm = 0;
		boolean tempNeedPause;
		boolean cmdZero;
		while (!Thread.interrupted()) {
			try {
				tm = 0;
				delay = 1000;
				ComConnector physic = model.getPhysicalConnector();


				if(stopParseCommands){
					LOG.debug("Try read physic on stopParseCommands");
				}
				tempNeedPause = readFromConnector(physic, bytebuffer);

				// Byte 19 is sent before the first queued packet of a pass, unless that packet is
				// itself 19 or 6. Later packets in the same pass get none.
				cmdZero = true;
				while (!Thread.currentThread().isInterrupted() && (command = model.getPacketToPhysic()) != null) {
					if (!command.testCommand((byte) 19) && !command.testCommand((byte) 6) && cmdZero) {
						sendToConnector(physic, new ComPacket(new byte[] { 19 }));
					}
					cmdZero = false;
					
					// Outside TCP read mode, queued ACKs are dropped rather than sent.
					if (!model.isTcpReadMode() && command.testCommand((byte) 6)) {
						LOG.info("P skip ACK");
					} else {
						LOG.info("P sendToConnector ");
						sendToConnector(physic, command);
						
						// after a real command, ENQ from the device is ignored for the delay period
						if (!command.testCommand((byte) 6)
								&& !command.testCommand((byte) 19)
								&& !command.testCommand((byte) -97)
								&& !command.testCommand((byte) -98)
								&& !command.testCommand((byte) -124)) {
							LOG.info("P delay ");
							tm = System.currentTimeMillis();
							stopParseCommands = true;
						}
						
						if (tm + delay < System.currentTimeMillis()) {
							stopParseCommands = false;
						}
					}
					tempNeedPause = false;

				}
				
				// With tm still 0 this is always true, so the mute lasts only while a command went
				// out within the last second. For example, tm = T keeps ENQ muted until T + 1000.
				if (tm + delay < System.currentTimeMillis()) {
					stopParseCommands = false;
				}
				

				
				
				// TCP responses go out only on a pass where nothing was read or sent. Each one is
				// followed by its own pause when one is set.
				if (tempNeedPause) {
					ComPacket tcpAnswer;
					while ((tcpAnswer = model.getTcpResponsePacket()) != null) {
						sendToConnector(physic, tcpAnswer);
						if (tcpAnswer.getPauseAfterSend() != null) {
							LOG.info("P sleep : {}",tcpAnswer.getPauseAfterSend()); 
							Thread.sleep(tcpAnswer.getPauseAfterSend());
						}
					}
					Thread.sleep(10);
				} else {
					model.setLastPhysicalInputTime();
				}

			} catch (InterruptedException e) {
				// interrupt
				break;
			} catch (Exception e) {
				LOG.error("", e);
				try {
					LOG.info("P sleep {}", 1000); 
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
		LOG.debug("Physical finished");
	}

	@Override
	public void command(ComPacket result) {
		LOG.info("P --> {}", result);
		ComPacket command;

		LOG.info("P --> Command{}", result.getPacketCommand());
		
		// Status END with command 5 is an ENQ. While muted it is ignored.
		if (result.getStatus() == ComPacket.STATUS.END 
				&& result.testCommand((byte) 5)
				&& stopParseCommands) {
			LOG.info("P skip ENQ"); 
		} else if (result.getStatus() == ComPacket.STATUS.END 
				&& result.testCommand((byte) 5)) {
			model.trySwitchToTCPMode();
			if (model.isTcpReadMode()) {
				command = new ComPacket(new byte[] { 6 });
				model.sendCommandToPhysical(command);
			} else {
				LOG.info("Send cancel TCP");
				model.sendFirstCommandToPhysical(new ComPacket(new byte[] { 19 }));
			}
		} else if (result.getStatus() == ComPacket.STATUS.END) {
			// Commands 84 and 9F are dropped. 9E goes to TCP unless a TCP send is under way.
			// Anything else goes to the virtual port.
			if (result.getPacketCommand().equals("84") || result.getPacketCommand().equals("9F")) {
				LOG.debug("Skip command to virtual: {}", result);
			} else if(result.getPacketCommand().equals("9E")) {
				if (!model.isTcpSendInProcess()) {
					model.sendCommandToTCP(result);
					LOG.info("P 9E to tcp: {}", result);
				} else {
					LOG.info("P skip '9E' because tcp already in process");
				}
			} else {
				model.sendCommandToVirtual(result);
			}
		} else if (result.getStatus() == ComPacket.STATUS.ENDTCP) {
			// A valid TCP frame is forwarded and acknowledged with 6, but only if no TCP send is
			// in progress. A failed CRC is answered with byte 21.
			if (result.checkTcpCrc()) {
				if (!model.isTcpSendInProcess()) {
					LOG.info("P to tcp - {}", result);
					model.sendCommandToTCP(result);
					command = new ComPacket(new byte[] { 6 });
					model.sendCommandToPhysical(command);
				} else {
					LOG.info("P skip tcp because tcp already in process");
				}
			} else {
				LOG.info("P tcp crc fail - {}", result);
				command = new ComPacket(new byte[] { 21 });
				model.sendCommandToPhysical(command);
			}
		}
	}
}
