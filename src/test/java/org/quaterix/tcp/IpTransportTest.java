/*
 * Runs the agent and POS TCP transports on loopback sockets and checks that their sessions end.
 * One test interrupts each transport's thread and expects isActive() to be false. The other lets
 * an agent connect to an AgentIpTrafficServer and disconnect while a packet is queued, then
 * expects the model's stop flag to be set. The second test puts its model into the CommonResources
 * singleton under key 1 and clears that map in finally, so later tests do not see it.
 */
package org.quaterix.tcp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.quaterix.CommonResources;
import org.quaterix.ProxyModel;
import org.quaterix.com.ComConnector;
import org.quaterix.reader.ComPacket;
import org.quaterix.tcp.agentIpTransport.AgentIpTrafficServer;
import org.quaterix.tcp.agentIpTransport.AgentIpTransport;
import org.quaterix.tcp.posIpTransport.PosIpTransport;

/** Jobs 9 and 11: the POS and agent sessions over TCP end when stopped or dropped. */
class IpTransportTest {

    /** A model on a port that needs no device; packets queued for the agent stay queued. */
    private static ProxyModel model() {
        ComConnector port = new ComConnector("none", 57600, "T") {
            @Override
            protected void open() {
            }
        };
        return new ProxyModel(port, port, "T", null, null) {
            @Override
            public ComPacket getPacketToAgent() {
                return null;
            }
        };
    }

    @Test
    void stoppedSessionsReportInactive() throws Exception {
        // Backlog 2 lets both clients connect before either is accepted; the first accept() gets
        // the agent socket, the second the POS one.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
                Socket agent = new Socket(server.getInetAddress(), server.getLocalPort());
                Socket pos = new Socket(server.getInetAddress(), server.getLocalPort())) {
            AgentIpTransport agentTransport = new AgentIpTransport(server.accept());
            PosIpTransport posTransport = new PosIpTransport(server.accept(), model());
            // Each transport runs 200 ms, then is interrupted; join is capped at 2 s, so a thread
            // that ignores the interrupt cannot hang the test and fails the isActive checks
            // instead.
            for (Runnable transport : new Runnable[] {agentTransport, posTransport}) {
                Thread thread = new Thread(transport);
                thread.start();
                Thread.sleep(200);
                thread.interrupt();
                thread.join(2000);
            }
            assertFalse(agentTransport.isActive());
            assertFalse(posTransport.isActive());
        }
    }

    @Test
    void agentDroppedWithPacketsQueuedEndsTheSession() throws Exception {
        ProxyModel model = model();
        // Cleared first, so the final assertion can pass only if the session sets the flag.
        model.setStopAgentTechProcess(false);
        model.addPacketToAgent(new ComPacket(new byte[] {0x06}));
        CommonResources.getInstance().putProxyModel(1, model);
        int port;
        // Port 0 yields a free port number; the socket is closed at once so the traffic server can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        AgentIpTrafficServer server = new AgentIpTrafficServer(port);
        server.start();
        try {
            Thread.sleep(300);
            try (Socket agent = new Socket(InetAddress.getLoopbackAddress(), port)) {
                Thread.sleep(300);
            }
            Thread.sleep(1000);
            // the printer is not connected: the flag is set once the pending packets are let go
            assertTrue(model.isStopAgentTechProcess());
        } finally {
            server.stopServer();
            CommonResources.getInstance().entrySet().clear();
        }
    }
}
