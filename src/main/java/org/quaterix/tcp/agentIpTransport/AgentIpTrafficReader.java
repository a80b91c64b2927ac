package org.quaterix.tcp.agentIpTransport;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import org.quaterix.CommonResources;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads bytes from the agent socket and passes them to the PackageReader, which calls back
 * command() for each decoded packet.
 */
public class AgentIpTrafficReader extends Thread implements PackageReaderListener {
    protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());

    /**
     * Socket.
     */
    private Socket socket;
    /**
     * Data buffer for reading from stream.
     */
    private DataInputStream bis;

    /**
     * Class that parses data received from the stream.
     */
    protected PackageReader packageReader;

    /**
     * Flag indicating activity or inactivity of the stream.
     */
    private volatile boolean active = true;

    /**
     * Byte array for reading data from the stream.
     */
    private byte[] data = new byte[4096];

    /**
     * Number of bytes read from the stream data.
     */
    private int byteCount = 0;

    /**
     * Stream constructor.
     *
     * @param s Socket.
     * @throws IOException IOException.
     */
    public AgentIpTrafficReader(Socket s) throws IOException {
        // The reader shares this socket with a writer; closing it here in run() also ends the
        // writer's side.
        this.socket = s;
        bis = new DataInputStream(this.socket.getInputStream());
        active = true;
        packageReader = new PackageReader(true, this);
    }

    @Override
    public void run() {
        try {
            while (!Thread.interrupted()) {
                readData(bis);
                Thread.sleep(10);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.error("Error", e);
        } finally {
            active = false;
            try {
                closeStream();
                socket.close();
            } catch (Exception e) {
                LOG.error("Error", e);
            }
        }
    }

    /**
     * Read data from input stream.
     *
     * @param in DataInputStream
     * @throws Exception Exception
     */
    private void readData(DataInputStream in) throws Exception {
        boolean endTimeOut;
        try {
            long readStartTime = System.currentTimeMillis();
            endTimeOut = false;
            while (!endTimeOut) {
                // A read returns at most 4096 bytes, so one packet may arrive over several reads,
                // and one read may hold several packets.
                if ((byteCount = in.read(data)) > 0) {
                    // Only the bytes just read are copied out, so the shared buffer can be reused
                    // by the next read.
                    byte[] methodBuffer = new byte[byteCount];
                    System.arraycopy(data, 0, methodBuffer, 0, byteCount);
                    LOG.debug("read --> {}", new ByteArrayLog(methodBuffer));
                    packageReader.write(methodBuffer, byteCount);
                } else if (byteCount == 0) {
                    if (System.currentTimeMillis() >= readStartTime + 1000) {
                        endTimeOut = true;
                    }
                } else if (byteCount < 0) {
                    // A return of -1 means the peer closed the connection; it is turned into an
                    // IOException so the catch below marks the reader inactive.
                    throw new IOException("Socket close");
                }
            }
        } catch (IOException eio) {
            LOG.error("Error", eio);
            // The interrupt flag makes the Thread.sleep in run() throw, ending the loop; active =
            // false is what AgentIpTransport polls to stop the writer too.
            Thread.currentThread().interrupt();
            closeStream();
            active = false;
        }
    }

    /**
     * Reading command.
     *
     * @param result reading result.
     */
    @Override
    public void command(ComPacket result) {
        LOG.debug("command --> {}", result);
        // A packet that cannot be sent is only logged and not retried here.
        if (CommonResources.getInstance().getQuateRixApi().send(result)) {
            LOG.debug("sent to physical --> {}", result);
        } else {
            LOG.debug("not sent to physical --> {}", result);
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

    /**
     * Close input stream.
     */
    private void closeStream() {
        if (bis != null) {
            try {
                bis.close();
                // Nulling the stream makes the second call from run()'s finally a no-op.
                bis = null;
            } catch (IOException e) {
                LOG.error("Error input stream error", e);
            }
        }
    }
}
