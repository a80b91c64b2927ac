/*
 * Integration tests of three kinds of request whose answers depend on more than the printer.
 * Command 79 must reach the server whose address is given by oismPort before the POS gets its
 * answer. The commands 23, 21 and 30 must reach the server whose address is given by okpPort.
 * Command 55 sends a header, waits for a single acknowledging byte and then sends raw image bytes,
 * which must arrive at the printer whole.
 */
package org.quaterix.it;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;
import org.quaterix.reader.ComPacket;

/** Jobs 4, 5 and 7: the marking-code check, the FN-key update and the image upload. */
class ExchangeModesIT {
    private static final String FS = "\u001c";

    @Test
    void checkMarkIsAnsweredAfterTheOismServerGotTheFrame() throws Exception {
        try (ServiceRun run = new ServiceRun().startAndSync(null)) {
            // Every data field, the last one included, ends with the FS separator.
            ComPacket answer = run.ask(0x21, "79", "1" + FS + "0104600000000001" + FS);

            assertEquals("79", answer.getPacketCommand());
            assertTrue(answer.isSuccessResponse());
            // Exactly one frame reached that server, so the answer came after the forwarding.
            assertEquals(1, run.oism.getReceivedCount());
            assertTrue(run.waitForLog("Set checkMarkMode to false", 1000));
        }
    }

    @Test
    void shiftOpeningCommandsAreAnsweredAfterTheOkpServerGotTheFrame() throws Exception {
        try (ServiceRun run = new ServiceRun().startAndSync(null)) {
            ComPacket opened = run.ask(0x21, "23", "Cashier" + FS);
            assertEquals("23", opened.getPacketCommand());
            assertTrue(opened.isSuccessResponse());
            assertEquals(1, run.okp.getReceivedCount());

            assertEquals("21", run.ask(0x22, "21", "Cashier" + FS).getPacketCommand());
            // Request 30 is sent only after the log shows the shift closed. The okp count then
            // rising from 1 to 2 shows that this command was forwarded too.
            assertTrue(run.waitForLog("Shift state is changed to closed", 3000));
            ComPacket receipt = run.ask(0x23, "30", "2" + FS + "1" + FS + "Cashier" + FS);
            assertEquals("30", receipt.getPacketCommand());
            assertTrue(receipt.isSuccessResponse());
            assertEquals(2, run.okp.getReceivedCount());
        }
    }

    @Test
    void imageReachesThePrinterWholeAndPosGetsTheAnswer() throws Exception {
        try (ServiceRun run = new ServiceRun().startAndSync(null)) {
            // 64 / 8 * 40 = 320 bytes. The fixed seed 7 makes the bytes the same on every run, so
            // a failure can be repeated.
            byte[] image = new byte[64 / 8 * 40];
            new Random(7).nextBytes(image);
            run.toService(ru.vallera.agent.agentDataTransfer.utils.ComUtils.makePiritRequestCommand(
                    0x21, "55", "64" + FS + "40" + FS));
            // The service must answer the header with the single byte 0x06 before any image byte
            // is written.
            assertTrue(run.fromService(3000).testCommand((byte) 0x06));
            run.toService(image);

            ComPacket answer = run.fromService(10000);
            assertEquals("55", answer.getPacketCommand());
            assertTrue(answer.isSuccessResponse());
            // The printer must have received exactly the 320 bytes, in order, with nothing added
            // or lost.
            assertArrayEquals(image, run.printer.getLastImage());
        }
    }
}
