/*
 * Serves the virtual side of the proxy. Bytes read from the model's virtual connector go through
 * the base class and PackageReader, which calls command() for each parsed packet, except during an
 * image upload, when raw bytes go straight to the image buffer. command() answers some requests
 * itself and sends the rest to the physical device. run drains packets queued for the virtual
 * side, writes them to the port and updates shift and image state, and between passes waits on the
 * model's virtual lock and condition.
 */
package org.quaterix.com.classic;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.quaterix.InternalQuateRixApi;
import org.quaterix.ProxyModel;
import org.quaterix.com.ComConnector;
import org.quaterix.reader.ByteArray;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;
import org.quaterix.utils.ComUtils;

import ru.vallera.utils.time.Timer;

public class VirtualComThread extends ComThreadBase implements Runnable, PackageReaderListener {

    /**
     * Set once the ACK that starts image transmission has passed in the current image mode;
     * cleared when the reply to the image command comes through run.
     */
    private boolean sendAckForImage = false;

    public VirtualComThread(ProxyModel model) {
        this.model = model;
        // This object is the listener, so every packet the reader assembles arrives in command().
        packageReader = new PackageReader(true, this);
        init(model::signalVirtual);
    }

    @Override
    ComConnector getConnector() {
        return model.getVirtualConnector();
    }

    @Override
    protected void readData(int read, byte[] buffer) throws InterruptedException {
        // Example: with 100 image bytes left, a 64-byte read leaves 36, and a second 64-byte read
        // gives -28, which is clamped to 0. All 64 bytes are still queued, and later reads go to
        // the parser again.
        if (model.isSendImageMode() && (model.getRestImageSize().get() > 0)) { // это образ - передаём его в обход PackageReader
            model.resetImageModeTimeOut();
            log.debug("--> <binary data {} bytes>", read);
            byte[] readBytes = Arrays.copyOf(buffer, read);
            int restBytes = model.getRestImageSize().addAndGet(-readBytes.length);
            log.debug("Rest image bytes: {}", restBytes);
            if (restBytes < 0) {
                model.getRestImageSize().set(0);
            }
            model.getImageBuffer().offer(new ByteArray(readBytes));
            // Wakes the physical side so it can pass the queued image bytes on.
            model.signalPhysical();
        } else {
            super.readData(read, buffer);
        }
    }

    @Override
    public void run() {
        model.setLogMarkMdc();
        // Waits up to three seconds for the settings to report all requests done; an interrupt
        // here throws out of run before the loop starts.
        readyForPos();

        byte[] buffer = new byte[4096];
        while (!Thread.interrupted()) {
            try {
                model.waitForFRConnected();

                boolean needPause = readFromConnector(model.getVirtualConnector(), buffer);

                ComPacket packet;
                while (!Thread.currentThread().isInterrupted() && (packet = model.getPacketToVirtual()) != null) {
                    String packetCommand = packet.getPacketCommand();

                    // Packets with command 21 or 23 clear the shift-opened flag and request device
                    // info from the physical side; 58 or 30 request it only while the shift is
                    // closed.
                    if ("21".equals(packetCommand)) {
                        model.getSettings().setShiftOpened(false);
                        model.sendCommandToPhysical(ProxyModel.makeGetDevInfoComPacket());
                    } else if (!model.getSettings().isShiftOpened() &&
                            ("58".equals(packetCommand) || "30".equals(packetCommand))) {
                        model.sendCommandToPhysical(ProxyModel.makeGetDevInfoComPacket());
                    } else if ("23".equals(packetCommand)) {
                        model.getSettings().setShiftOpened(false);
                        model.sendCommandToPhysical(ProxyModel.makeGetDevInfoComPacket());
                    }

                    if (isImageCommand(packet)) { // ответ на команду печати образа - сбрасываем режим
                        model.setSendImageMode(false);
                        sendAckForImage = false;
                    }

                    // Both branches write the packet; the flag only marks the first ACK (0x06)
                    // seen in image mode, so that start is logged once.
                    if (model.isSendImageMode() && packet.testCommand((byte) 6) && !sendAckForImage) {
                        sendToConnector(packet);
                        sendAckForImage = true;
                        log.debug("Service start transmit image");
                    } else {
                        sendToConnector(packet);
                    }

                    // ACK packets carry a null command, so only real packets reach the agent and
                    // cancel the pause.
                    if (packet.getPacketCommand() != null) { // not ack
                        sendToAgent(packet);
                        needPause = false;
                    }
                }

                // Runs only when nothing was processed: a queued packet restarts the loop at once,
                // unread port data waits at most 100 ms, and otherwise the thread blocks until
                // virtualDataAvailable is signalled.
                if (needPause) {
                    model.getVirtualThreadReadyLock().lock();
                    try {
                        if (model.hasPacketToVirtual()) {
                            log.trace("skip await hasPacket=true");
                            continue;
                        } else if (isHaveData()) {
                            log.trace("skip await haveData=true");
                            model.getVirtualDataAvailable().await(100, TimeUnit.MILLISECONDS);
                            continue;
                        }
                        model.getVirtualDataAvailable().await(); // wait for new packet
                    } finally {
                        model.getVirtualThreadReadyLock().unlock();
                    }
                }
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                log.error("", e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
        log.trace("Virtual finished");
    }

    private void readyForPos() {
        Timer timer = Timer.of(Duration.ofSeconds(3));
        while (timer.isNotExpired() && !model.getSettings().isAllRequested()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
        log.trace("Virtual started");
    }

    private void sendToAgent(ComPacket packet) {
        // Packets reach the agent only when it has been started and the model has an API instance.
        if (!model.isStartAgent()) {
            return;
        }
        InternalQuateRixApi quateRixApi = model.getQuateRixApi();
        if (quateRixApi != null) {
            quateRixApi.onCommandFromDevice(packet);
        }
    }


    @Override
    public void command(ComPacket result) {
        log.debug("--> {}", result);

        // Auto answers are tried only in these modes; a packet answered here is not forwarded to
        // the physical device.
        if ((model.isTcpReadMode() || model.isCheckMarkMode() || model.isFnKeyMode() || model.isFrReadyForImage()) &&
                sendAutoAnswer(result)) {
            return;
        }

        // закрываем tcp-чтение, кроме безопасных команд во время TCP-обмена
        if (model.isTcpReadMode()) {
            // TCP read mode is switched off unless a TCP send is in progress and the command is
            // 0x05 or one the model treats as FN-safe.
            if (!model.isTcpSendInProcess() || !(result.testCommand((byte) 0x05) || model.isFnSafeCommand(result))) {
                model.turnOffTcpReadMode();
            } else {
                log.trace("Safe command allowed during TCP exchange");
            }
        }

        if (isImageCommand(result)) { // если запрашивается печать образа (логотипа) - устанавливаем режим
            model.setSendImageMode(true); // для передачи образа
            int expectedImageSize = extractImagesSize(result);
            log.debug("expectedImageSize ({})", expectedImageSize);
            // readData subtracts each raw chunk from this count to tell image bytes from commands.
            model.getRestImageSize().set(expectedImageSize);

            log.debug("<-- ACK (auto answer on image command)");
            // The ACK goes to the virtual side at once instead of waiting for the device, after
            // which the POS sends the image bytes.
            model.sendCommandToVirtual(ComPacket.ACK_PACKET); // (auto answer on image command)
            model.sendFirstStopTcp("Image mode");
        }
        model.onNewVirtualCommand(result.getPacketCommand());
        model.getSettings().addUserRequest(result);
        model.sendCommandToPhysical(result);
    }

    private boolean sendAutoAnswer(ComPacket result) {

        // A 0x05 probe is answered with ACK after a 100 ms pause; if interrupted, the flag is
        // restored and the ACK is still sent.
        if (result.testCommand((byte) 0x05)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            log.debug("0x05 (auto answer)");
            model.sendCommandToVirtual(ComPacket.ACK_PACKET);
            return true;
        }

        // In auto-answer mode, commands 04 and 81 are answered from the model's cached device and
        // cash drawer status.
        if ((result.getPacketCommand() != null) && model.isAutoAnswerMode()) {
            if (result.getPacketCommand().equals("04")) {
                log.debug("Printer state = {} (auto answer)", model.getDeviceStatus());
                model.sendCommandToVirtual(makeResponse(result, "04", model.getDeviceStatus()));

                return true;
            } else if (result.getPacketCommand().equals("81")) {
                log.debug("Money drawer state = {} (auto answer)", model.getCashDrawerStatus());
                model.sendCommandToVirtual(makeResponse(result, "81", model.getCashDrawerStatus()));
                return true;
            }
        }
        return false;
    }

    /**
     * The reply carries the request's packet id and command, with the state as a decimal string
     * after the "00" field.
     */
    private ComPacket makeResponse(ComPacket result, String command, int state) {
        return new ComPacket(
                ComUtils.makePiritCommand(result.getPacketId(), command, "00", String.valueOf(state)),
                ComPacket.STATUS.PACKET,
                result.getPacketId(),
                command
        );
    }

    /**
     * For commands 55 and 18, the size is bytes per row, ceil(width / 8), times height. Example:
     * width 203 and height 100 give 25 + 1 = 26 bytes per row, so 2600. Other commands give the
     * size directly in the first value; both cases drop its first two characters.
     */
    private int extractImagesSize(ComPacket result) {
        if (result.getPacketCommand().equals("55") || result.getPacketCommand().equals("18")) {
            int width = Integer.parseInt(result.getPacketValueByIndex(0).substring(2));
            int height = Integer.parseInt(result.getPacketValueByIndex(1));
            int xw = width / 8;
            if (width % 8 == 0) {
                return xw * height;
            } else {
                return (xw + 1) * height;
            }
        } else {
            return Integer.parseInt(result.getPacketValueByIndex(0).substring(2));
        }
    }
}
