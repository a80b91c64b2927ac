/*
 * Owns one serial port, opened at the given baud rate with data bits 8, stop bits 1 and parity 0,
 * and reopens it when asked. The constructor blocks in initOpen, retrying open every two seconds
 * until it succeeds or the thread is interrupted. reconnect closes any open port and retries open
 * every five seconds. On failure, open closes the port, logs the available port names at debug
 * level and throws a plain Exception. Every open attempt replaces the object returned by
 * getSerialPort, so a reference taken earlier can point at a closed port.
 */
package org.quaterix.com;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

import org.quaterix.com.serialio.CommonSerialPort;
import org.quaterix.com.serialio.SerialPortJssc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComConnector {
    private static final Logger LOG = LoggerFactory.getLogger(ComConnector.class);
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;
    private CommonSerialPort serialPort = null;
    /**
     * Set by open and cleared before each reconnect; it is only read by the reconnect loop
     * condition.
     */
    private AtomicBoolean open = new AtomicBoolean(false);
    private String portName;
    private int baudRate;
    private String logMark;

    public ComConnector(String portName, int baudRate, String logMark) {
        this.portName = portName;
        this.baudRate = baudRate;
        this.logMark = logMark;
        // initOpen handles its own failures, so this catch sees only unchecked errors escaping it.
        try {
            initOpen();
        } catch (Exception ex) {
            LOG.error(logMark + " Open portFinder " + portName + " fail");
        }
    }

    public void reconnect() {
        LOG.info(logMark + " Reconnect {}", portName);
        // Cleared first so the loop body runs at least once even when the port is already open.
        open.set(false);
        while (!open.get()) {
            try {
                // The old port is closed and released before open builds a new port object for the
                // same name.
                if (serialPort != null && serialPort.isOpened()) {
                    LOG.info(logMark + " Try close portFinder {}", portName);
                    serialPort.closePort();
                    serialPort=null;
                    System.gc();
                }
                LOG.info(logMark + " Try open portFinder {}", portName);
                open();
            } catch (SerialPortException se) {
                LOG.error(logMark + " SerialPortException after set mask {}", se.getExceptionType());
                if (se.getExceptionType().equals("Can't set mask")) {
                    LOG.info(logMark + " Try open portFinder after exception {}", portName);
                    try {
                        open();
                    } catch (Exception e) {
                        LOG.error(logMark + " Error try open portFinder after set mask" + portName, e);
                    }
                }
            } catch (Exception ex) {
                LOG.error(logMark + " Error reconnect portFinder " + portName, ex);
                try {
                    // A failed open waits five seconds and retries; an interrupt restores the flag
                    // and leaves the loop with the port not open.
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                continue;
            }
            break;
        }
    }

    public CommonSerialPort getSerialPort() {
        return serialPort;
    }



    /**
     * Clears the receive and transmit buffers and aborts pending reads and writes; it does nothing
     * when no port object exists.
     */
    public void hwReset() throws Exception {
        if (serialPort != null) {
            serialPort.purgePort(SerialPort.PURGE_RXCLEAR);
            serialPort.purgePort(SerialPort.PURGE_TXCLEAR);
            serialPort.purgePort(SerialPort.PURGE_RXABORT);
            serialPort.purgePort(SerialPort.PURGE_TXABORT);
        }
    }


    protected void open() throws Exception {
        try {
            // Parameters are reset on each attempt, so every open uses 8, 1, 0 whatever the fields
            // held.
            dataBits = 8;
            stopBits = 1;
            parity = 0;
            // The field is replaced before opening, so after a failure it refers to a port object
            // that is not open: one opened before setParams failed is closed below.
            serialPort = new SerialPortJssc(portName);
            serialPort.openPort();
            serialPort.setParams(baudRate, dataBits, stopBits, parity);
            LOG.info(logMark + " Com port name {}, baud {} opened", portName, baudRate);
            open.set(true);
        } catch (Throwable t) {
            open.set(false);
            close();
            LOG.error(logMark + " Error open portFinder: " + portName, t);
            enumPorts();
            throw new Exception("ERROR_OPEN_PORT");
        }
    }

    /**
     * Loops until open succeeds. The error is logged after the two-second pause, and an interrupt
     * during that pause ends the loop with the flag restored.
     */
    protected void initOpen() {
        while(!Thread.currentThread().isInterrupted()) {
            try {
                open();
                break;
            } catch (Exception e) {
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    break;
                }
                LOG.error(logMark + " Error open port in init process : " + portName, e);
            }
        }

    }

    private void enumPorts() {
        // The port scan runs only when debug logging is enabled, so failed opens in normal
        // operation skip it.
        if (LOG.isDebugEnabled()) {
            try {
                String[] ports = SerialPortList.getPortNames();
                LOG.debug("{} List of available serial ports: {}", logMark, Arrays.toString(ports));
            } catch (Exception e) {
                LOG.error(logMark + " Get list of com ports failed", e);
            }
        }
    }


    /**
     * Any failure, including a null port, is only logged and not rethrown, so open can call this
     * while handling its own failure. A listener that cannot be removed does not stop the close.
     */
    public void close() {
        try {
            if (serialPort.isOpened()) {
                try {
                    serialPort.removeEventListener();
                } catch (SerialPortException e) {
                }
                serialPort.closePort();
            }
        } catch (Exception e) {
            LOG.error(logMark + " ", e);
        }
    }

    /**
     * Opens the current port object again without applying parameters or replacing it;
     * ComThreadBase.init calls it while waiting for the port.
     */
    public void directOpenPort() throws Exception {
        serialPort.openPort();
    }

    public void write(byte[] data) throws Exception{
        serialPort.writeBytes(data);
    }

    public String getPortName() {
        return portName;
    }
}
