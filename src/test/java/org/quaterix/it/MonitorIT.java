/*
 * Checks the service's HTTP monitor. Its root answer must end with the version from the built
 * jar's manifest, which must also appear in the log. It must answer only on the loopback address.
 * A log_level query must switch logging at runtime, and a stopMonitor query must make the whole
 * process exit with code 0.
 */
package org.quaterix.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;

/** Job 10: the HTTP monitor on port 5321. */
class MonitorIT {

    private static String get(String path) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 5321)) {
            OutputStream out = socket.getOutputStream();
            // readAllBytes() returns only when the monitor closes the connection, so each get()
            // relies on the server closing after one answer.
            out.write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    @Test
    void versionLogLevelAndStop() throws Exception {
        String version;
        // The expected version comes from the QuateRixVersion attribute of the built jar, so the
        // test follows whatever version was built.
        try (JarFile jar = new JarFile("target/quaterix.jar")) {
            version = jar.getManifest().getMainAttributes().getValue("QuateRixVersion");
        }
        try (ServiceRun run = new ServiceRun("log_level=ERROR").startAndSync(null)) {
            assertTrue(get("/").endsWith("{\"Version\": \"" + version + "\"}"));
            assertTrue(run.log().contains("QuateRix version : " + version));
            // only the loopback address serves the monitor, not another address of this machine
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", 5321).close());

            // The ini sets ERROR, so no DEBUG line is expected until the query changes the level.
            assertFalse(run.log().contains(" DEBUG "));
            get("/?log_level=DEBUG");
            assertTrue(run.waitForLog("log level changed: DEBUG", 5000));

            assertTrue(get("/?stopMonitor").contains("stopped"));
            // waitFor returns false if the process is still running after 10 s, and exitValue() is
            // read only after it has ended.
            assertTrue(run.process().waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, run.process().exitValue());
        }
    }
}
