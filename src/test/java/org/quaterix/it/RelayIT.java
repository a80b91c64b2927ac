package org.quaterix.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.quaterix.reader.ComPacket;

/** Jobs 2 and 6: the COM relay and the settings sync, through the service jar and the stand-ins. */
class RelayIT {
    private static final String FS = "\u001c";

    @Test
    void settingsOfThePrinterHoldTheResolvedAddresses() throws Exception {
        try (ServiceRun run = new ServiceRun().startAndSync(null)) {
            assertEquals(String.valueOf(run.okpPort), run.printer.getSetting(92));
            assertEquals("127.0.0.2", run.printer.getSetting(75));
            assertEquals("127.0.0.3", run.printer.getSetting(201));
            assertEquals("127.0.0.4", run.printer.getSetting(91));
        }
    }

    @Test
    void posGetsThePrinterAnswersButNotTheServiceTrafficAndStatusInTcpMode() throws Exception {
        try (ServiceRun run = new ServiceRun().startAndSync(null)) {
            ComPacket answer = run.ask(0x21, "02", "1" + FS);
            assertEquals(0x21, answer.getPacketId());
            assertEquals("02", answer.getPacketCommand());
            assertEquals(ServiceRun.SERIAL, answer.getSerialNumberValue());
            // the settings traffic of the start and the status check after a Z report stay hidden
            assertEquals("21", run.ask(0x22, "21", "").getPacketCommand());
            assertNull(run.fromService(1500));

            // the Z report leaves a document for the OFD: the printer's ENQ puts the service in TCP mode
            assertTrue(run.waitForLog("autoAnswer set to true", 8000));
            ComPacket status = run.ask(0x23, "04", "");
            assertEquals("04", status.getPacketCommand());
            assertTrue(run.waitForLog("(auto answer)", 1000));
        }
    }
}
