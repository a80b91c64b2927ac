/*
 * Base for threads that exchange bytes with a serial device through the ComConnector the subclass
 * returns. init creates a PortReaderJssc over the connector's current port, with the given signal.
 * It then reopens that port until it is open and registers the reader for receive-character
 * events. readFromConnector copies what the reader holds into a caller buffer and passes each
 * chunk to packageReader. sendToConnector writes packet bodies only while the hardware checker
 * reports the printer connected.
 */
package org.quaterix.com.classic;

import jssc.SerialPort;

import org.quaterix.ProxyModel;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.com.ComConnector;
import org.quaterix.com.serialio.CommonPortReader;
import org.quaterix.com.serialio.PortReaderJssc;
import org.quaterix.com.serialio.SerialPortJssc;
import org.quaterix.config.ContextStore;
import org.quaterix.config.ProxyConfig;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.utils.PiritCommands;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ComThreadBase {

    protected final Logger log = LoggerFactory.getLogger(this.getClass().getName());

    protected PackageReader packageReader;

    protected ProxyModel model;

    /**
     * Bound to the port object present when init ran; after the connector replaces its port, init
     * must run again.
     */
    private CommonPortReader tunnelPortReader;

    protected ProxyConfig proxyConfig;

    abstract ComConnector getConnector();

    /**
     * The reader is created before the open loop, so it wraps the same port object that the loop
     * opens and that gets the listener.
     */
    protected void init(Runnable signal) {
        proxyConfig = (ProxyConfig) ContextStore.getInstance().get(ProxyConfig.class.getSimpleName());
        tunnelPortReader = new PortReaderJssc(getConnector().getSerialPort(), signal, log);
        try {
            // A port that is not a SerialPortJssc throws ClassCastException here, which the outer
            // catch only logs.
            SerialPortJssc serialPortJssc = (SerialPortJssc) getConnector().getSerialPort();
            // The two-second pause runs even after a successful open, before the condition is
            // checked again. An interrupt returns with the flag set and no listener added.
            while (!serialPortJssc.isOpened()) {
                try {
                    getConnector().directOpenPort();
                    getConnector().hwReset();
                    log.info("{} Com port name {} opened", model.getLogMark(), getConnector().getPortName());
                } catch (Exception e) {
                    log.error("Error on open port", e);
                }
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            serialPortJssc.addEventListener((PortReaderJssc) tunnelPortReader, SerialPort.MASK_RXCHAR);
            log.info("{} Com port add event listener {} ", model.getLogMark(), getConnector().getPortName());
        } catch (Exception e) {
            log.error("Error on open port", e);
        }
    }

    /**
     * Drains while data is available and the printer is connected; returns true when nothing was
     * read so the caller can pause. An interrupt ends the drain and stays set for the caller.
     */
    protected boolean readFromConnector(ComConnector connector, byte[] buffer) throws Exception {
        boolean needPause = true;
        try {
            int read;
            while (!Thread.currentThread().isInterrupted()
                    && model.getHardwareChecker().isFiscalPrinterConnected()
                    &&  isHaveData()) {
                read = readFromConnector(buffer);
                if (read > 0) {
                    readData(read, buffer);
                    needPause = false;
                }
            }
        } catch (InterruptedException t) {
            throw t;
        } catch (Throwable t) {
            log.error("", t);
            Thread.sleep(1000);
            connector.reconnect();
        }
        return needPause;
    }

    public boolean isHaveData() throws Exception{
        return tunnelPortReader.isHaveData();
    }

    protected void readData(int read, byte[] buffer) throws InterruptedException {
        log.debug("--> {}", ByteArrayLog.onlyHex(buffer, read));
        packageReader.write(buffer, read);
    }

    /**
     * Copies at most buffer.length bytes of what the reader returns. With 5000 bytes held and a
     * 4096-byte buffer, read is 4096. A null or empty result gives 0.
     */
    private int readFromConnector(byte[] buffer) throws Exception {
        byte[] tempbuffer = tunnelPortReader.getBuffer();
        int read = 0;
        if (tempbuffer != null && tempbuffer.length > 0) {
            int maxBuffer = Math.min(tempbuffer.length, buffer.length);
            System.arraycopy(tempbuffer, 0, buffer, 0, maxBuffer);
            read = maxBuffer;
        }
        return read;
    }

    protected void sendToConnector(ComPacket packet) throws Exception {
        if (packet == null) {
            return;
        } else {
           // A packet meant for a disconnected printer is dropped without a log entry; a null
           // packet is ignored.
           if (model.getHardwareChecker().isFiscalPrinterConnected()) {
               getConnector().getSerialPort().writeBytes(packet.getPacketBody());
               log.debug("<-- {}", packet);
           }
       }
    }

    public boolean isImageCommand(ComPacket packet) {
        // A packet with no command code is never an image command.
        return (packet.getPacketCommand() != null && PiritCommands.BINARY_COMMANDS.contains(packet.getPacketCommand()));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
