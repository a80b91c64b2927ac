package org.quaterix.tcp.agentIpTransport;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;

import org.quaterix.CommonResources;
import org.quaterix.ProxyModel;
import org.quaterix.reader.ComPacket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls every ProxyModel for outgoing packets and writes their bodies to the agent socket.
 */
public class AgentIpTrafficWriter extends Thread {
    protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());

    /**
     * Socket.
     */
    private Socket socket;
    /**
     * Data buffer for writing to stream.
     */
    private DataOutputStream bos;
    /**
     * Flag indicating activity or inactivity of the stream.
     */
    private volatile boolean active = true;

    /**
     * Stream constructor.
     *
     * @param s Socket.
     * @throws IOException IOException.
     */
    public AgentIpTrafficWriter(Socket s) throws IOException {
        this.socket = s;
        bos = new DataOutputStream(this.socket.getOutputStream());
        active = true;
    }

    @Override
    public void run() {
        try {
            while (!Thread.interrupted()) {
                // At most one packet per model per pass, then a 10 ms pause. Each model therefore
                // sends at most about one packet every 10 ms.
                for (Map.Entry<Integer, ProxyModel> entry : CommonResources.getInstance().entrySet()) {
                    ProxyModel model = entry.getValue();
                    ComPacket packet;
                    if (active && (packet = getCommandForSend(model)) != null) {
                        send(bos, packet);
                    }
                }
                Thread.sleep(10);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.error("Error", e);
        } finally {
            try {
                closeStream();
                socket.close();
            } catch (Exception e) {
                LOG.error("Error", e);
            }
        }
    }

    /**
     * Send data the stream.
     *
     * @param out    OutputStream.
     * @param packet ComPacket.
     * @throws IOException IOException.
     */
    private void send(OutputStream out, ComPacket packet) throws IOException {
        try {
            out.write(packet.getPacketBody());
            out.flush();
            LOG.debug("send <-- <{}> {}", packet.getRecipientNumber(), packet);
        } catch (IOException eio) {
            LOG.error("SocketReader error", eio);
            // The interrupt flag makes the next Thread.sleep throw, ending run(); active = false
            // lets AgentIpTransport stop the reader too.
            Thread.currentThread().interrupt();
            closeStream();
            active = false;
        }
    }

    /**
     * Get a command for sending to the stream.
     *
     * @param model Instance.
     * @return Command.
     * @throws Exception Exception.
     */
    private ComPacket getCommandForSend(ProxyModel model) throws Exception {
        ComPacket packet = null;
        if ((packet = model.getPacketToAgent()) != null) {
            // Stamps the packet with the sending model's instance number before it goes out.
            packet.setRecipientNumber(model.getInstanceNumber());
            return packet;
        }
        return null;
    }

    /**
     * Checking whether a stream is present at the moment.
     *
     * @return Boolean.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Close output stream.
     */
    private void closeStream() {
        if (bos != null) {
            try {
                bos.close();
                // Nulling the stream makes the second call from run()'s finally a no-op.
                bos = null;
            } catch (IOException e) {
                LOG.error("Error input stream error", e);
            }
        }
    }
}
