/*
 * Integration tests of port handling: a second printer served on its own pair of ports, a POS
 * connecting over TCP, a printer port found by its serial number, and a printer that is unplugged
 * and plugged back in. Each test runs the service jar through ServiceRun, adds ini lines, pty
 * pairs or links as needed, and asks for the serial to see which printer answered.
 */
package org.quaterix.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.quaterix.stubs.PrinterStandIn;

import ru.vallera.agent.agentDataTransfer.utils.ComUtils;

/** Jobs 8, 9, 13 and 15: a second printer, the POS over TCP, the port found by serial number, reconnecting. */
class PortsIT {
    /**
     * Request id 0x21, command 02 and data field 1; the answer's serial number identifies the
     * printer that replied.
     */
    private static final byte[] SERIAL_REQUEST = ComUtils.makePiritRequestCommand(0x21, "02", "1\u001c");

    @Test
    void secondPrinterIsServedOnItsOwnPorts() throws Exception {
        // The constructor replaces HOME with the home folder's path, so these ports are files of
        // the temp folder.
        try (ServiceRun run = new ServiceRun("physical_port2=HOME/phys2", "virtual_port2=HOME/virt2")) {
            // Both extra pty pairs must exist before the second printer opens its end and before
            // the service reads the ini.
            run.pty("phys2", "printer2");
            run.pty("virt2", "pos2");
            PrinterStandIn second = run.printer("printer2", "0491000000000002");
            second.start();
            // The finally block stops the second printer even when an assertion fails, since
            // close() stops only the first one.
            try {
                run.startAndSync(null);
                assertTrue(run.waitForLog("P2 Com port add event listener", 5000));
                // Two streams on the same pty end: one writes the request, and the other is read
                // by a background reader for the answer.
                try (OutputStream out = new FileOutputStream(run.home.resolve("pos2").toFile());
                        InputStream in = new FileInputStream(run.home.resolve("pos2").toFile())) {
                    assertEquals("0491000000000002", ServiceRun.ask(out, in, SERIAL_REQUEST).getSerialNumberValue());
                }
                // The main POS port must still reach the first printer, so the two pairs stay
                // apart.
                assertEquals(ServiceRun.SERIAL, run.ask(0x22, "02", "1\u001c").getSerialNumberValue());
            } finally {
                second.stop();
            }
        }
    }

    @Test
    void posOverTcpReachesThePrinter() throws Exception {
        int posPort = ServiceRun.freePort("127.0.0.1");
        try (ServiceRun run = new ServiceRun("virtual_port=HOME/virtTcp", "virtual_port_out=HOME/virtOut",
                "start_pos_ip=true", "pos_tcp_port=" + posPort)) {
            // The virtual port names one end of a pty pair and virtual_port_out the other end; the
            // POS itself talks over TCP.
            run.pty("virtTcp", "virtOut");
            run.startAndSync(null);
            assertTrue(run.waitForLog("Wait IP Client connection", 5000));
            try (Socket pos = new Socket(InetAddress.getLoopbackAddress(), posPort)) {
                assertEquals(ServiceRun.SERIAL, ServiceRun.ask(pos.getOutputStream(), pos.getInputStream(), SERIAL_REQUEST).getSerialNumberValue());
            }
        }
    }

    @Test
    void printerPortIsFoundBySerialNumber() throws Exception {
        // The test is skipped, not failed, where /dev cannot take a link.
        assumeTrue(Files.isWritable(Paths.get("/dev")), "needs a link under /dev");
        // A free port modulo 40, plus 50, gives a name from ttyACM50 to ttyACM89. For example,
        // port 40123 gives 3 and so ttyACM53. The name varies between runs and always differs from
        // the configured ttyACM99, so the service has to find the port by serial.
        Path link = Paths.get("/dev/ttyACM" + (50 + ServiceRun.freePort("127.0.0.1") % 40));
        try (ServiceRun run = new ServiceRun("physical_port=/dev/ttyACM99", "fast_start=false",
                "fr_serial_number=" + ServiceRun.SERIAL)) {
            // A link with this name from an earlier run is removed before the new one is made.
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, run.home.resolve("phys"));
            run.startAndSync(null);
            assertTrue(run.log().contains("Port find for serial number " + ServiceRun.SERIAL + " port: " + link));
            assertEquals(ServiceRun.SERIAL, run.ask(0x22, "02", "1\u001c").getSerialNumberValue());
        } finally {
            // The link under /dev is removed even when the test fails.
            Files.deleteIfExists(link);
        }
    }

    @Test
    void printerPluggedBackInIsReopenedAndTheAgentHearsOfIt() throws Exception {
        try (ServiceRun run = new ServiceRun("start_agent=local")) {
            run.startAndSync(Paths.get("target/test-classes").toAbsolutePath().toString());
            assertTrue(run.waitForLog("agent (local) started", 10000));

            // The printer's pty is gone for 2 s before it is made again.
            run.replugPrinter(2000);
            // Only 1 s is allowed here, as the disconnect is logged while the port is already
            // gone.
            assertTrue(run.waitForLog("phys: disconnected", 1000));
            assertTrue(run.waitForLog("agent: printer reconnected", 10000));
            // Answering a request after the replug shows that the service reopened the port.
            assertEquals(ServiceRun.SERIAL, run.ask(0x22, "02", "1\u001c").getSerialNumberValue());
        }
    }
}
