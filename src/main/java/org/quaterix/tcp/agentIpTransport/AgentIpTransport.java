/*
 * Starts a reader thread and a writer thread over one shared socket and checks them every 100 ms.
 * When either reports inactive, it marks itself inactive and interrupts both. On exit it
 * interrupts both again and closes the socket, and the server reads isActive to learn that the
 * session is over.
 */
package org.quaterix.tcp.agentIpTransport;

import java.io.IOException;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentIpTransport implements Runnable {
    protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());

    private Socket socket;
    /**
     * Volatile because the server thread polls it.
     */
    private volatile boolean active;
    private AgentIpTrafficReader agentIpTrafficReader;
    private AgentIpTrafficWriter agentIpTrafficWriter;

    public AgentIpTransport(Socket socket) throws IOException {
        this.socket = socket;
        // Both threads are built before run starts them; a failure to get a socket stream throws
        // IOException here.
        this.agentIpTrafficReader = new AgentIpTrafficReader(socket);
        this.agentIpTrafficWriter = new AgentIpTrafficWriter(socket);
        this.active = true;
    }

    @Override
    public void run() {
        try {
            active = true;
            agentIpTrafficReader.start();
            agentIpTrafficWriter.start();

            while (!Thread.interrupted()) {
                // if still active and reader is not active => stop all
                if (active && !agentIpTrafficReader.isActive()) {
                    active = false;
                    agentIpTrafficReader.interrupt();
                    agentIpTrafficWriter.interrupt();
                }
                // if still active and writer is not active => stop all
                if (active && !agentIpTrafficWriter.isActive()) {
                    active = false;
                    agentIpTrafficWriter.interrupt();
                    agentIpTrafficReader.interrupt();
                }
                // A dead reader or writer is noticed within about 100 ms.
                Thread.sleep(100);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.error("Error", e);
        } finally {
            active = false;
            try {
                agentIpTrafficReader.interrupt();
                agentIpTrafficWriter.interrupt();
                // Closing the socket ends a reader still blocked in read.
                socket.close();
            } catch (Exception e) {
                LOG.error("Error", e);
            }
        }
    }

    /**
     * Checking whether a stream is present at the moment.
     *
     * @return Boolean.
     */
    public boolean isActive() {
        return active;
    }
}
