/*
 * Bridges a serial connector and the model's TCP side. Construction opens the connector's port if
 * needed and registers a PortReaderJssc as its receive listener. run then loops until interrupted:
 * each pass writes any pending command from model.getCommandToPos() to the port, then drains
 * received chunks and forwards copies through model.sendCommandToIPCashTcp. Both directions act
 * only while the hardware checker reports the fiscal printer connected.
 */
package org.quaterix.com.classic;

import jssc.SerialPort;

import org.quaterix.ProxyModel;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.com.ComConnector;
import org.quaterix.com.serialio.PortReaderJssc;
import org.quaterix.com.serialio.SerialPortJssc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PosVirtualComThread implements Runnable {

    private final Logger LOG = LoggerFactory.getLogger(getClass().getName());

    private ProxyModel model;

    private byte[] tempbuffer = null;

    private PortReaderJssc tunnelPortReader;
    private ComConnector comConnector;

    public PosVirtualComThread(ProxyModel model) {
        this.model = model;
        this.comConnector = model.getPosVirtualConnector();
        init();
    }

    private void init() {
        // The reader gets a no-op signal, so arriving data is noticed only by polling isHaveData
        // from the run loop.
        this.tunnelPortReader = new PortReaderJssc(comConnector.getSerialPort(), () -> {}, LOG);
        try {
            if (!this.comConnector.getSerialPort().isOpened()) {
                this.comConnector.getSerialPort().openPort();
            }
            ((SerialPortJssc)this.comConnector.getSerialPort()).addEventListener(tunnelPortReader, SerialPort.MASK_RXCHAR);
        } catch (Exception e) {
            LOG.error("Error", e);
        }
    }

    @Override
    public void run() {
        model.setLogMarkMdc();
        while (!Thread.interrupted()) {
            try {
                byte[] packet = null;
                if ((packet = model.getCommandToPos()) != null) {
                    sendToConnector(packet);
                }

                readFromConnector(this.comConnector);
            }
            catch (Exception e) {
                LOG.error("Error", e);
                // Any exception ends the thread, because setting the interrupt flag makes the next
                // Thread.interrupted() check return true.
                Thread.currentThread().interrupt();
            }

        }
    }

    /**
     * Returns true when nothing was forwarded; run ignores the result. On any Throwable it waits
     * one second and reconnects the connector, and an exception from reconnect reaches run and
     * stops the thread.
     */
    private boolean readFromConnector(ComConnector connector) throws Exception {
        boolean needPause = true;
        try {
            while (!Thread.currentThread().isInterrupted() && model.getHardwareChecker().isFiscalPrinterConnected() && this.tunnelPortReader.isHaveData()) {

                this.tempbuffer = this.tunnelPortReader.getBuffer();
                if (tempbuffer != null && tempbuffer.length > 0) {

                    int read = this.tempbuffer.length;
                    byte[] buffer = new byte[read];
                    // The copy keeps the forwarded array separate from the reader's retained
                    // buffer field, which a later getBuffer call can hand out again.
                    System.arraycopy(this.tempbuffer, 0, buffer, 0, this.tempbuffer.length);

                    LOG.debug("--> {}", new ByteArrayLog(buffer));
                    model.sendCommandToIPCashTcp(buffer);

                    needPause = false;

                }
            }
        } catch (Throwable t) {
            LOG.error("", t);
            Thread.sleep(1000);
            connector.reconnect();
        }
        return needPause;
    }

    private void sendToConnector(byte[] packet) throws Exception {
        if (packet != null && model.getHardwareChecker().isFiscalPrinterConnected()) {
            this.comConnector.getSerialPort().writeBytes(packet);
            LOG.debug("<-- {}", new ByteArrayLog(packet));
        }
    }
}
