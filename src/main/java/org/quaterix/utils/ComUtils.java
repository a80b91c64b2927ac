/*
 * Static, stateless helpers for byte framing. They cover hex dumps for logs, XOR checksums, boxed
 * and primitive byte array conversion, building a framed command with a two-digit hex checksum
 * appended, and checking whether a second printer is configured.
 */
package org.quaterix.utils;

import java.nio.charset.Charset;

import org.quaterix.config.ProxyConfig;

public class ComUtils {

    public static final String PASSWORD = "PIRI";
    /**
     * A single-byte charset, so each char of a command string becomes exactly one byte and indexes
     * line up in makePiritCommand.
     */
    private static final Charset cp866 = Charset.forName("cp866");

    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, bytes.length);
    }

    /**
     * Formats the first read bytes as two-digit lowercase hex joined by commas; for example,
     * {0x0A, 0xFF} gives "0a,ff". read must not exceed bytes.length.
     */
    public static String bytesToHex(byte[] bytes, int read) {
        if (bytes == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (int j = 0; j < read; j++) {
            if (j != 0) {
                result.append(",");
            }
            // Masking maps signed bytes to 0..255, so 0xFF prints as ff rather than a negative
            // value.
            int value = bytes[j] & 0xFF;
            if (value <= 15) {
                result.append("0");
            }
            result.append(Integer.toHexString(value));
        }
        return result.toString();
    }

    public static String createCrc(byte[] dataArray) {
        return String.format("%02X", calcCrc(dataArray));
    }

    /**
     * XOR of every byte except index 0, masked to 0..255. For example, {0x02, 0x31, 0x32} gives
     * 0x31^0x32 = 0x03, which createCrc formats as "03". An empty or one-byte array gives 0.
     */
    public static int calcCrc(byte[] dataArray) {
        int newCrc = 0;
        for (int i = 1; i < dataArray.length; i++) {
            newCrc = (newCrc ^ dataArray[i]) & 0xff;
        }
        return newCrc;
    }

    /**
     * Unlike calcCrc, this includes index 0 in the XOR.
     */
    public static byte byteCrc(byte[] dataArray) {
        byte newCrc = 0;
        for (byte b : dataArray) {
            newCrc = (byte) ((newCrc ^ b) & 0xff);
        }
        return newCrc;
    }

    public static Byte[] convertToObjects(byte[] bytesPrim) {

        Byte[] bytes = new Byte[bytesPrim.length];

        int i = 0;
        // Associating Primitive values to Byte object
        for (byte b : bytesPrim) {
            bytes[i++] = b;
        }
        return bytes;
    }


    /**
     * Every element must be non-null, because unboxing a null throws NullPointerException.
     */
    public static byte[] convertToPrimitives(Byte[] oBytes) {
        byte[] bytes = new byte[oBytes.length];

        for (int i = 0; i < oBytes.length; i++) {
            bytes[i] = oBytes[i];
        }
        return bytes;
    }

    /**
     * Builds the sequence STX, id, command, errorCode, data, FS, ETX, then appends the XOR of
     * every byte after STX as two uppercase hex characters.
     */
    public static byte[] makePiritCommand(int id, String command, String errorCode, String dataStrParam) {
        byte STX = 2;
        byte ETX = 3;
        int FS = 28;
        byte[] data = new byte[]{5};
        int CRC = 0;
        char chId = (char) (id & 0xff);

        String dataStr = "" + (char) STX + chId + command + errorCode + dataStrParam + (char) FS + (char) ETX;

        data = dataStr.getBytes(cp866);
        // The char version of the id need not encode in cp866 to the byte id, so the raw byte is
        // written back at index 1 before the checksum is taken.
        data[1] = (byte) id;

        for (int i = 1; i < data.length; i++) {
            CRC = (CRC ^ data[i]) & 0xff;
        }
        dataStr += String.format("%02X", CRC);

        // Re-encoding the extended string replaces the raw id again, so index 1 is restored once
        // more.
        data = dataStr.getBytes(cp866);
        data[1] = (byte) id;

        return data;
    }

    /**
     * True only when the physical and virtual port names for printer 2 are both non-null and
     * non-empty.
     */
    public static boolean checkConfigForTwoPrinters(ProxyConfig proxyConfig) {

        if ((proxyConfig.getPhysicalPortPrinter2() == null) || (proxyConfig.getPhysicalPortPrinter2().equals("")))
            return false;

        if ((proxyConfig.getVirtualPortPrinter2() == null) || (proxyConfig.getVirtualPortPrinter2().equals("")))
            return false;


        return true;
    }

}
