/*
 * Integration tests of forwarding OFD messages. A POS request with command 31 makes the printer
 * emit a message that must reach the OFD server, with the answer delivered back to the printer.
 * When the server is down, connection failures must switch its address into a cool-down mode after
 * the configured number of attempts, and the message must stay pending.
 */
package org.quaterix.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Job 3: the printer's OFD messages reach the server and its answers return to the printer. */
class OfdRelayIT {

    @Test
    void receiptReachesTheOfdServerAndTheAnswerReachesThePrinter() throws Exception {
        try (ServiceRun run = new ServiceRun().startAndSync(null)) {
            assertEquals("31", run.ask(0x21, "31", "2\u001c").getPacketCommand());

            // Waits up to 15 s for the first request to reach the OFD server.
            assertTrue(run.ofd.waitForReceived(1, 15000));
            assertTrue(new String(run.ofd.getLastRequest(), StandardCharsets.US_ASCII).endsWith("31"));
            assertTrue(ServiceRun.waitFor(() -> run.printer.getDeliveredOfdCount() == 1, 5000));
            // Once the answer is delivered, nothing may remain pending in the printer.
            assertEquals(0, run.printer.getPendingOfdCount());
        }
    }

    @Test
    void addressCoolsDownAfterTheConfiguredNumberOfFailures() throws Exception {
        try (ServiceRun run = new ServiceRun("cool_down_mode_counter=2").startAndSync(null)) {
            // The server is stopped before the request, so every connection attempt fails.
            run.ofd.stop();
            run.ask(0x21, "31", "2\u001c");

            String address = "127.0.0.2:" + run.ofdPort;
            assertTrue(run.waitForLog(address + " mode is activated after 2 failed attempts", 20000));
            assertTrue(run.waitForLog("skip tcp because of cool down mode for " + address, 15000));
            // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
            // the number of occurrences; exactly 2 failed connects then equal
            // cool_down_mode_counter=2.
            assertEquals(2, run.log().split("Unable to connect to 127.0.0.2:" + run.ofdPort, -1).length - 1);
            // The unsent message stays pending in the printer.
            assertEquals(1, run.printer.getPendingOfdCount());
        }
    }
}
