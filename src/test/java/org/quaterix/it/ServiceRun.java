package org.quaterix.it;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;
import org.quaterix.stubs.PrinterStandIn;
import org.quaterix.stubs.ServerStandIn;

import ru.vallera.agent.agentDataTransfer.utils.ComUtils;

/**
 * One run of the service jar as a user starts it: socat pty pairs for the printer and the POS, the
 * printer stand-in on the device end, server stand-ins on loopback addresses, and QuateRix.ini in
 * a fresh home folder.
 */
class ServiceRun implements AutoCloseable {
    static final String SERIAL = "0491000000012345";

    final Path home;
    final int ofdPort = freePort("127.0.0.2");
    final int oismPort = freePort("127.0.0.3");
    final int okpPort = freePort("127.0.0.4");
    final ServerStandIn ofd = new ServerStandIn("127.0.0.2", ofdPort);
    final ServerStandIn oism = new ServerStandIn("127.0.0.3", oismPort);
    final ServerStandIn okp = new ServerStandIn("127.0.0.4", okpPort);
    PrinterStandIn printer;
    final BlockingQueue<ComPacket> toPos = new LinkedBlockingQueue<>();

    private final List<Process> processes = new ArrayList<>();
    private OutputStream pos;
    private Process service;

    /** Ini lines may name files of the home folder as HOME/name. */
    ServiceRun(String... iniLines) throws Exception {
        home = Files.createTempDirectory("quaterix");
        pty("phys", "printer");
        pty("virt", "pos");
        List<String> ini = new ArrayList<>(List.of("physical_port=" + home.resolve("phys"),
                "virtual_port=" + home.resolve("virt"), "log_level=DEBUG", "start_agent=false"));
        for (String line : iniLines) {
            ini.add(line.replace("HOME", home.toString()));
        }
        Files.write(home.resolve("QuateRix.ini"), ini);
        printer = printer("printer", SERIAL);
    }

    /** A printer stand-in on the device end of a pty pair in the home folder. */
    PrinterStandIn printer(String deviceEnd, String serial) {
        PrinterStandIn standIn = new PrinterStandIn(home.resolve(deviceEnd).toString(), serial, ofdPort, oismPort);
        standIn.setSetting(93, "127.0.0.4:" + okpPort);
        return standIn;
    }

    static int freePort(String address) {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(address))) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void pty(String serviceEnd, String otherEnd) throws Exception {
        processes.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + home.resolve(serviceEnd),
                "pty,raw,echo=0,link=" + home.resolve(otherEnd)).start());
        waitFor(() -> Files.exists(home.resolve(serviceEnd)) && Files.exists(home.resolve(otherEnd)), 5000);
    }

    /** Starts the stand-ins, the POS end and the service; extraClasspath is put after the jar. */
    ServiceRun start(String extraClasspath) throws Exception {
        ofd.start();
        oism.start();
        okp.start();
        printer.start();
        pos = new FileOutputStream(home.resolve("pos").toFile());
        readAnswers(new FileInputStream(home.resolve("pos").toFile()), toPos::add);
        String classpath = new File("target/quaterix.jar").getAbsolutePath()
                + (extraClasspath == null ? "" : File.pathSeparator + extraClasspath);
        service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath,
                "org.quaterix.Main", home.toString())
                .redirectErrorStream(true).redirectOutput(home.resolve("console.txt").toFile()).start();
        return this;
    }

    /** Started when the service has written the printer's OKP port, the last step of its start. */
    ServiceRun startAndSync(String extraClasspath) throws Exception {
        start(extraClasspath);
        waitFor(() -> String.valueOf(okpPort).equals(printer.getSetting(92)), 20000);
        return this;
    }

    /** Takes the printer's pty away, as when its cable is pulled, and makes it again; the printer reopens its end. */
    void replugPrinter(long unpluggedMs) throws Exception {
        Process link = processes.remove(0);
        link.destroy();
        link.waitFor();
        Thread.sleep(unpluggedMs);
        pty("phys", "printer");
    }

    void toService(byte[] bytes) throws IOException {
        pos.write(bytes);
        pos.flush();
    }

    /** Sends a POS request and returns the next frame the POS gets, or null. */
    ComPacket ask(int id, String command, String data) throws Exception {
        toService(ComUtils.makePiritRequestCommand(id, command, data));
        return fromService(5000);
    }

    ComPacket fromService(long timeoutMs) throws InterruptedException {
        return toPos.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Writes the request and returns the first answer read back from the same stream pair. */
    static ComPacket ask(OutputStream out, InputStream in, byte[] request) throws Exception {
        out.write(request);
        out.flush();
        LinkedBlockingQueue<ComPacket> answers = new LinkedBlockingQueue<>();
        readAnswers(in, answers::add);
        return answers.poll(5, TimeUnit.SECONDS);
    }

    /** Cuts what the stream gives into answer frames for the listener, on a thread of its own, until it closes. */
    private static void readAnswers(InputStream in, PackageReaderListener listener) {
        PackageReader reader = new PackageReader(false, listener);
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                for (int read; (read = in.read(buffer)) > 0; ) {
                    reader.write(buffer, read);
                }
            } catch (IOException e) {
                // closed at the end of the run
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    String log() throws IOException {
        Path log = home.resolve("logs/quateRix.log");
        return Files.exists(log) ? Files.readString(log, StandardCharsets.UTF_8) : "";
    }

    boolean waitForLog(String text, long timeoutMs) throws Exception {
        return waitForLog(text, 1, timeoutMs);
    }

    /** Waits until the log holds the text at least the given number of times. */
    boolean waitForLog(String text, int times, long timeoutMs) throws Exception {
        return waitFor(() -> {
            try {
                return log().split(Pattern.quote(text), -1).length > times;
            } catch (IOException e) {
                return false;
            }
        }, timeoutMs);
    }

    Process process() {
        return service;
    }

    static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    @Override
    public void close() throws Exception {
        if (service != null) {
            service.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
        printer.stop();
        ofd.stop();
        oism.stop();
        okp.stop();
        for (Process process : processes) {
            process.destroy();
        }
    }
}
