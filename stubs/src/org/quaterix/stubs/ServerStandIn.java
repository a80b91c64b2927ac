// Stand-in for the OFD, OISM and OKP servers, used to run and try the service here: not part of the product.
package org.quaterix.stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Listens on one loopback address and port. Each message is a 30-byte header whose bytes 24-25
 * (little-endian) hold the body length, then the body. Each message is answered with the same
 * header (bytes 24-25 set to the answer length) and a body made of the request body reversed,
 * followed by "DONE". A connection may carry several messages.
 */
public class ServerStandIn {

    private static final int HEADER_SIZE = 30;
    private static final byte[] DONE = "DONE".getBytes(StandardCharsets.US_ASCII);

    private final String bindAddress;
    private final int port;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final Object lock = new Object();
    private volatile ServerSocket serverSocket;
    private volatile boolean stopped;
    private int receivedCount;
    private byte[] lastRequest;

    public ServerStandIn(String bindAddress, int port) {
        this.bindAddress = bindAddress;
        this.port = port;
    }

    public void start() throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(bindAddress), port));
        serverSocket = socket;
        stopped = false;
        Thread acceptThread = new Thread(() -> acceptLoop(socket), "server-" + name() + "-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        print("listening");
    }

    public void stop() {
        stopped = true;
        ServerSocket socket = serverSocket;
        if (socket != null) {
            closeQuietly(socket);
        }
        for (Socket connection : connections) {
            closeQuietly(connection);
        }
        connections.clear();
        print("stopped");
    }

    public int getReceivedCount() {
        synchronized (lock) {
            return receivedCount;
        }
    }

    /**
     * Waits until at least count messages have been received; false if the time ran out first.
     */
    public boolean waitForReceived(int count, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (lock) {
            while (receivedCount < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * The last message received, header and body, or null if none yet.
     */
    public byte[] getLastRequest() {
        synchronized (lock) {
            return lastRequest == null ? null : lastRequest.clone();
        }
    }

    private void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                connections.add(connection);
                Thread thread = new Thread(() -> serve(connection), "server-" + name() + "-conn");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!stopped) {
                    print("accept failed: " + e.getMessage());
                }
            }
        }
    }

    private void serve(Socket connection) {
        String peer = String.valueOf(connection.getRemoteSocketAddress());
        print("connection from " + peer);
        try (connection) {
            DataInputStream in = new DataInputStream(connection.getInputStream());
            OutputStream out = connection.getOutputStream();
            byte[] header = new byte[HEADER_SIZE];
            while (readHeader(in, header)) {
                int bodyLength = (header[24] & 0xff) | (header[25] & 0xff) << 8;
                byte[] body = new byte[bodyLength];
                in.readFully(body);
                record(header, body);
                print("received message from " + peer + ": header " + HEADER_SIZE + " + body " + bodyLength + " bytes");
                byte[] answer = makeAnswer(header, body);
                out.write(answer);
                out.flush();
                print("answered " + peer + ": header " + HEADER_SIZE + " + body " + (answer.length - HEADER_SIZE) + " bytes");
            }
            print("connection from " + peer + " closed");
        } catch (EOFException e) {
            print("connection from " + peer + " closed in the middle of a message");
        } catch (IOException e) {
            if (!stopped) {
                print("connection from " + peer + " failed: " + e.getMessage());
            }
        } finally {
            connections.remove(connection);
        }
    }

    /**
     * False when the stream ends cleanly before a new message.
     */
    private static boolean readHeader(DataInputStream in, byte[] header) throws IOException {
        int first = in.read();
        if (first < 0) {
            return false;
        }
        header[0] = (byte) first;
        in.readFully(header, 1, HEADER_SIZE - 1);
        return true;
    }

    private void record(byte[] header, byte[] body) {
        byte[] message = new byte[header.length + body.length];
        System.arraycopy(header, 0, message, 0, header.length);
        System.arraycopy(body, 0, message, header.length, body.length);
        synchronized (lock) {
            receivedCount++;
            lastRequest = message;
            lock.notifyAll();
        }
    }

    private static byte[] makeAnswer(byte[] header, byte[] body) {
        int answerLength = body.length + DONE.length;
        byte[] answer = new byte[HEADER_SIZE + answerLength];
        System.arraycopy(header, 0, answer, 0, HEADER_SIZE);
        answer[24] = (byte) (answerLength & 0xff);
        answer[25] = (byte) ((answerLength >> 8) & 0xff);
        for (int i = 0; i < body.length; i++) {
            answer[HEADER_SIZE + i] = body[body.length - 1 - i];
        }
        System.arraycopy(DONE, 0, answer, HEADER_SIZE + body.length, DONE.length);
        return answer;
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            // already closed
        }
    }

    private String name() {
        return bindAddress + ":" + port;
    }

    private void print(String text) {
        System.out.println("server " + name() + ": " + text);
    }

    /**
     * Each argument is address:port, e.g. 127.0.0.2:7777 127.0.0.3:7778 127.0.0.4:7779. Runs until
     * killed.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: ServerStandIn address:port [address:port ...]");
            return;
        }
        List<ServerStandIn> servers = new ArrayList<>();
        for (String arg : args) {
            int colon = arg.lastIndexOf(':');
            ServerStandIn server = new ServerStandIn(arg.substring(0, colon), Integer.parseInt(arg.substring(colon + 1)));
            server.start();
            servers.add(server);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> servers.forEach(ServerStandIn::stop)));
        new CountDownLatch(1).await();
    }
}
