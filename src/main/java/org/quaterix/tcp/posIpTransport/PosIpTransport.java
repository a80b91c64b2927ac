/*
 * Owns one client session: it builds a reader and a writer on the same socket, starts both, then
 * checks on them every 100 ms from its own thread. When either worker reports inactive, both are
 * interrupted and active is cleared, which the server's poll loop uses to end the session.
 * Interrupting this thread also ends the check loop, and the finally block then interrupts both
 * workers and closes the socket.
 */
package org.quaterix.tcp.posIpTransport;

import java.io.IOException;
import java.net.Socket;

import org.quaterix.ProxyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс транспортного уровня
 * создающий обработчики чтения и записи на оборудование
 */

public class PosIpTransport implements Runnable {

    protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());
    protected ProxyModel model;

    private Socket socket;
    private volatile boolean active;
    protected PosIpTrafficReader posIpTrafficReader;
    protected PosIpTrafficWriter posIpTrafficWriter;

    public PosIpTransport(Socket socket, ProxyModel model) throws IOException {
        this.socket = socket;
        this.model = model;
        this.posIpTrafficReader = new PosIpTrafficReader(socket, model);
        this.posIpTrafficWriter = new PosIpTrafficWriter(socket, model);
        this.active = true;
    }

    @Override
    public void run() {
        model.setLogMarkMdc();

        try {
            //запуск потоков
            active = true;
            posIpTrafficReader.start();
            posIpTrafficWriter.start();
            //следим за потоками
            while (!Thread.interrupted()) {
                //если неактивен - убиваем
                if ((!posIpTrafficReader.isInterrupted()) && (!posIpTrafficReader.isActive())) {
                    active = false;
                    posIpTrafficReader.interrupt();
                    posIpTrafficWriter.interrupt();
                }

                if ((!posIpTrafficWriter.isInterrupted()) && (!posIpTrafficWriter.isActive())) {
                    active = false;
                    posIpTrafficWriter.interrupt();
                    posIpTrafficReader.interrupt();
                }

                // Sleep is where an interrupt from the server arrives as InterruptedException,
                // ending the loop.
                Thread.sleep(100L);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.error("Error", e);
        } finally {
            active = false;
            try {
                posIpTrafficReader.interrupt();
                posIpTrafficWriter.interrupt();
                // Closing the socket also unblocks a reader stuck in read, which a thread
                // interrupt alone does not do.
                socket.close();
            } catch (Exception e) {
                LOG.error("Error", e);
            }
        }
        LOG.info("PosIpTransport finished");
    }

    public boolean isActive() {
        return active;
    }
}
