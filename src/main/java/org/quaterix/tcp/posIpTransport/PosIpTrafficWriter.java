/*
 * Runs on its own thread, taking outgoing packets from the model through getCommandForSend and
 * writing each one to the client socket with a flush. The loop stops when the thread is
 * interrupted, which send also triggers on a write error; the stream and socket are then closed.
 * active goes false only on a write error, and PosIpTransport polls it to tear down the session.
 */
package org.quaterix.tcp.posIpTransport;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.quaterix.ProxyModel;
import org.quaterix.com.ByteArrayLog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс драйвера оборудования операции записи на сторону оборудования
 */

public class PosIpTrafficWriter extends Thread {

    protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());
    protected ProxyModel model;

    private Socket socket;
    private DataOutputStream bos;
    private volatile boolean active;

    public PosIpTrafficWriter(Socket s, ProxyModel model) throws IOException {
        this.socket = s;
        this.model = model;
        this.bos = new DataOutputStream(s.getOutputStream());
        this.active = true;
    }

    @Override
    public void run() {
        model.setLogMarkMdc();
        try {
            while (!interrupted()) {
                byte[] packet;

                // A null from the model means there is nothing to send, and the loop asks again at
                // once. How often it spins therefore depends on whether getCommandToIPCashTcp
                // blocks.
                if ((packet = getCommandForSend()) != null) {
                    //отсылаем в сокет клиента
                    send(bos, packet);
                }
            }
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
        LOG.info("PosIpTrafficWriter finished");
    }

    /**
     * Метод отправки сообщения в сокет клиента.
     */
    private void send(OutputStream out, byte[] packet) throws IOException {
        try {

            out.write(packet);
            // Flushes after each packet so it goes out before the next one is fetched.
            out.flush();
            LOG.debug("<-- {}", new ByteArrayLog(packet));

        } catch (IOException eio) {
            LOG.error("SocketReader error", eio);
            // The IOException is swallowed here. The interrupt flag ends the run loop, and
            // clearing active lets the transport stop the reader too.
            Thread.currentThread().interrupt();
            closeStream();
            active = false;
        }
    }


    /**
     * Protected so a subclass can supply packets from another source.
     */
    protected byte[] getCommandForSend() {
        return model.getCommandToIPCashTcp();
    }

    public boolean isActive() {
        return active;
    }

    private void closeStream() {
        if (bos != null) {
            try {
                bos.close();
                bos = null;
            } catch (IOException e) {
                LOG.error("Error input stream error{}", e.getMessage());
            }
        }
    }
}
