package org.quaterix.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.quaterix.ProxyModel;
import org.quaterix.utils.ComUtils;

import ru.vallera.agent.agentDataTransfer.utils.CommandResponse;
import ru.vallera.agent.agentDataTransfer.utils.InfoCommandRequest;

class PackageReaderTest {
    private static final String FS = "\u001c";

    private final List<ComPacket> packets = new ArrayList<>();

    private void feed(boolean request, byte[]... chunks) {
        PackageReader reader = new PackageReader(request, packets::add);
        for (byte[] chunk : chunks) {
            reader.write(Arrays.copyOf(chunk, chunk.length + 7), chunk.length);
        }
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    @Test
    void requestsSplitAndJoinedGiveIdCommandAndValues() {
        byte[] first = ru.vallera.agent.agentDataTransfer.utils.ComUtils.makePiritRequestCommand(0x21, "02", "7" + FS);
        byte[] second = ProxyModel.makeCommand(0x11, 0xE1, ComPacket.STATUS.END, "77", "0").getPacketBody();
        byte[] stream = join(new byte[]{0x05}, first, second);
        feed(true, Arrays.copyOfRange(stream, 0, 4), Arrays.copyOfRange(stream, 4, first.length + 5),
                Arrays.copyOfRange(stream, first.length + 5, stream.length));

        assertEquals(3, packets.size());
        assertTrue(packets.get(0).testCommand((byte) 0x05));
        assertEquals("", packets.get(0).getPacketCommand());
        assertNull(packets.get(0).getPacketId());
        assertEquals(0x21, packets.get(1).getPacketId());
        assertEquals("02", packets.get(1).getPacketCommand());
        assertEquals("027", packets.get(1).getPacketValue());
        assertArrayEquals(first, packets.get(1).getPacketBody());
        assertEquals(0xE1, packets.get(2).getPacketId());
        assertEquals("1177", packets.get(2).getPacketValueByIndex(0));
        assertEquals("0", packets.get(2).getPacketValueByIndex(1));
    }

    @Test
    void answersGiveValuesErrorCodeAndAgentResponse() {
        // id 3 equals ETX: it must not end the frame
        byte[] serial = ComUtils.makePiritCommand(3, "02", "00", "1" + FS + "SN0001");
        byte[] error = ComUtils.makePiritCommand(0x21, "11", "03", "");
        feed(false, join(serial, new byte[]{0x06}, error));

        assertEquals(3, packets.size());
        ComPacket answer = packets.get(0);
        assertEquals(3, answer.getPacketId());
        assertEquals("02", answer.getPacketCommand());
        assertEquals("1", answer.getPacketValue());
        assertEquals("SN0001", answer.getSerialNumberValue());
        assertTrue(answer.isSuccessResponse());
        CommandResponse response = new InfoCommandRequest("02", "1").toResponse(answer.getPacketValueOnly());
        assertNull(response.getErrorCode());
        assertEquals("SN0001", response.getString(0));

        assertTrue(packets.get(1).testCommand((byte) 0x06));
        assertEquals(0x21, packets.get(2).getPacketId());
        assertFalse(packets.get(2).isSuccessResponse());
        assertEquals("03", packets.get(2).getErrorCodeValue());
    }

    @Test
    void tcpFrameFromPrinterIsCutByItsLengthAndChecked() {
        byte[] header = new byte[TcpHeader.SIZE];
        header[0] = 0x01;
        header[5] = 127;
        header[8] = 2;
        header[9] = (byte) 0x61;
        header[10] = 0x1E;
        byte[] frame = join(new TcpHeader(header).asResponse(TcpHeader.SIZE + 5), "STX\u0003!".getBytes());
        // id 2 equals STX: it must not restart the frame
        byte[] answer = ComUtils.makePiritCommand(2, "84", "00", "");
        byte[] stream = join(new byte[]{0x05}, frame, answer);
        feed(false, Arrays.copyOfRange(stream, 0, 2), Arrays.copyOfRange(stream, 2, 30),
                Arrays.copyOfRange(stream, 30, stream.length));

        assertEquals(3, packets.size());
        ComPacket tcp = packets.get(1);
        assertEquals(ComPacket.STATUS.ENDTCP, tcp.getStatus());
        assertArrayEquals(frame, tcp.getPacketBody());
        assertTrue(tcp.checkTcpCrc());
        assertEquals("127.0.0.2", tcp.getTcpHeader().getDstIp());
        assertEquals(7777, tcp.getTcpHeader().getDstPort());
        assertEquals(1, tcp.getTcpHeader().getSeqNo());
        assertEquals(1, tcp.getTcpHeader().getArcNo());
        assertEquals("84", packets.get(2).getPacketCommand());

        frame[20] ^= 1;
        assertFalse(new ComPacket(frame, ComPacket.STATUS.ENDTCP, null, null).checkTcpCrc());
    }

    @Test
    void requestIdAbove0x7FAndAnswerCutAfterItsErrorCode() {
        feed(true, ru.vallera.agent.agentDataTransfer.utils.ComUtils.makePiritRequestCommand(0x85, "02", "1" + FS));
        assertEquals(0x85, packets.get(0).getPacketId());
        assertEquals("", new ComPacket(new byte[]{0x02, 0x21, '0', '2', '0'}).getErrorCodeValue());
    }

    private static void assertArrayEquals(byte[] expected, byte[] actual) {
        org.junit.jupiter.api.Assertions.assertArrayEquals(expected, actual);
    }
}
