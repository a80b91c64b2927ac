/*
 * Accepts one client connection at a time and hands it to a PosIpTransport running on a separate
 * thread. Each pass of run waits on the model's waitForFRConnected, opens a new ServerSocket,
 * blocks in accept, and then polls the transport's active flag every 50 ms. When that flag drops,
 * the session thread is interrupted and both sockets are closed before the next pass reopens the
 * server. stopServer, called from another thread, interrupts both threads and closes the sockets
 * to unblock accept. An IOException or an interrupt ends run for good.
 */
package org.quaterix.tcp.posIpTransport;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.quaterix.ProxyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * -----------------------------------------------------------
 * Класс транспортного сервера
 * ожидает подключения клиента
 * и запускает транспорт для обмена
 * данными с клиентом
 * -----------------------------------------------------------
 */
public class PosIpTrafficServer extends Thread {

    protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());
    /**
     * Read each time a ServerSocket is created, so a change through setServerPort applies from the
     * next pass.
     */
    private int serverPort = 50001;

    /**
     * Used only in log messages; a ServerSocket built with just a port binds to all local
     * addresses.
     */
    private final String address = "127.0.0.1";
    protected ProxyModel model;

    /**
     * Thread running the current PosIpTransport. It is null between sessions, which is what lets
     * run start a new transport after accept.
     */
    private Thread socketReader;
    private Socket socket = null;
    private ServerSocket cashTrafficServer = null;
    private PosIpTransport posIpTransport = null;

    private PosIpTransport getIpTransport(Socket socket, ProxyModel model) throws IOException {
        return new PosIpTransport(socket, model);
    }

    public PosIpTrafficServer(ProxyModel model) {
        this.model = model;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    /**
     * Closing the server socket makes a blocked accept throw an IOException, which ends run; the
     * interrupt ends run during a session.
     */
    public void stopServer() {
        interrupt();
        if (socketReader != null) {
            socketReader.interrupt();
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                LOG.error("Error close socket", e);
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    LOG.error("Error close socket finally", e);
                }
            }
        }
        if (cashTrafficServer != null) {
            try {
                cashTrafficServer.close();
            } catch (IOException e) {
                LOG.error("Error close serverSocket", e);
            } finally {
                try {
                    cashTrafficServer.close();
                } catch (IOException e) {
                    LOG.error("Error close serverSocket finally", e);
                }
            }
        }
    }

    @Override
    public void run() {
        model.setLogMarkMdc();
        try {
            while (!interrupted()) {
                // Blocks on the model before the port is opened on each pass, so no client is
                // accepted until this call returns.
                model.waitForFRConnected();
                //создаем серверный сокет
                cashTrafficServer = new ServerSocket(serverPort);
                LOG.debug("Wait IP Client connection to " + address + ":" + serverPort);
                //ждем пока кто-нить постучится к нам
                socket = cashTrafficServer.accept();
                LOG.debug("IP Client connected");
                //начинаем читать выходящие данные из сокета
                if (socketReader == null) {
                    //если еще не читает
                    posIpTransport = getIpTransport(socket, model);
                    socketReader = new Thread(posIpTransport);
                    socketReader.start();
                }

                //пока жив это конекшн
                while ((posIpTransport != null) && (posIpTransport.isActive())) {
                    sleep(50);
                }
                // The server socket is closed after each session and recreated at the top of the
                // loop, so at most one client is served at a time. Resetting socketReader lets the
                // next accept start a fresh transport.
                socketReader.interrupt();
                socket.close();
                cashTrafficServer.close();
                socketReader = null;
                sleep(50);
                LOG.debug("Client disconnected");
                //при разрыве пытаемся снова пересоздать ServerSocket

            }
        } catch (IOException e) {
            // Any I/O failure, including the one caused by stopServer closing the server socket,
            // ends the server loop without a retry.
            LOG.error("Error start server {} {} {}", address, serverPort, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
