package org.quaterix.reader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Cuts a byte stream, which may split a frame or join several, into ComPackets and hands each to
 * the listener. A request reader expects "PIRI" frames (POS, agent); an answer reader expects the
 * printer's output: answers, lone control bytes and TCP frames that start with 0x01.
 */
public class PackageReader {
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte TCP_MARK = 0x01;
    private static final int CRC_LENGTH = 2;
    private static final String CONTROL_BYTES = "\u0005\u0006\u0013\u0015";

    private final boolean request;
    private final PackageReaderListener listener;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    /** index of the id byte: after "PIRI" in a request, right after STX in an answer */
    private final int idIndex;
    private boolean inFrame;
    private boolean inTcpFrame;
    private int etxIndex = -1;
    private int tcpLength;

    public PackageReader(boolean request, PackageReaderListener listener) {
        this.request = request;
        this.listener = listener;
        this.idIndex = request ? 5 : 1;
    }

    public void write(byte[] buffer, int read) {
        for (int i = 0; i < read; i++) {
            byte b = buffer[i];
            if (inTcpFrame) {
                readTcpByte(b);
            } else if (inFrame) {
                readFrameByte(b);
            } else if (b == STX) {
                inFrame = true;
                etxIndex = -1;
                frame.write(b);
            } else if (!request && b == TCP_MARK) {
                inTcpFrame = true;
                frame.write(b);
            } else if (CONTROL_BYTES.indexOf(b) >= 0) {
                listener.command(new ComPacket(new byte[]{b}));
            }
        }
    }

    private void readFrameByte(byte b) {
        frame.write(b);
        int index = frame.size() - 1;
        if (etxIndex < 0) {
            if (b == ETX && index > idIndex + 2) {
                etxIndex = index;
            }
        } else if (index == etxIndex + CRC_LENGTH) {
            byte[] body = takeFrame();
            listener.command(new ComPacket(body, ComPacket.STATUS.END, body[idIndex] & 0xff,
                    new String(body, idIndex + 1, 2, StandardCharsets.US_ASCII)));
        }
    }

    private void readTcpByte(byte b) {
        frame.write(b);
        if (frame.size() == 2) {
            tcpLength = b & 0xff;
        } else if (frame.size() == 3) {
            tcpLength |= (b & 0xff) << 8;
            if (tcpLength < TcpHeader.SIZE) {
                takeFrame();
            }
        } else if (frame.size() == tcpLength) {
            listener.command(new ComPacket(takeFrame(), ComPacket.STATUS.ENDTCP, null, null));
        }
    }

    private byte[] takeFrame() {
        byte[] body = frame.toByteArray();
        frame.reset();
        inFrame = false;
        inTcpFrame = false;
        return body;
    }
}
