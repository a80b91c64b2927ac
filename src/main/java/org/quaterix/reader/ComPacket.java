package org.quaterix.reader;

import java.nio.charset.Charset;

import org.apache.commons.lang.StringUtils;

import ru.vallera.agent.agentDataTransfer.utils.QuateRixPacket;

/**
 * A Pirit frame read from a port or built to send, a lone control byte, or a TCP frame of the
 * printer. The value text of a frame starts at index 6 (STX at 0) in both the request and the
 * answer layout and runs to ETX; its fields are separated by FS.
 */
public class ComPacket extends QuateRixPacket {

    public enum STATUS {
        /** a complete frame or control byte read from a port */
        END,
        /** a complete TCP frame from the printer */
        ENDTCP,
        /** built for the printer's TCP channel */
        TCP,
        /** rebuilt from another packet's body */
        PACKET
    }

    public static final ComPacket ACK_PACKET = new ComPacket(new byte[]{0x06});
    public static final ComPacket NAK_PACKET = new ComPacket(new byte[]{0x15});
    public static final ComPacket DC3_PACKET = new ComPacket(new byte[]{0x13});

    private static final Charset CP866 = Charset.forName("cp866");
    private static final byte ETX = 0x03;
    private static final String FS = "\u001c";
    private static final int VALUE_START = 6;

    private final STATUS status;
    private TcpHeader tcpHeader;
    private ComPacket bodyPacket;

    /**
     * One control byte: no id and an empty command.
     */
    public ComPacket(byte[] packetBody) {
        this(packetBody, STATUS.END, null, "");
    }

    public ComPacket(byte[] packetBody, STATUS status, Integer packetId, String packetCommand) {
        this(packetBody, status, packetId, packetCommand, null);
    }

    public ComPacket(byte[] packetBody, STATUS status, Integer packetId, String packetCommand, TcpHeader tcpHeader) {
        super(packetBody, packetId, packetCommand);
        this.status = status;
        this.tcpHeader = tcpHeader;
    }

    public STATUS getStatus() {
        return status;
    }

    public boolean testCommand(byte command) {
        return getPacketBody().length == 1 && getPacketBody()[0] == command;
    }

    /**
     * The text from index 6 to ETX; "" for a packet that is not a frame.
     */
    private String getValueText() {
        byte[] body = getPacketBody();
        int etx = lastEtx(VALUE_START);
        if (body.length == 0 || body[0] != STX || etx < VALUE_START) {
            return "";
        }
        return new String(body, VALUE_START, etx - VALUE_START, CP866);
    }

    public String getPacketValue() {
        return getPacketValueByIndex(0);
    }

    /**
     * Field index of the value text; "" when the frame has fewer fields.
     */
    public String getPacketValueByIndex(int index) {
        String[] fields = StringUtils.splitPreserveAllTokens(getValueText(), FS);
        return index < fields.length ? fields[index] : "";
    }

    /**
     * The answer text after the id: command, error code and data, as InfoCommandRequest.toResponse
     * parses it.
     */
    public String getPacketValueOnly() {
        int etx = lastEtx(2);
        return etx >= 2 ? new String(getPacketBody(), 2, etx - 2, CP866) : "";
    }

    /** Index of the last ETX at or after from, or -1. */
    private int lastEtx(int from) {
        byte[] body = getPacketBody();
        for (int i = body.length - 1; i >= from; i--) {
            if (body[i] == ETX) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The serial number in an answer to 02/1 (field 1; field 0 echoes the 1).
     */
    public String getSerialNumberValue() {
        return getPacketValueByIndex(1);
    }

    public boolean isSuccessResponse() {
        return "00".equals(getErrorCodeValue());
    }

    public TcpHeader getTcpHeader() {
        if (tcpHeader == null) {
            tcpHeader = new TcpHeader(getPacketBody());
        }
        return tcpHeader;
    }

    public boolean checkTcpCrc() {
        return getPacketBody().length >= TcpHeader.SIZE
                && TcpHeader.crc(getPacketBody()) == getPacketBody()[TcpHeader.SIZE - 1];
    }

    public ComPacket getBodyPacket() {
        return bodyPacket;
    }

    public void setBodyPacket(ComPacket bodyPacket) {
        this.bodyPacket = bodyPacket;
    }
}
