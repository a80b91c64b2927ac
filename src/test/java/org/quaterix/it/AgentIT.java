/*
 * Integration tests of the service's agent side, run against the service jar through ServiceRun.
 * The first test connects to the agent data port as a TCP client twice in a row and checks that
 * each printer request is relayed and answered with its own packet id and the printer's serial.
 * The other two start an agent from the compiled test classes, once packed into AgentService.jar
 * in the home folder and once put on the classpath. They then check from the log that, after a POS
 * request with command 31, the agent sends its own requests to the printer.
 */
package org.quaterix.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.quaterix.reader.ComPacket;

import ru.vallera.agent.agentDataTransfer.utils.ComUtils;

/** Jobs 11 and 12: the agent channel, and the agent API used by the agent stand-in. */
class AgentIT {
    /**
     * The same path is used in the test classes folder and inside the jar, so the entries keep the
     * package path that the Main-Class attribute names.
     */
    private static final String AGENT_CLASSES = "ru/vallera/agent/agentMain";

    @Test
    void agentChannelRelaysRequestsToThePrinterAndAnswersBack() throws Exception {
        int agentPort = ServiceRun.freePort("127.0.0.1");
        try (ServiceRun run = new ServiceRun("start_agent=true", "agent_data_port=" + agentPort).startAndSync(null)) {
            // For ids 5 and 6, id - 4 gives 1 and then 2, so the second client connects only after
            // the listening message has been logged a second time.
            for (int id = 5; id <= 6; id++) {
                // A second agent is only accepted once the first is let go and a new listening socket opens.
                assertTrue(run.waitForLog("Wait IP Client connection", id - 4, 5000));
                try (Socket agent = new Socket(InetAddress.getLoopbackAddress(), agentPort)) {
                    ComPacket answer = ServiceRun.ask(agent.getOutputStream(), agent.getInputStream(),
                            ComUtils.makePiritRequestCommand(id, "02", "1\u001c"));
                    // The answer must carry the id of the request, 5 or 6, so the relay keeps the
                    // client's packet id.
                    assertEquals(id, answer.getPacketId());
                    assertEquals(ServiceRun.SERIAL, answer.getSerialNumberValue());
                }
            }
        }
    }

    @Test
    void agentJarAsksThePrinterWhenAReceiptChangesTheCounters() throws Exception {
        try (ServiceRun run = new ServiceRun("start_agent=true")) {
            // The jar is written before the service starts, so it is already in the home folder
            // when the service starts up.
            writeAgentJar(run.home.resolve("AgentService.jar"));
            run.startAndSync(null);
            assertAgentAsksAfterReceipt(run, "jar");
        }
    }

    @Test
    void localAgentAsksThePrinterWhenAReceiptChangesTheCounters() throws Exception {
        try (ServiceRun run = new ServiceRun("start_agent=local")) {
            // In local mode the agent classes come from the test classes folder, which start()
            // puts on the classpath after the service jar.
            run.startAndSync(Paths.get("target/test-classes").toAbsolutePath().toString());
            assertAgentAsksAfterReceipt(run, "local");
        }
    }

    private static void assertAgentAsksAfterReceipt(ServiceRun run, String mode) throws Exception {
        assertTrue(run.waitForLog("agent (" + mode + ") started", 10000));
        assertTrue(run.log().contains("printer connected = true"));
        // The POS request must be answered with command 31 before the agent's requests are looked
        // for in the log.
        assertEquals("31", run.ask(0x21, "31", "2\u001c").getPacketCommand());
        // The first agent line gets 10 s because it follows the receipt; the two after it get 1 s
        // each, as they come right behind it.
        assertTrue(run.waitForLog("agent: 02 1 = [" + ServiceRun.SERIAL, 10000));
        assertTrue(run.waitForLog("agent: 02 2 = [565", 1000));
        assertTrue(run.waitForLog("agent: 00 null = [0, 0, 0", 1000));
    }

    private static void writeAgentJar(Path jar) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "ru.vallera.agent.agentMain.AgentServiceStarter");
        Path classes = Paths.get("target/test-classes").resolve(AGENT_CLASSES);
        // Files.list opens a directory stream, so it sits in the try-with-resources and is closed
        // together with the jar.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
                var files = Files.list(classes)) {
            // The cast lets a for-each loop walk the stream; the stream's iterator can be used
            // only once.
            for (Path file : (Iterable<Path>) files::iterator) {
                // Files.list is not recursive, so only the files directly in the agent package
                // folder become entries.
                out.putNextEntry(new JarEntry(AGENT_CLASSES + "/" + file.getFileName()));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
    }
}
