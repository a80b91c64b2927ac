package org.quaterix.reader;

import java.util.Arrays;

/**
 * The 40-byte header of the printer's TCP frame: byte 0 = 0x01, 1-2 frame length (header
 * included), 3 seqNo, 4 arcNo, 5-8 destination IPv4, 9-10 destination port, 39 = XOR of bytes 0-38.
 * Numbers are little-endian.
 */
public class TcpHeader {
    public static final int SIZE = 40;

    private final byte[] body;

    public TcpHeader(byte[] frame) {
        this.body = Arrays.copyOf(frame, SIZE);
    }

    public String getDstIp() {
        return (body[5] & 0xff) + "." + (body[6] & 0xff) + "." + (body[7] & 0xff) + "." + (body[8] & 0xff);
    }

    public int getDstPort() {
        return (body[9] & 0xff) | (body[10] & 0xff) << 8;
    }

    public int getSeqNo() {
        return body[3] & 0xff;
    }

    public int getArcNo() {
        return body[4] & 0xff;
    }

    /**
     * A copy of this header with the given frame length, seqNo = arcNo = 1 and a fresh checksum.
     */
    public byte[] asResponse(int length) {
        byte[] response = Arrays.copyOf(body, SIZE);
        response[1] = (byte) length;
        response[2] = (byte) (length >> 8);
        response[3] = 1;
        response[4] = 1;
        response[SIZE - 1] = crc(response);
        return response;
    }

    public byte[] getBody() {
        return body;
    }

    static byte crc(byte[] header) {
        byte crc = 0;
        for (int i = 0; i < SIZE - 1; i++) {
            crc ^= header[i];
        }
        return crc;
    }
}
