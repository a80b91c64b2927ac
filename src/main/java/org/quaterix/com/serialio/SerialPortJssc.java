/*
 * Wraps a jSSC SerialPort behind CommonSerialPort, passing each call straight through.
 * addEventListener and setEventMask are not part of the interface, so code that registers
 * listeners must cast to this class, as PosVirtualComThread does.
 */
package org.quaterix.com.serialio;

import jssc.SerialPort;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

public class SerialPortJssc implements CommonSerialPort {

    private SerialPort serialPort;

    public SerialPortJssc(String portName) {
        this.serialPort = new SerialPort(portName);
    }

    @Override
    public boolean isOpened() {
        return this.serialPort.isOpened();
    }

    @Override
    public void closePort() throws Exception {
        try {
            this.serialPort.closePort();
        }
        catch (SerialPortException spe) {
            // A close failure reported as "Can't set mask" from setEventsMask() is ignored, so the
            // call returns normally; every other SerialPortException is rethrown.
            if (("Can't set mask".equals(spe.getExceptionType())) && ("setEventsMask()".equals(spe.getMethodName()))) {
                return;
            }

            throw spe;
        }
    }

    @Override
    public void openPort() throws Exception {
        this.serialPort.openPort();
    }

    @Override
    public void setParams(int baudRate, int dataBits, int stopBits, int parity) throws Exception {
        this.serialPort.setParams(baudRate, dataBits, stopBits, parity);
    }

    @Override
    public void setFlowControlMode(int mask) throws Exception {
        this.serialPort.setFlowControlMode(mask);
    }

    @Override
    public void removeEventListener() throws Exception {
        this.serialPort.removeEventListener();
    }

    @Override
    public void writeBytes(byte[] data) throws Exception {
        this.serialPort.writeBytes(data);
    }

    @Override
    public void purgePort(int flag) throws Exception {
        this.serialPort.purgePort(flag);
    }

    @Override
    public byte[] readBytes() throws Exception {
        return this.serialPort.readBytes();
    }

    public void addEventListener(SerialPortEventListener listener, int mask) throws Exception {
        this.serialPort.addEventListener(listener, mask);
    }

    public boolean setEventMask(int mask) throws Exception {
        // Returns jSSC's success flag instead of throwing when the mask is not applied.
        return this.serialPort.setEventsMask(mask);
    }

}
