/*
 * Wraps a byte array so that logging it shows the bytes both as CP866 text and as comma-separated
 * hex, with a hex-only variant in getSimpleString.
 */
package ru.vallera.agent.agentDataTransfer.utils;

import java.io.UnsupportedEncodingException;

public class ByteArrayLog {

    private byte[] byteArray;
    private int read;

    public ByteArrayLog(byte[] byteArray){
        this.byteArray = byteArray;
        this.read = byteArray == null ? 0 : byteArray.length;
    }

    @Override
    public String toString() {

        try {
            // A null array prints as "null"; if CP866 is unavailable, the exception text is
            // printed followed by the hex dump.
            return byteArray == null ? "null" :
                    "|" + new String(byteArray, 0, read, "cp866") + " | " + ComUtils.bytesToHex(byteArray, read);
        } catch (UnsupportedEncodingException e) {
            return "Error logging of command " + e + " " + ComUtils.bytesToHex(byteArray, read);
        }
    }

    public String getSimpleString(){
        return byteArray == null ? "null" : ComUtils.bytesToHex(byteArray, read);
    }
}
