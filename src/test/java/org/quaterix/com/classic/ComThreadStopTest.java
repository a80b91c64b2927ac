/*
 * Checks that the two serial worker threads, VirtualComThread and PosVirtualComThread, end soon
 * after their thread is interrupted. Each test builds a ProxyModel over a ComConnector opened on
 * the service end of a fresh pty pair. It runs the worker on a daemon thread, interrupts it and
 * asserts that the thread has died. After each test the connector is closed first and then the
 * socat process is destroyed, so the port goes away only after the connector has let go of it.
 */
package org.quaterix.com.classic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quaterix.ProxyModel;
import org.quaterix.com.ComConnector;

/** The serial threads end when their thread is interrupted, as the pool does on stop. */
class ComThreadStopTest {

    @TempDir
    Path dir;

    private Process socat;
    private ComConnector connector;

    /** A model whose ports are the service end of a socat pty pair; the other end is dir/other. */
    private ProxyModel model() throws Exception {
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("port"),
                "pty,raw,echo=0,link=" + dir.resolve("other")).start();
        // Polls for both links up to 100 times at 50 ms, about 5 s, and does not fail on its own
        // if they never appear; the connector is then opened anyway.
        for (int i = 0; i < 100 && !(Files.exists(dir.resolve("port")) && Files.exists(dir.resolve("other"))); i++) {
            Thread.sleep(50);
        }
        connector = new ComConnector(dir.resolve("port").toString(), 57600, "T");
        ProxyModel model = new ProxyModel(connector, connector, "T", "", null);
        model.getHardwareChecker().setUsbConnection(false);
        return model;
    }

    private static Thread start(Runnable task) {
        Thread thread = new Thread(task);
        // A worker that ignores the interrupt stays alive after the failed assertion, and as a
        // daemon it cannot keep the test JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Polls every 5 ms for at most 2000 rounds, about 10 s, and reads the state once more after
     * the loop, so a change during the last sleep still counts.
     */
    private static boolean waitFor(Thread thread, Thread.State state) throws Exception {
        for (int i = 0; i < 2000 && thread.getState() != state; i++) {
            Thread.sleep(5);
        }
        return thread.getState() == state;
    }

    @AfterEach
    void close() {
        // Either field may still be null when model() failed before assigning it, for example if
        // starting socat threw.
        if (connector != null) {
            connector.close();
        }
        if (socat != null) {
            socat.destroy();
        }
    }

    @Test
    void virtualThreadEndsWhenInterruptedDuringTheAutoAckToEnq() throws Exception {
        ProxyModel model = model();
        model.trySwitchToTCPMode();
        // The thread must first park with no timeout; the single byte 0x05 (ASCII ENQ) written to
        // the far end must then move it into a timed wait, and the interrupt is sent while it is
        // there.
        Thread thread = start(new VirtualComThread(model));
        assertTrue(waitFor(thread, Thread.State.WAITING));
        // Closing the stream at the end of the try block sends the byte through the pty to the
        // service end.
        try (FileOutputStream pos = new FileOutputStream(dir.resolve("other").toFile())) {
            pos.write(0x05);
        }
        assertTrue(waitFor(thread, Thread.State.TIMED_WAITING));
        thread.interrupt();
        // join(2000) only bounds the wait; isAlive() decides whether the thread ended.
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    @Test
    void posThreadEndsWhenInterrupted() throws Exception {
        ProxyModel model = model();
        model.setPosVirtualConnector(connector);
        // One Runnable instance is run on 20 new threads in turn, each interrupted after about 10
        // ms, so the interrupt lands at different points of its loop; every run must end within
        // 500 ms, and the instance must work again after an interrupted run.
        PosVirtualComThread posThread = new PosVirtualComThread(model);
        for (int i = 0; i < 20; i++) {
            Thread thread = start(posThread);
            Thread.sleep(10);
            thread.interrupt();
            thread.join(500);
            assertFalse(thread.isAlive());
        }
    }
}
