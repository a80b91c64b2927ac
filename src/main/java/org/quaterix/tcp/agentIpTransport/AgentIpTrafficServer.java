/*
 * Accepts one agent client at a time on the configured port and hands its socket to an
 * AgentIpTransport running on its own thread. While that session lives, it polls every ProxyModel
 * in CommonResources and sets or clears the model's stop-agent flag from the printer's connection
 * state, waiting out packets still queued to the agent before each change. When the transport
 * stops being active, it tears the session down, closes the listening socket and opens a new one
 * for the next client. stopServer can be called from another thread to end the whole loop.
 */
package org.quaterix.tcp.agentIpTransport;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.quaterix.CommonResources;
import org.quaterix.ProxyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentIpTrafficServer extends Thread {

    private static final Logger log = LoggerFactory.getLogger(AgentIpTrafficServer.class);

    private final int serverPort;
    /**
     * Thread running agentIpTransport; it is null before the first client and after each session,
     * so each accepted client gets a new transport.
     */
    private Thread socketReader;
    private Socket socket;
    private ServerSocket cashTrafficServer;

    protected AgentIpTransport agentIpTransport;

    public AgentIpTrafficServer(int agentDataPort) {
        serverPort = agentDataPort;
    }

    /**
     * Closing the listening socket makes a blocked accept() throw, which ends run() through its
     * IOException handler; the interrupt ends run() during a session.
     */
    public void stopServer() {
        // The interrupt flag ends the outer loop, or makes a sleep in the polling loop throw
        // InterruptedException.
        interrupt();
        if (socketReader != null) {
            // Interrupting the transport thread makes its finally block interrupt the reader and
            // writer and close the shared socket.
            socketReader.interrupt();
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                log.error("Error close socket: {}", e.getMessage());
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    log.error("Error close socket finally: {}", e.getMessage());
                }
            }
        }
        if (cashTrafficServer != null) {
            try {
                cashTrafficServer.close();
            } catch (IOException e) {
                log.error("Error close serverSocket: {}", e.getMessage());
            } finally {
                try {
                    cashTrafficServer.close();
                } catch (IOException e) {
                    log.error("Error close serverSocket finally: {}", e.getMessage());
                }
            }
        }
    }

    public void run() {
        String address = "127.0.0.1";
        try {
            while (!Thread.interrupted()) {
                // A new listening socket is bound for each session and closed during teardown, so
                // the port is free to bind again; a bind failure throws IOException and ends run.
                cashTrafficServer = new ServerSocket(serverPort);
                log.debug("Wait IP Client connection to {}:{}", address, serverPort);

                // Blocks until a client connects; only this one client is served until the session
                // ends.
                socket = cashTrafficServer.accept();

                log.debug("IP Client connected");

                if (socketReader == null) {
                    agentIpTransport = new AgentIpTransport(socket);
                    socketReader = new Thread(agentIpTransport);
                    socketReader.start();
                }

                boolean agentChannelIsWorking = true;
                // Leaves this loop only when the last branch below sees the transport inactive.
                while (agentChannelIsWorking) {
                    for (Map.Entry<Integer, ProxyModel> entry : CommonResources.getInstance().entrySet()) {
                        ProxyModel model = entry.getValue();

                        // Printer connected and session alive: the stop flag is cleared once, when
                        // it is still set.
                        if (model.getHardwareChecker().isFiscalPrinterConnected() && agentIpTransport != null
                                && agentIpTransport.isActive()) {
                            // Each model costs 50 ms per pass, so with 3 models one pass takes
                            // about 150 ms.
                            Thread.sleep(50);
                            agentChannelIsWorking = true;
                            if (model.isStopAgentTechProcess()) {
                                log.debug("Device connected {}", model.getInstanceNumber());
                                // Pending packets to the agent are waited out, while the agent is
                                // connected, before the flag changes. This blocks the whole loop,
                                // including other models.
                                while (model.getQueueToAgentSize() > 0 && agentIpTransport.isActive()) {
                                    Thread.sleep(50);
                                }
                                model.setStopAgentTechProcess(false);
                            }
                        } else if (!model.getHardwareChecker().isFiscalPrinterConnected() && agentIpTransport != null
                                && agentIpTransport.isActive()) {
                            // Printer gone: the flag is set only when it is still clear, so it
                            // changes only on a change of state.
                            if (!model.isStopAgentTechProcess()) {
                                log.debug("Device disconnected {}", model.getInstanceNumber());
                                while (model.getQueueToAgentSize() > 0 && agentIpTransport.isActive()) {
                                    Thread.sleep(50);
                                }
                                model.setStopAgentTechProcess(true);
                            }
                        } else if (agentIpTransport != null && !agentIpTransport.isActive()) {
                            // Session over: every model visited in this pass is marked stopped.
                            agentChannelIsWorking = false;
                            model.setStopAgentTechProcess(true);
                        }
                    }
                }
                // Teardown order: stop the transport, close the client socket, close the listening
                // socket to free the port, then clear socketReader so the next accept builds a new
                // transport.
                socketReader.interrupt();
                socket.close();
                cashTrafficServer.close();
                socketReader = null;
                Thread.sleep(50);

                log.debug("Client disconnected");
            }
        } catch (IOException e) {
            // A closed client socket means the failure followed a deliberate close, so it is
            // logged at debug level rather than as an error.
            if (socket != null && socket.isClosed()) {
                log.debug("Error start server {}:{}", address, serverPort, e);
            } else {
                log.error("Error start server {}:{}", address, serverPort, e);
            }
        } catch (InterruptedException e) {
            // The interrupt status is restored and all sockets are closed before run returns.
            Thread.currentThread().interrupt();
            stopServer();
        }
    }
}
