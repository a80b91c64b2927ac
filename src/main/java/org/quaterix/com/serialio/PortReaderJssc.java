/*
 * Listens for jSSC receive events, reads the bytes the port has and queues each chunk, calling the
 * signal callback after every enqueue. Consumer threads poll isHaveData and getBuffer to take
 * chunks in arrival order.
 */
package org.quaterix.com.serialio;

import java.util.concurrent.ConcurrentLinkedQueue;

import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;

import org.slf4j.Logger;

public class PortReaderJssc implements SerialPortEventListener, CommonPortReader {

    private CommonSerialPort serialPort;
    private final Runnable signal;
    private final Logger log;
    private byte[] buffer;
    private ConcurrentLinkedQueue<byte[]> readDataQueue;

    public PortReaderJssc(CommonSerialPort serialPort, Runnable signal, Logger log) {
        this.serialPort = serialPort;
        this.signal = signal;
        this.log = log;
        this.readDataQueue = new ConcurrentLinkedQueue<>();
    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        // Only receive events with a positive byte count trigger a read; a null read is logged and
        // nothing is queued.
        if (event.isRXCHAR() && event.getEventValue() > 0) {
            try {
                byte[] tmp = this.serialPort.readBytes();
                if (tmp != null) {
                    this.readDataQueue.add(tmp);
                    signal.run();
                } else {
                    log.info("C() tmp==null");
                }
            } catch (Exception ex) {
                log.error("Error in serialEvent COM-portFinder", ex);
            }
        }
    }

    @Override
    public synchronized boolean isHaveData() {
        return !this.readDataQueue.isEmpty();
    }

    @Override
    public synchronized byte[] getBuffer() {
        try {
            // When the queue is empty, the last chunk taken is returned again, or null if none was
            // ever taken, so callers check isHaveData first.
            if (!this.readDataQueue.isEmpty()) {
                this.buffer = this.readDataQueue.poll();
            }
        }
        catch (Exception e) {
            log.error("getBuffer result error: {}", e.getMessage());
        }

        return this.buffer;
    }
}
