/*
 * The serial-port operations the proxy relies on (open, close, line parameters, flow control,
 * listener removal, raw writes, purge and reads), kept behind one interface.
 */
package org.quaterix.com.serialio;

public interface CommonSerialPort {

    boolean isOpened();

    void closePort() throws Exception;

    void openPort() throws Exception;

    void setParams(int baudRate, int dataBits, int stopBits, int parity) throws Exception;

    void setFlowControlMode(int mask) throws Exception;

    void removeEventListener() throws Exception;

    void writeBytes(byte[] data) throws Exception;

    void purgePort(int flag) throws Exception;

    byte[] readBytes() throws Exception;
}
