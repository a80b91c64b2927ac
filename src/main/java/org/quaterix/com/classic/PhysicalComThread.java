/*
 * Runs the loop that owns the physical fiscal printer's port and moves packets between the printer
 * and the queues and modes held in ProxyModel. A pass reconnects if the printer is gone and drains
 * incoming bytes into the PackageReader. It then sends at most one settings or agent command and
 * flushes the packets queued for the printer. After that it either sends one image chunk, or
 * forwards pending TCP responses and waits on the model's data-available condition. Parsed packets
 * arrive in command, which routes ENQ, complete replies and TCP-framed packets, answering through
 * model methods or by writing to the port directly.
 */
package org.quaterix.com.classic;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jssc.SerialPortException;

import org.quaterix.InternalQuateRixApi;
import org.quaterix.Mode;
import org.quaterix.ProxyModel;
import org.quaterix.SettingsManager;
import org.quaterix.com.ComConnector;
import org.quaterix.reader.ByteArray;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;
import org.quaterix.reader.TcpHeader;

public class PhysicalComThread extends ComThreadBase implements Runnable, PackageReaderListener {

    /**
     * Cool-down mode found for the previous TCP packet; onTCPPacket compares it with the current
     * one to choose between a DC3 stop and a failed-TCP reply.
     */
    private final AtomicReference<Mode> lastCoolDownMode = new AtomicReference<>();

    public PhysicalComThread(ProxyModel model) {
        this.model = model;
        this.packageReader = new PackageReader(false, this);
        // init runs in the constructor and loops until the connector's port is open, so
        // construction can block.
        init(model::signalPhysical);
    }

    @Override
    ComConnector getConnector() {
        return model.getPhysicalConnector();
    }

    @Override
    public void run() {
        model.setLogMarkMdc();
        log.trace("Physical started");
        model.sendCheckKKTVersion();
        SettingsManager settings = model.getSettings();
        settings.requestAll();
        // Each read from the connector copies at most 4096 bytes.
        byte[] buffer = new byte[4096];
        //main kkt thread
        while (!Thread.interrupted()) {
            try {
                // waitForReady returns true only when the printer needs a mode change, which ends
                // this thread.
                if(waitForReady()) {
                    break;
                }
                boolean needPause = readFromConnector(getConnector(), buffer);
                // While an exclusive mode is active, a pass only reads, expires modes and pauses
                // 50 ms if nothing arrived; no queued packets are sent.
                if (model.isExclusiveModeActive()) {
                    model.deactivateExpiredModes();
                    if (needPause) Thread.sleep(50L);
                    continue;
                }

                // A new command starts only when no exclusive mode, TCP send or image transfer is
                // underway. A settings packet is chosen before an agent packet, and at most one of
                // them is sent per pass.
                if (!model.isExclusiveModeActive() && !model.isTcpSendInProcess() && !model.isSendImageMode()) {
                    ComPacket packetToSend = model.getSettings().getPacketToSend();
                    if (packetToSend != null) {
                        model.onNewVirtualCommand(packetToSend.getPacketCommand());
                        model.sendFirstCommandToPhysical(packetToSend, "settings");
                    } else {
                        ComPacket fromAgent = model.getPacketFromAgent();
                        if (fromAgent !=null) {
                            model.onNewVirtualCommand(fromAgent.getPacketCommand());
                            model.sendCommandToPhysical(fromAgent);
                        }
                    }
                }
                // needPause stays true only if nothing was read in this pass and no queued packet
                // was polled.
                needPause = processPacket(needPause);
                // Image chunks go out one per pass, only after the printer's ACK in image mode set
                // the ready flag in onRegularPacket. An expired image mode is cleared and the pass
                // restarts.
                if (model.isSendImageMode() && model.isFrReadyForImage()) {
                    if (model.isImageModeExpired()) {
                        log.debug("Image mode expired");
                        model.setSendImageMode(false);
                        continue;
                    }
                    if (!model.getImageBuffer().isEmpty()) {
                        ByteArray bufferObj = model.pollImageBuffer();
                        if (bufferObj != null) {
                            model.resetImageModeTimeOut();
                            log.debug("IMAGE TRANSMIT  - : size {}", model.getImageBuffer().size());
                            sendImageBuffer(bufferObj);
                        }
                    }
                }  else {
                    //send tcp
                    if (needPause) {
                        // Pending TCP responses are forwarded only in an idle pass: the header
                        // packet, a 100 ms gap, then its body packet, repeated until none remain.
                        ComPacket response;
                        while ((response = model.getTcpResponsePacket()) != null) {
                            sendToConnector(response);
                            Thread.sleep(100L);
                            sendToConnector(response.getBodyPacket());
                        }
                    }
                    //wait commands
                    if (needPause) {
                        // The checks under the lock keep the thread from blocking while work is
                        // waiting. A queued packet, agent data or the printer being gone skips the
                        // wait, and unread bytes cap it at 100 ms. During exclusive, TCP or image
                        // modes the wait is capped at 100 ms so their timeouts are still checked.
                        // A continue inside the try still releases the lock in finally.
                        model.getComThreadReadyLock().lock();
                        try {
                            if (!model.getHardwareChecker().isFiscalPrinterConnected()) {
                                continue;
                            }
                            boolean hasPacket = model.hasPacketToPhysic();
                            boolean hasFromAgent = model.hasFromAgent();
                            if (hasPacket || hasFromAgent) {
                                log.trace("skip await hasPacket={} hasFromAgent={}", hasPacket,hasFromAgent);
                                continue;
                            }
                            if (isHaveData()) {
                                log.trace("skip await  haveData=true");
                                model.getDataAvailable().await(100,TimeUnit.MILLISECONDS);
                            } else {
                                if (!model.isExclusiveModeActive() && !model.isTcpSendInProcess() && !model.isSendImageMode()) {
                                    log.trace("await");
                                    model.getDataAvailable().await();
                                } else {
                                    model.getDataAvailable().await(100,TimeUnit.MILLISECONDS);
                                }
                            }
                        } finally {
                            model.getComThreadReadyLock().unlock();
                        }
                    }
                }
            } catch (InterruptedException ie) {
                break;
            } catch (Exception e) {
                log.error("", e);
                try {
                    log.debug("sleep 1000");
                    Thread.sleep(1000L);
                } catch (InterruptedException e1) {
                    break;
                }
            }
        }
        log.debug("Physical finished");
    }

    private boolean waitForReady() throws Exception {
        // Reconnect happens only when the hardware checker has started and reports the printer
        // gone; before it starts, the loop carries on.
        if (model.getHardwareChecker().isFiscalPrinterConnected()) {
            //ok
            return false;
        } else {
            if (model.getHardwareChecker().isStarted()) {
                //close and reconnect
                return reconnect();
            } else {
                return false;
            }
        }
    }

    //return true-stop the main loop, false-noop
    private boolean reconnect() throws Exception {
        // The old port is closed first so the connector can reopen the same name after the printer
        // returns.
        if (getConnector().getSerialPort().isOpened()) {
            try {
                getConnector().getSerialPort().closePort();
                log.info("closePort {} ", getConnector().getPortName());
            } catch (SerialPortException e) {
                log.error("{} error closePort", getConnector().getPortName(),e);
            }
        }
        model.waitForFRConnected();
        model.sendCheckKKTVersion();
        if (model.getHardwareChecker().isNeedChangeMode()) {
            //KKT in incompatible mode, do not try to reconnect
            Thread.sleep(1000);
            return true;
        }
        // connector.reconnect replaces the port object, so init must run again to bind a new
        // reader and event listener to it before the API hears of the reconnect.
        getConnector().reconnect();
        init(model::signalPhysical);
        InternalQuateRixApi quateRixApi = model.getQuateRixApi();
        if (quateRixApi != null) {
            quateRixApi.onReconnect();
        }
        return false;
    }

    private boolean processPacket(boolean needPause) throws Exception {
        // Drains the queue of packets for the printer. result becomes false once any packet is
        // polled, even an ACK that is skipped.
        boolean result = needPause;
        ComPacket packet;
        while (!Thread.currentThread().isInterrupted() && (packet = model.pollPacketToPhysic()) != null) {
            String cmd = packet.getPacketCommand();
            // 19 = DC3, 6 = ACK
            if (!packet.testCommand((byte) 19) && !packet.testCommand((byte) 6) && model.isNoTcpModeTimeoutExpired() && (!model.isAutoAnswerMode() || !model.isNotStatusCommand(cmd))) {
                log.debug("stop TCP");
                sendToConnector(ComPacket.DC3_PACKET);
            }
            // Outside TCP read mode, a queued ACK is dropped instead of written.
            if (!model.isTcpReadMode() && packet.testCommand((byte) 6)) {
                log.debug("skip ACK");
            } else if (isImageCommand(packet)) {
                log.debug("Detected command 0x{} from KKT  - start image mode", cmd);
                model.setSendImageMode(true);
                // A rest size of 0 sends the command now. Otherwise, while image mode has not
                // expired, the packet is handed back through sendFirstCommandToPhysical and a 100
                // ms pause follows. With rest size 2048 and the mode still live, the command
                // waits. Once expired, the command is dropped and image mode ends.
                int restSize = model.getRestImageSize().get();
                if (restSize == 0) {
                    sendToConnector(packet);
                } else if (!model.isImageModeExpired()) {
                    log.debug("Waiting for image loaded {}", restSize);
                    model.sendFirstCommandToPhysical(packet, "image");
                    Thread.sleep(100);
                } else {
                    log.debug("Waiting for image loaded expired {}", restSize);
                    model.setSendImageMode(false);
                }
            } else {
                // Check-mark and FN-key commands stop the drain after being written, leaving later
                // packets queued for the next pass; an FN-key command also re-requests all
                // settings.
                if (model.isCheckMarkCommand(packet)) {
                    model.setCheckMarkMode(true, packet.getPacketId());
                    sendToConnector(packet);
                    break;
                } else if (model.isFnKeyModeCommand(packet)) {
                    model.setFnKeyMode(true, packet);
                    sendToConnector(packet);
                    model.getSettings().requestAll(packet);
                    break;
                } else {
                    sendToConnector(packet);
                }
            }
            result = false;
        }
        return result;
    }

    private void sendImageBuffer(ByteArray bufferObj) throws Exception {
        // Writes the raw chunk through the connector without the printer-connected check and logs
        // the time the write took in milliseconds.
        byte[] buffer = bufferObj.getBytes();
        long time = System.currentTimeMillis();
        getConnector().write(buffer);
        log.debug("IMAGE ({}) <-- {} bytes", (System.currentTimeMillis() - time), buffer.length);
    }

    @Override
    public void command(ComPacket result) {
        log.debug("--> {}", result);
        // Every parsed packet resets the answer timeout. ENQ is tested first, then complete
        // packets are routed by status, and other statuses are ignored.
        model.resetKktAnswerTimeout();
        // 5 = ENQ
        if (result.testCommand((byte) 5)) {
            onENQ();
            return;
        } else if (result.getStatus() == ComPacket.STATUS.END) {
            onRegularPacket(result);
            return;
        } else if (result.getStatus() == ComPacket.STATUS.ENDTCP) {
            onTCPPacket(result);
            return;
        }
    }

    private void onTCPPacket(ComPacket result) {
        // Check-mark and FN-key TCP packets are handled on this thread before the CRC and
        // cool-down checks. A bad CRC gets a NAK, and a packet arriving while a TCP send runs is
        // dropped without a reply.
        if (model.isCheckMarkMode()) {
            model.resetCheckMarkTimeout();
            onCheckMarkTCPPacket(result);
            model.setAutoAnswerMode(false);
            return;
        }
        if (model.isFnKeyMode()) {
            model.resetFnKeyTimeOut();
            onFnKeyTCPPacket(result);
            return;
        }
        if (!result.checkTcpCrc()) {
            log.info("tcp crc fail");
            model.sendCommandToPhysical(ComPacket.NAK_PACKET);
            return;
        }
        if (model.isTcpSendInProcess()) {
            log.info("skip tcp because tcp already in process");
            return;
        }
        TcpHeader tcpHeader = result.getTcpHeader();
        Mode coolDownMode = model.getModeManager().getCoolDownMode(tcpHeader.getDstIp(), tcpHeader.getDstPort());
        // The mode is recorded for every packet that gets this far, even one that is then
        // forwarded.
        Mode lastMode = lastCoolDownMode.getAndSet(coolDownMode);
        // In cool-down, a first packet, or one after an expired different mode, gets a DC3 stop. A
        // repeat for the same mode, or one while another mode is still cooling down, gets a
        // failed-TCP reply. So two packets in a row to one cooling address give DC3 and then the
        // fail reply.
        if (coolDownMode.isNotExpired()) {
            if (lastMode == null) {
                log.debug("skip tcp because of cool down mode for {}", coolDownMode.getModeName());
                model.sendFirstCommandToPhysical(ComPacket.DC3_PACKET);
            } else if (lastMode == coolDownMode){
                log.debug("skip tcp because of cool down mode for {}", coolDownMode.getModeName());
                model.sendFailTcpCommandToPhysic();
            } else if (lastMode.isNotExpired()){
                log.debug("skip tcp because of cool down mode for {} and {}", coolDownMode.getModeName(), lastMode.getModeName());
                model.sendFailTcpCommandToPhysic();
            } else {
                log.debug("skip tcp because of cool down mode for {}", coolDownMode.getModeName());
                model.sendFirstCommandToPhysical(ComPacket.DC3_PACKET);
            }
            model.setAutoAnswerMode(false);
            return;
        }
        // Outside cool-down, the printer gets an ACK and the packet is passed to the TCP side.
        model.sendCommandToPhysical(ComPacket.ACK_PACKET);
        model.sendCommandToTCP(result);
    }

    private void onCheckMarkTCPPacket(ComPacket result) {
        // ACK is written at once, then sendToOism runs on this thread. Its reply is written only
        // if check-mark mode is still on, and a failed write clears the mode.
        try {
            sendToConnector(ComPacket.ACK_PACKET);
        } catch (Exception e) {
            log.error("Error on send ACK", e);
            model.setCheckMarkMode(false, null);
            return;
        }
        ComPacket response = model.getTcpService().sendToOism(result);
        if (!model.isCheckMarkMode()) {
            log.error("Not in check mark mode");
            return;
        }
        try {
            sendToConnector(response);
        } catch (Exception e) {
            log.error("Error on send TCP response", e);
            model.setCheckMarkMode(false, null);
        }
    }

    private void onFnKeyTCPPacket(ComPacket result) {
        // Same flow as the check-mark handler, through sendToOkp and FN-key mode.
        try {
            sendToConnector(ComPacket.ACK_PACKET);
        } catch (Exception e) {
            log.error("Error on send ACK", e);
            model.setFnKeyMode(false, null);
            return;
        }
        ComPacket response = model.getTcpService().sendToOkp(result);
        if (!model.isFnKeyMode()) {
            log.error("Not in fn key mode");
            return;
        }
        try {
            sendToConnector(response);
        } catch (Exception e) {
            log.error("Error on send TCP response", e);
            model.setFnKeyMode(false, null);
        }
    }

    private void onRegularPacket(ComPacket result) {
        // Checked in order, and each match ends the routing: the exclusive-mode handler, the
        // image-ready ACK, command 84 replies, settings replies and the agent API. Anything left
        // updates saved status values and goes to the virtual side.
        if (model.processResponseOnExclusiveMode(result)) {
            model.sendCommandToVirtual(result);
            return;
        }
        if (model.isSendImageMode() && result.testCommand((byte) 6)) {
            //ready for image
            model.setFrReadyForImage(true);
            return;
        }
        if (result.getPacketCommand().equals("84")) {
            log.debug("Skip command to virtual");
            if (!result.isSuccessResponse()) {
                log.error("Error on write TCP response to device ({}):\n{}", result.getErrorCodeValue(), result);
            }
            return;
        }
        // An image command reply ends image mode, after a 500 ms pause when it reports failure,
        // and then continues through the remaining routing. An interrupt in that pause only
        // restores the flag for the run loop.
        if (isImageCommand(result)) {
            if (!result.isSuccessResponse()) {
                //save image error
                try {
                    Thread.sleep(500l);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            model.setSendImageMode(false);
        }
        if (model.getSettings().processResponse(result)) {
            model.signalPhysical();
            model.signalVirtual();
            return;
        }
        InternalQuateRixApi quateRixApi = model.getQuateRixApi();
        if (quateRixApi != null) {
            if (quateRixApi.toAgent(result)) {
                return;
            }
        }
        saveAutoAnswerValues(result);
        model.sendCommandToVirtual(result);
    }

    /**
     * Under an exclusive mode, ENQ is answered with ACK written straight to the port. In image
     * mode it is ignored, and during a TCP send a stop is queued. Otherwise a switch to TCP mode
     * is tried: success queues ACK and turns on auto-answer, and failure queues a stop.
     */
    private void onENQ() {
        if (model.isExclusiveModeActive()) {
            try {
                sendToConnector(ComPacket.ACK_PACKET);
            } catch (Exception exception) {
                log.error("{}", exception.getMessage());
            }
            return;
        } else if (model.isSendImageMode()) {
            log.trace("Ignore ENQ (image mode)");
        } else if (model.isTcpSendInProcess()) {
            model.sendFirstStopTcp("TCP exchange in progress");
            return;
        } else {
            model.trySwitchToTCPMode();
            if (model.isTcpReadMode()) {
                model.sendCommandToPhysical(ComPacket.ACK_PACKET);
                model.setAutoAnswerMode(true);
            } else {
                model.sendFirstStopTcp("");
            }
        }
    }

    private void saveAutoAnswerValues(ComPacket result) {
        // Replies 04 and 81 carry integers saved as device status and cash drawer status; a value
        // 2 against a stored 0 is saved and logged. A non-numeric value throws
        // NumberFormatException out of command.
        if (result.getPacketCommand().equals("04")) {
            int newStatus = Integer.parseInt(result.getPacketValue());
            if (newStatus != model.getDeviceStatus()) {
                model.setDeviceStatus(newStatus);
                log.debug("deviceStatus set to {}", newStatus);
            }
        }
        if (result.getPacketCommand().equals("81")) {
            int newStatus = Integer.parseInt(result.getPacketValue());
            if (newStatus != model.getCashDrawerStatus()) {
                model.setCashDrawerStatus(newStatus);
                log.debug("cashDrawerStatus set to {}", newStatus);
            }
        }
    }

}
