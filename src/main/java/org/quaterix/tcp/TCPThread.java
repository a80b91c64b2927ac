/*
 * Worker loop that takes packets from the model, reassembles multi-part TCP payloads by sequence
 * number, and sends the assembled payload once the final part arrives. The exchange goes to the
 * destination in the header of part 1. tcpBodyOut and tcpHeader persist between packets, so parts
 * of one message must arrive in order starting at sequence 1. The reply is read with the same
 * 30-byte-head framing and handed back to the model as an internal 0x84 command carrying the
 * response packet. The model's TCP read mode is rechecked before sending, before reading and after
 * reading, and a per-host:port cool-down mode is disabled on success and offered for enabling on
 * failure.
 */
package org.quaterix.tcp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.TimeUnit;

import org.quaterix.ProxyModel;
import org.quaterix.SettingsManager;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.TcpHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPThread implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(TCPThread.class);
    private static final int HEADER_SIZE = 30;

    private final SettingsManager settings;

    /**
     * Accumulates payload parts across exchange calls; it is cleared only when a part with
     * sequence 1 arrives.
     */
    private ByteArrayOutputStream tcpBodyOut = new ByteArrayOutputStream();
    /**
     * Header of the first part, which supplies the destination and the template for the response
     * header.
     */
    private TcpHeader tcpHeader = null;
    private ProxyModel model = null;
    /**
     * The read timeout is 20000 ms; it is the socket SO timeout and also the idle limit in
     * readSocketStream.
     */
    private final int readTimeout = (int) TimeUnit.SECONDS.toMillis(20);
    /**
     * Connect attempts are limited to 10000 ms.
     */
    private final int connectTimeout = (int) TimeUnit.SECONDS.toMillis(10);

    public TCPThread(ProxyModel model) {
        this.model = model;
        this.settings = model.getSettings();
    }

    public void setTcpHeader(TcpHeader tcpHeader) {
        this.tcpHeader = tcpHeader;
    }

    @Override
    public void run() {
        model.setLogMarkMdc();
        LOG.debug("TCP thread started");
        // Thread.interrupted clears the flag, so the loop ends on the first interrupt it sees.
        while (!Thread.interrupted()) {
            try {
                ComPacket packet = model.getPacketToTcp();
                if (packet != null) {
                    // A null packet is skipped and the loop polls again.
                    exchange(packet);
                }
            } catch (InterruptedException ie) {
                break;
            } catch (Exception ex) {
                // Other errors pause one second before logging, and an interrupt during that pause
                // also ends the loop.
                try {
                    Thread.sleep(1000);
                    LOG.error("", ex);
                } catch (InterruptedException ex1) {
                    break;
                }
            }
        }
        LOG.debug("TCP finished");
    }

    /**
     * Example with arcNo 3: part 1 resets the buffer and stores the header, part 2 appends, and
     * part 3 appends and sends. A part past arcNo is appended and only logged.
     */
    private void exchange(ComPacket packet) {
        TcpHeader header = packet.getTcpHeader();
        if (header.getSeqNo() == 1) {
            tcpBodyOut.reset();
            tcpHeader = header;
        }
        // Copies only the bytes after TcpHeader.SIZE, so the buffer holds the raw payload without
        // per-part headers.
        tcpBodyOut.write(packet.getPacketBody(), TcpHeader.SIZE, packet.getPacketBody().length - TcpHeader.SIZE);
        if (header.getSeqNo() == header.getArcNo()) {
            sendPacket();
        } else if (header.getSeqNo() > header.getArcNo()) {
            LOG.debug("try write seq = {} of arc = {}", header.getSeqNo(), header.getArcNo());
        }
    }

    private void closeSocket(Socket requestSocket) {
        try {
            requestSocket.close();
        } catch (IOException ex) {
            LOG.warn("Error on close socket: {}", ex.getMessage());
        }
    }

    /**
     * Runs the exchange for the assembled buffer; the in-process flag is set for its whole
     * duration and cleared in finally, including on the early return.
     */
    private void sendPacket() {
        model.setAutoAnswerMode(false);
        Socket requestSocket = null;
        String host = tcpHeader.getDstIp();
        int port = tcpHeader.getDstPort();
        try {
            model.tcpSendInProcess(true);

            if (tcpHeader.getDstIp().equals("0.0.0.0")) {
                model.sendFailTcpCommandToPhysic();
                if (model.isTcpReadMode()) {
                    settings.refresh(settings.getOfdIP());
                    settings.refresh(settings.getOismIP());
                }
                return;
            }

            requestSocket = new Socket();
            requestSocket.setSoTimeout(readTimeout);
            SocketAddress socketAddress = new InetSocketAddress(host, port);
            requestSocket.connect(socketAddress, connectTimeout);

            // The socket is connected even when read mode is off, but then nothing is sent or
            // read.
            if (model.isTcpReadMode()) {
                send(requestSocket.getOutputStream());
                read(requestSocket.getInputStream());
                // A completed exchange disables the cool-down mode for this exact host and port.
                model.getModeManager().getCoolDownMode(host, port).disable();
            } else {
                LOG.debug("Sending will not be performed (tcp mode disabled)");
            }

        } catch (Exception ex) {
            LOG.error("Unable to connect to {}:{} ({})", host, port, ex.getMessage());
            // In read mode, a failure first sends a stop with the reason, then offers cool-down
            // for this host and port and refreshes expired IP settings.
            if (model.isTcpReadMode()) {
                model.sendFirstStopTcp("Unable to connect");
            }
            model.getModeManager().getCoolDownMode(host, port).tryToEnable();
            if (model.isTcpReadMode()) {
                settings.refreshIfExpired(settings.getOfdIP());
                settings.refreshIfExpired(settings.getOismIP());
            }
        } finally {
            model.tcpSendInProcess(false);
            if (requestSocket != null) {
                closeSocket(requestSocket);
            }
        }
    }

    /**
     * Read mode is rechecked because it can change between connecting and sending.
     */
    private void send(OutputStream out) throws IOException {
        if (!model.isTcpReadMode()) {
            LOG.debug("Sending will not be performed (tcp mode disabled)");
            return;
        }

        byte[] bytes = tcpBodyOut.toByteArray();
        LOG.debug("Sending data ({}): {}", bytes.length, ByteArrayLog.onlyHex(bytes));
        out.write(bytes);
        out.flush();
    }

    /**
     * Checks read mode before the blocking reads and again after them, so an answer read while the
     * mode was switched off is dropped instead of passed to the model.
     */
    protected void read(InputStream in) throws IOException {
        if (!model.isTcpReadMode()) {
            LOG.debug("Reading will not be performed (tcp mode disabled)");
            return;
        }

        byte[] head = readSocketStream(in, HEADER_SIZE, "head");
        int messageLength = getPacketLength(head);
        LOG.debug("Read header (message length {}): {}", messageLength, ByteArrayLog.onlyHex(head));

        byte[] data = readSocketStream(in, messageLength, "body");
        LOG.debug("Read data ({}): {}", data.length, ByteArrayLog.onlyHex(data));

        ByteArrayOutputStream fullOut = new ByteArrayOutputStream(head.length + data.length);
        fullOut.write(head);
        fullOut.write(data);

        if (!model.isTcpReadMode()) {
            LOG.debug("Answer will be discarded (tcp mode disabled)");
            return;
        }

        model.responseTCP(getResponseTcpCommand(fullOut));
    }

    /**
     * Wraps the reply in an internal 0x84 command whose text is the reply size, e.g. a 30-byte
     * head plus 200-byte body gives "230", with the response packet attached as its body.
     */
    private ComPacket getResponseTcpCommand(ByteArrayOutputStream response) throws IOException {
        ComPacket headerPacket = ProxyModel.makeCommand(0x84, SettingsManager.INTERNAL_TCP_RESULT_PACKET_ID, ComPacket.STATUS.TCP, "" + response.size());
        ComPacket bodyPacket = getResponse(response);
        headerPacket.setBodyPacket(bodyPacket);
        return headerPacket;
    }

    /**
     * The response header is built from the stored first-part header and sized reply length plus
     * TcpHeader.SIZE; it is also passed to the new ComPacket.
     */
    private ComPacket getResponse(ByteArrayOutputStream response) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        TcpHeader responseTcpHeader = new TcpHeader(tcpHeader.asResponse(response.size() + TcpHeader.SIZE));
        baos.write(responseTcpHeader.getBody());
        baos.write(response.toByteArray());
        return new ComPacket(baos.toByteArray(), ComPacket.STATUS.TCP, null, null, responseTcpHeader);

    }

    /**
     * Same reading loop as TCPService, except the idle limit is always the readTimeout field.
     */
    private byte[] readSocketStream(InputStream is, int partSize, String description) throws IOException {
        byte[] head = new byte[partSize];
        int read;
        int allCount = 0;
        long timeOutStart = System.currentTimeMillis();
        while (is.available() >= 0) {
            read = is.read(head, allCount, partSize - allCount);
            allCount += read;
            if (read == -1) {
                throw new IOException("read TCP " + description + " fail");
            } else if (read == 0) {
                if ((timeOutStart + readTimeout) < System.currentTimeMillis()) {
                    throw new IOException("Timeout get answer " + description + " from Server");
                }
            } else {
                timeOutStart = System.currentTimeMillis();
            }
            if (allCount >= partSize) {
                break;
            }
        }
        if (allCount != partSize) {
            throw new IOException("Can't get answer " + description + " from Server, get " + allCount + " bytes");
        }

        return head;
    }

    /**
     * Bytes 24 and 25 of the head, little-endian, e.g. 0x2C and 0x00 give 44.
     */
    private static int getPacketLength(byte[] buffer) {
        // 24,25 длина сообщения
        return ((buffer[24] & 0xff) | (buffer[25] & 0xff) << 8);
    }
}
