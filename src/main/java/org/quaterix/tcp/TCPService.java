/*
 * Forwards a packet's TCP payload synchronously to the destination named in its TcpHeader and
 * returns the reply as a TCP-status ComPacket. sendToOism and sendToOkp choose the IP and timeout
 * settings, with fallback timeouts of 3 and 30 seconds. sendCommandToTCP strips the header and
 * passes the body to sendPacket, which connects, writes and calls readMark. readMark reads a
 * 30-byte reply head, whose bytes 24 and 25 give the body length, then the body, and getResponse
 * prefixes a response header. Every failure path returns NAK_PACKET, and some also refresh the IP
 * setting.
 */
package org.quaterix.tcp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import org.quaterix.ProxyModel;
import org.quaterix.SettingValue;
import org.quaterix.WritableSetting;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.TcpHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPService {
    private static final Logger LOG = LoggerFactory.getLogger(TCPService.class);
    private static final int HEADER_SIZE = 30;

    private ProxyModel model = null;

    public TCPService(ProxyModel model) {
        this.model = model;
    }

    public ComPacket sendToOism(ComPacket packet) {
        // The OISM timeout falls back to 3 seconds if its setting is empty or not an integer.
        return sendCommandToTCP(packet, model.getSettings().getOismIP(), model.getSettings().getOismTimeout(), 3);
    }

    public ComPacket sendToOkp(ComPacket packet) {
        // The OKP timeout falls back to 30 seconds under the same rules.
        return sendCommandToTCP(packet, model.getSettings().getOkpIP(), model.getSettings().getOkpTimeout(), 30);
    }

    /**
     * An invalid setting is refreshed before reading; an empty or unparseable value gives the
     * default, e.g. "abc" for OISM gives 3.
     */
    private int getTimeout(SettingValue timeout, int defaultTimeout) {
        if (!timeout.isValid()) {
            model.getSettings().refreshIfExpired(timeout);
        }
        String value = timeout.getValue();
        if (value == null || value.isEmpty()) {
            return defaultTimeout;
        }

        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultTimeout;
        }
    }

    public ComPacket sendCommandToTCP(ComPacket packet, WritableSetting ip, SettingValue timeout, int defaultTimeout) {
        try {
            // Seconds become milliseconds for both the connect and read timeouts, e.g. 30 gives
            // 30000.
            int effectiveTimeout = (int) TimeUnit.SECONDS.toMillis(getTimeout(timeout, defaultTimeout));
            TcpHeader tcpHeader = packet.getTcpHeader();
            if (tcpHeader.getDstIp().equals("0.0.0.0")) {
                model.getSettings().refresh(ip);
                return ComPacket.NAK_PACKET;
            }

            // Keeps only the bytes after the TcpHeader; a packet shorter than the header throws
            // here and ends as NAK.
            byte[] tcpBody = new byte[packet.getPacketBody().length - TcpHeader.SIZE];
            System.arraycopy(packet.getPacketBody(), TcpHeader.SIZE, tcpBody, 0, tcpBody.length);
            ByteArrayOutputStream tcpBodyOut = new ByteArrayOutputStream();
            tcpBodyOut.write(tcpBody);

            return sendPacket(tcpHeader, tcpBodyOut, effectiveTimeout, ip);
        } catch (Exception e) {
            return ComPacket.NAK_PACKET;
        }
    }

    /**
     * Opens a fresh socket per request; the same millisecond timeout bounds the connect and each
     * blocking read.
     */
    private ComPacket sendPacket(TcpHeader tcpHeader, ByteArrayOutputStream tcpBodyOut, int timeout, WritableSetting ip) {
        String host = tcpHeader.getDstIp();
        int port = tcpHeader.getDstPort();

        Socket requestSocket = new Socket();
        try {
            requestSocket.setSoTimeout(timeout);

            SocketAddress socketAddress = new InetSocketAddress(host, port);
            requestSocket.setSoTimeout(timeout);
            requestSocket.connect(socketAddress, timeout);

            send(new BufferedOutputStream(requestSocket.getOutputStream()), tcpBodyOut);

            // The reply is read on the same socket after the flush, so the server must answer on
            // this connection.
            return readMark(new BufferedInputStream(requestSocket.getInputStream()), tcpHeader, timeout);
        } catch (Exception ex) {
            // Only socket timeouts with a message get that message logged.
            if (ex instanceof SocketTimeoutException && ex.getMessage() != null) {
                LOG.error("Unable to connect to {}:{} ({})", host, port, ex.getMessage());
            } else {
                LOG.error("Unable to connect to {}:{}", host, port);
            }
            // A failed exchange refreshes the IP setting only if it has expired, then reports NAK.
            model.getSettings().refreshIfExpired(ip);
            return ComPacket.NAK_PACKET;
        } finally {
            // Runs on success and failure alike, so every socket opened here is closed.
            closeSocket(requestSocket);
        }
    }

    private void closeSocket(Socket requestSocket) {
        try {
            requestSocket.close();
        } catch (IOException ex) {
            LOG.error("Error on close {}", ex.getMessage());
        }
    }

    private void send(OutputStream out, ByteArrayOutputStream tcpBodyOut) throws IOException {
        byte[] bytes = tcpBodyOut.toByteArray();
        LOG.debug("Sending data ({}): {}", bytes.length, ByteArrayLog.onlyHex(bytes));
        out.write(bytes);
        out.flush();
    }

    /**
     * The reply framing is a fixed 30-byte head followed by a body whose length comes from the
     * head; head and body are returned together behind a new response header.
     */
    protected ComPacket readMark(InputStream in, TcpHeader tcpHeader, int timeout) throws IOException {
        byte[] head = readSocketStream(in, HEADER_SIZE, timeout, "head");
        int messageLength = getPacketLength(head);
        LOG.debug("Read header (message length {}): {}", messageLength, ByteArrayLog.onlyHex(head));

        byte[] data = readSocketStream(in, messageLength, timeout, "body");
        LOG.debug("Read data ({}): {}", data.length, ByteArrayLog.onlyHex(data));

        ByteArrayOutputStream fullOut = new ByteArrayOutputStream(head.length + data.length);
        fullOut.write(head);
        fullOut.write(data);

        return getResponse(fullOut, tcpHeader);
    }

    /**
     * The response header comes from asResponse with the total size, reply length plus
     * TcpHeader.SIZE, so a 130-byte reply is declared as 130 + TcpHeader.SIZE bytes.
     */
    private ComPacket getResponse(ByteArrayOutputStream response, TcpHeader tcpHeader) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        TcpHeader responseTcpHeader = new TcpHeader(tcpHeader.asResponse(response.size() + TcpHeader.SIZE));
        baos.write(responseTcpHeader.getBody());
        baos.write(response.toByteArray());

        return new ComPacket(baos.toByteArray(), ComPacket.STATUS.TCP, null, null);
    }

    /**
     * Loops until exactly partSize bytes are read; blocking reads are bounded by the socket's SO
     * timeout, which throws, and a zero partSize returns an empty array at once.
     */
    private byte[] readSocketStream(InputStream is, int partSize, long timeout, String description) throws IOException {
        byte[] head = new byte[partSize];
        int read;
        int allCount = 0;
        long timeOutStart = System.currentTimeMillis();
        while (is.available() >= 0) {
            read = is.read(head, allCount, partSize - allCount);
            allCount += read;
            // End of stream before the part is complete is an error, even if some bytes have
            // already arrived.
            if (read == -1) {
                throw new IOException("read TCP " + description + " fail");
            } else if (read == 0) {
                if ((timeOutStart + timeout) < System.currentTimeMillis()) {
                    throw new IOException("Timeout get answer " + description + " from Server");
                }
            } else {
                // Progress restarts the idle timer, so the timeout measures time since the last
                // bytes, not the whole read.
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
     * Little-endian 16-bit length, e.g. bytes 0x10 and 0x01 give 0x0110 = 272, so at most 65535.
     */
    private static int getPacketLength(byte[] buffer) {
        // 24,25 длина сообщения
        return ((buffer[24] & 0xff) | (buffer[25] & 0xff) << 8);
    }
}
