/*
 * Runs on its own thread, reading raw bytes from the client socket and feeding them to a
 * PackageReader, which calls back command for each packet it parses; each packet body is then
 * handed to the model through sendCommandToPos. The run loop repeats until the thread is
 * interrupted. readData raises that interrupt itself on an I/O error or end of stream, and the
 * stream and socket are then closed. The active flag lets the owning transport notice the stop,
 * and it is volatile because another thread polls it.
 */
package org.quaterix.tcp.posIpTransport;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import org.quaterix.ProxyModel;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс драйвера оборудования операции чтения со стороны оборудования
 */

public class PosIpTrafficReader extends Thread implements PackageReaderListener {

    protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());
    protected ProxyModel model;

    private Socket socket;
    private DataInputStream bis;
    private PackageReader packageReader;
    private volatile boolean active;

    /**
     * Shared read buffer reused on every call, so at most 4096 bytes are taken per read.
     */
    private byte[] data = new byte[4096];
    private int byteCount = 0;

    public PosIpTrafficReader(Socket s, ProxyModel model) throws IOException {
        this.socket = s;
        this.model = model;
        this.bis = new DataInputStream(s.getInputStream());
        this.active = true;
        this.packageReader = new PackageReader(true, this);
    }

    @Override
    public void run() {
        model.setLogMarkMdc();
        try {

            while (!interrupted()) {
                readData(bis);
            }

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
        LOG.info("PosIpTrafficReader finished");
    }

    /*
        Метод чтения данных от драйвера железа
     */
    private void readData(DataInputStream in) {

        try {

            // read blocks until data arrives. A result of 0 is simply skipped, while -1 means the
            // peer closed the stream and is turned into an IOException so it takes the same
            // shutdown path as a real error.
            if ((byteCount = in.read(data)) > 0) {
                // copy the bytes actually read into a separate array
                byte[] methodBuffer = new byte[byteCount];
                // Passes a copy trimmed to byteCount: for example, 10 bytes read yields a 10-byte
                // array, so stale tail bytes from earlier, longer reads in the 4096-byte buffer
                // never reach the parser.
                System.arraycopy(data, 0, methodBuffer, 0, byteCount);
                LOG.debug("--> {}", new ByteArrayLog(methodBuffer));
                packageReader.write(methodBuffer, byteCount);
            } else if (byteCount < 0) {
                throw new IOException("Socket close");
            }


        } catch (IOException eio) {
            LOG.error("Error", eio);
            // The exception is swallowed here. Setting the interrupt flag ends the run loop on its
            // next check, and clearing active tells PosIpTransport to stop the writer as well.
            Thread.currentThread().interrupt();
            closeStream();
            active = false;
        }
    }

    /*
    Разобранный пакет после чтения драйвера
     */
    @Override
    public void command(ComPacket result) {
        // Called by PackageReader once a full packet is parsed, on this reader thread, so the
        // model call runs before the next read.
        sendReadedPacket(result);
        LOG.debug("to physical --> {}", result);
    }

    private void sendReadedPacket(ComPacket result) {
        //отправка интерпретированной команды в модельку
        model.sendCommandToPos(result.getPacketBody());
    }

    public boolean isActive() {
        return active;
    }

    private void closeStream() {
        if (bis != null) {
            try {
                bis.close();
                bis = null;
            } catch (IOException e) {
                LOG.error("Error input stream error{}", e.getMessage());
            }
        }
    }
}
