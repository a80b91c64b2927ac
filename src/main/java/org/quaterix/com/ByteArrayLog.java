/*
 * Turns a byte array into log text only when toString runs. The public constructor renders the
 * first read bytes as cp866 text, then " | ", then ComUtils' hex form. The onlyHex factories give
 * the hex form alone. Null, empty and one-byte arrays get fixed short forms before read is used.
 */
package org.quaterix.com;

import java.nio.charset.Charset;

import ru.vallera.agent.agentDataTransfer.utils.ComUtils;

//ByteArray в построении строки логгирования
//переменная экзепляра класс содержит constant (при логгировании) и ссылка на byteArray
//если создан и не логгируется, хотя бы не потребует лишних настоящих конвертаций
public class ByteArrayLog {
    private static final Charset cp866 = Charset.forName("cp866");

    private byte[] byteArray;
    /**
     * Number of leading bytes rendered; the public constructor and the one-argument factory set it
     * to the whole array length.
     */
    private int read;

    private final boolean onlyHex;

    private ByteArrayLog(byte[] byteArray, int read, boolean onlyHex) {
        this.byteArray = byteArray;
        this.read = read;
        this.onlyHex = onlyHex;
    }

    public ByteArrayLog(byte[] byteArray) {
        this(byteArray, byteArray.length, false);
    }

    public static ByteArrayLog onlyHex(byte[] byteArray, int read) {
        return new ByteArrayLog(byteArray, read, true);
    }

    public static ByteArrayLog onlyHex(byte[] byteArray) {
        return new ByteArrayLog(byteArray, byteArray.length, true);
    }

    @Override
    public String toString() {
        if (byteArray == null) {
            return "null";
        } else if (byteArray.length == 0) {
            return "";
        } else if (byteArray.length == 1) {
            // One byte prints as a 0x-prefixed hex pair whatever read or onlyHex say; byte -1
            // gives 0xFF.
            return String.format("0x%02X", byteArray[0]);
        }
        try {
            if (onlyHex) {
                return ComUtils.bytesToHex(byteArray, read);
            } else {
                return new String(byteArray, 0, read, cp866) + " | " + ComUtils.bytesToHex(byteArray, read);
            }
        } catch (Exception e) {
            // A rendering failure is reported inside the text, not thrown; if the hex form with
            // read fails too, the whole array length is used.
            try {
                return "Error logging of command " + e + " " + ComUtils.bytesToHex(byteArray, read);
            } catch (Exception ee) {
                return "Error logging of command " + ee + " " + ComUtils.bytesToHex(byteArray, byteArray.length);
            }
        }
    }
}
