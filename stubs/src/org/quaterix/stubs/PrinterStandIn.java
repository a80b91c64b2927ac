// Stand-in for the fiscal printer (a Pirit protocol device on a serial port), used to run and try the service here: not part of the product.
package org.quaterix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Opens the device end of a pty pair and answers the service as a printer would: status, info,
 * settings table, shift and receipt commands, image upload, and its own network traffic (OFD, OISM,
 * OKP) sent as TCP frames after ENQ/ACK. One reader thread parses the byte stream and drives the
 * state machine; a scheduler thread checks time-outs and starts an OFD exchange when the line has
 * been quiet. Both work under this object's monitor, and every write goes through send().
 */
public class PrinterStandIn {

    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int ENQ = 0x05;
    private static final int ACK = 0x06;
    private static final int NAK = 0x15;
    private static final int DC3 = 0x13;
    private static final int FS = 0x1C;
    private static final int TCP_MARK = 0x01;
    private static final Charset CP866 = Charset.forName("IBM866");

    private static final int TCP_HEADER_SIZE = 40;
    private static final int SERVER_HEADER_SIZE = 30;
    private static final byte[] SERVER_MARKER = "STANDIN".getBytes(StandardCharsets.US_ASCII);
    private static final int TCP_RESULT_PACKET_ID = 0x76;

    private static final long QUIET_MS = 3000;
    private static final long ACK_WAIT_MS = 3000;
    /** Time to prepare an OFD frame after the ACK, while the service answers status itself. */
    private static final long OFD_FRAME_PREPARE_MS = 1000;
    private static final long WAIT_84_MS = 30000;
    private static final long FRAME_WAIT_MS = 5000;
    private static final long IMAGE_WAIT_MS = 10000;

    private static final Set<String> IMAGE_COMMANDS = Set.of("15", "17", "18", "55", "67");

    private enum State { IDLE, WAIT_ACK, PREPARE_FRAME, WAIT_84, WAIT_FRAME, READ_IMAGE }

    /** A request frame: packet id, command and the parameters after the command. */
    private static final class Request {
        final int id;
        final String command;
        final List<String> params;

        Request(int id, String command, List<String> params) {
            this.id = id;
            this.command = command;
            this.params = params;
        }

        String param(int index) {
            return index < params.size() ? params.get(index) : "";
        }
    }

    /** One network exchange; deferred is the command answered when it ends (OISM and OKP). */
    private static final class Exchange {
        final String kind;
        final String host;
        final int port;
        final byte[] message;
        final Request deferred;
        final long answerWaitMs;
        boolean frameSent;
        Request request84;
        int expectedSize;

        Exchange(String kind, String host, int port, byte[] message, Request deferred, long answerWaitMs) {
            this.kind = kind;
            this.host = host;
            this.port = port;
            this.message = message;
            this.deferred = deferred;
            this.answerWaitMs = answerWaitMs;
        }
    }

    private final String ttyPath;
    private final String serialNumber;
    private final int ofdPort;
    private final int oismPort;
    private final Map<Integer, String> settings = new ConcurrentHashMap<>();

    // guarded by this
    private final Deque<String> pendingOfd = new ArrayDeque<>();
    private int documentNumber;
    private int deliveredOfd;
    private int failedOfd;
    private boolean shiftOpen;
    private byte[] lastImage;

    // stream parser, guarded by this
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame;
    private int crcCharsLeft = -1;
    private boolean inTcpFrame;
    private int tcpFrameLength;

    // state machine, guarded by this
    private State state = State.IDLE;
    private long deadline;
    private long lastReceived = System.currentTimeMillis();
    private long lastExchangeEnd;
    private Exchange exchange;
    private Request imageRequest;
    private ByteArrayOutputStream image;
    private int imageLeft;

    private volatile boolean running;
    private FileInputStream in;
    private FileOutputStream out;
    private Thread scheduler;

    public PrinterStandIn(String ttyPath, String serialNumber, int ofdPort, int oismPort) {
        this.ttyPath = ttyPath;
        this.serialNumber = serialNumber;
        this.ofdPort = ofdPort;
        this.oismPort = oismPort;
        settings.put(77, "127.0.0.2");
        settings.put(75, "0.0.0.0");
        settings.put(203, "127.0.0.3");
        settings.put(201, "0.0.0.0");
        settings.put(204, "3");
        settings.put(93, "127.0.0.4:7779");
        settings.put(91, "0.0.0.0");
        settings.put(92, "0");
        settings.put(94, "10");
        settings.put(73, "0.0.0.0");
    }

    public void start() throws IOException {
        in = new FileInputStream(ttyPath);
        out = new FileOutputStream(ttyPath);
        running = true;
        Thread reader = new Thread(this::readLoop, "printer-reader");
        reader.setDaemon(true);
        reader.start();
        scheduler = new Thread(this::scheduleLoop, "printer-scheduler");
        scheduler.setDaemon(true);
        scheduler.start();
        print("started on " + ttyPath + ", serial " + serialNumber + ", OFD port " + ofdPort + ", OISM port " + oismPort);
    }

    public void stop() {
        running = false;
        if (scheduler != null) {
            scheduler.interrupt();
        }
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            print("close failed: " + e.getMessage());
        }
        print("stopped");
    }

    public String getSetting(int index) {
        return settings.get(index);
    }

    public void setSetting(int index, String value) {
        settings.put(index, value);
    }

    public synchronized boolean isShiftOpen() {
        return shiftOpen;
    }

    public synchronized int getPendingOfdCount() {
        return pendingOfd.size();
    }

    public synchronized int getDeliveredOfdCount() {
        return deliveredOfd;
    }

    public synchronized int getFailedOfdCount() {
        return failedOfd;
    }

    public synchronized byte[] getLastImage() {
        return lastImage == null ? null : lastImage.clone();
    }

    private void readLoop() {
        byte[] buffer = new byte[4096];
        while (running) {
            try {
                int read = in.read(buffer);
                if (read < 0) {
                    throw new IOException("tty closed");
                }
                if (read > 0) {
                    onBytes(buffer, read);
                }
            } catch (IOException e) {
                if (running) {
                    print("read failed: " + e.getMessage() + ", waiting for the tty to come back");
                    reopen();
                }
            }
        }
    }

    /** A device unplugged and plugged back: opens the tty again once its pty pair is made again. */
    private void reopen() {
        while (running) {
            try {
                Thread.sleep(200);
                FileInputStream newIn = new FileInputStream(ttyPath);
                synchronized (this) {
                    in.close();
                    out.close();
                    in = newIn;
                    out = new FileOutputStream(ttyPath);
                }
                print("reopened " + ttyPath);
                return;
            } catch (IOException e) {
                // not back yet
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void scheduleLoop() {
        while (running) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            tick();
        }
    }

    /** The one writer: every byte to the service goes through here. */
    private synchronized void send(byte[] data, String event) {
        try {
            out.write(data);
            out.flush();
            print(event);
        } catch (IOException e) {
            print("write failed (" + event + "): " + e.getMessage());
        }
    }

    // ---- stream parser ----

    private synchronized void onBytes(byte[] buffer, int length) {
        lastReceived = System.currentTimeMillis();
        int i = 0;
        while (i < length) {
            if (state == State.READ_IMAGE) {
                int take = Math.min(imageLeft, length - i);
                image.write(buffer, i, take);
                imageLeft -= take;
                i += take;
                deadline = System.currentTimeMillis() + IMAGE_WAIT_MS;
                if (imageLeft == 0) {
                    finishImage();
                }
                continue;
            }
            onByte(buffer[i] & 0xff);
            i++;
        }
    }

    private void onByte(int b) {
        if (inTcpFrame) {
            frame.write(b);
            if (frame.size() == 3) {
                byte[] start = frame.toByteArray();
                tcpFrameLength = (start[1] & 0xff) | (start[2] & 0xff) << 8;
                if (tcpFrameLength < TCP_HEADER_SIZE) {
                    inTcpFrame = false;
                    failExchange("TCP frame with bad length " + tcpFrameLength);
                    return;
                }
            }
            if (frame.size() >= 3 && frame.size() == tcpFrameLength) {
                inTcpFrame = false;
                onTcpFrame(frame.toByteArray());
            }
            return;
        }
        if (inFrame) {
            // Index 5 is the packet id, which may be any byte value.
            boolean idByte = frame.size() == 5;
            if (b == STX && !idByte && crcCharsLeft < 0) {
                print("broken frame dropped (" + frame.size() + " bytes)");
                frame.reset();
                frame.write(b);
                return;
            }
            frame.write(b);
            if (crcCharsLeft < 0) {
                if (b == ETX && !idByte) {
                    crcCharsLeft = 2;
                }
            } else if (--crcCharsLeft == 0) {
                inFrame = false;
                crcCharsLeft = -1;
                onFrame(frame.toByteArray());
            }
            return;
        }
        switch (b) {
            case STX:
                inFrame = true;
                crcCharsLeft = -1;
                frame.reset();
                frame.write(b);
                break;
            case ENQ:
                print("-> ENQ");
                send(new byte[] {ACK}, "<- ACK");
                break;
            case ACK:
                onAck();
                break;
            case NAK:
                onNak();
                break;
            case DC3:
                onDc3();
                break;
            default:
                if (b == TCP_MARK && state == State.WAIT_FRAME) {
                    inTcpFrame = true;
                    frame.reset();
                    frame.write(b);
                } else {
                    print(String.format("stray byte 0x%02X ignored", b));
                }
        }
    }

    private void onFrame(byte[] bytes) {
        int etx = bytes.length - 3;
        if (bytes.length < 11 || !"PIRI".equals(new String(bytes, 1, 4, StandardCharsets.US_ASCII))) {
            print("frame without PIRI ignored (" + bytes.length + " bytes)");
            return;
        }
        int crc = 0;
        for (int i = 1; i <= etx; i++) {
            crc ^= bytes[i] & 0xff;
        }
        String crcText = new String(bytes, etx + 1, 2, StandardCharsets.US_ASCII);
        if (!String.format("%02X", crc).equalsIgnoreCase(crcText)) {
            print("frame with bad CRC " + crcText + " (expected " + String.format("%02X", crc) + ") ignored");
            return;
        }
        String command = new String(bytes, 6, 2, StandardCharsets.US_ASCII);
        String text = new String(bytes, 8, etx - 8, CP866);
        List<String> params = new ArrayList<>();
        if (!text.isEmpty()) {
            params.addAll(Arrays.asList(text.split(String.valueOf((char) FS), -1)));
            // POS requests end every parameter with FS; the service's own ones do not end the last.
            if (text.charAt(text.length() - 1) == FS) {
                params.remove(params.size() - 1);
            }
        }
        Request request = new Request(bytes[5] & 0xff, command, params);
        print(String.format("-> %s id=%02X %s", command, request.id, params));
        onRequest(request);
    }

    // ---- state machine ----

    private void onRequest(Request request) {
        if (state == State.WAIT_ACK || state == State.PREPARE_FRAME) {
            failExchange("request frame before the TCP frame");
        }
        String command = request.command;
        if ("84".equals(command)) {
            if (state == State.WAIT_84) {
                on84(request);
            } else {
                answer(request, "00");
                print("84 outside an OFD exchange, answered");
            }
            return;
        }
        if (IMAGE_COMMANDS.contains(command)) {
            failExchange("image command");
            startImage(request);
        } else if ("79".equals(command) && request.param(0).startsWith("1")) {
            failExchange("new OISM exchange");
            startExchange("OISM", settings.get(201), oismPort, request, 2 * parseInt(settings.get(204), 3) * 1000L + 5000);
        } else if ("23".equals(command) || ("79".equals(command) && request.param(0).startsWith("53"))
                || (("30".equals(command) || "58".equals(command)) && !shiftOpen)) {
            failExchange("new OKP exchange");
            startExchange("OKP", settings.get(91), parseInt(settings.get(92), 0), request,
                    2 * parseInt(settings.get(94), 30) * 1000L + 5000);
        } else {
            answerPlain(request);
        }
    }

    private void answerPlain(Request request) {
        String command = request.command;
        switch (command) {
            case "00":
                answer(request, "00", "0", shiftOpen ? "4" : "0", "0");
                break;
            case "02": {
                String n = request.param(0);
                // Fixed values in place of the device's own data: request 1 gives the serial
                // number given to the constructor, request 2 always gives "565", and every other
                // request number gives "1", where a real printer answers each number from its own
                // memory.
                String value = "1".equals(n) ? serialNumber : "2".equals(n) ? "565" : "1";
                answer(request, "00", n, value);
                break;
            }
            case "04":
            case "81":
                answer(request, "00", "0");
                break;
            case "11": {
                String value = settings.get(parseInt(request.param(0), -1));
                if (value == null) {
                    answer(request, "03");
                } else {
                    answer(request, "00", value);
                }
                break;
            }
            case "12": {
                int index = parseInt(request.param(0), -1);
                if (settings.containsKey(index)) {
                    settings.put(index, request.param(2));
                    print("setting " + index + " = " + request.param(2));
                    answer(request, "00");
                } else {
                    answer(request, "03");
                }
                break;
            }
            case "23":
                shiftOpen = true;
                owe(request);
                answer(request, "00");
                break;
            case "21":
                shiftOpen = false;
                owe(request);
                answer(request, "00");
                break;
            case "31":
                owe(request);
                answer(request, "00");
                break;
            case "30":
            case "58":
                if (!shiftOpen) {
                    shiftOpen = true;
                    print("shift opened by " + command);
                }
                answer(request, "00");
                break;
            default:
                // Any command not handled above, an unknown one included, gets success with no
                // fields and changes nothing; a real printer does the work the command asks for,
                // or answers with an error code.
                answer(request, "00");
        }
    }

    private void owe(Request request) {
        documentNumber++;
        pendingOfd.addLast("DOC " + documentNumber + " " + request.command);
        print("OFD message owed for " + request.command + ", pending " + pendingOfd.size());
    }

    private void startOfd() {
        String text = pendingOfd.peekFirst();
        byte[] body = text.getBytes(StandardCharsets.US_ASCII);
        startExchange("OFD", settings.get(75), ofdPort, null, WAIT_84_MS, body);
    }

    private void startExchange(String kind, String host, int port, Request deferred, long answerWaitMs) {
        String text = kind + " " + deferred.command + " " + String.join(" ", deferred.params) + " from " + serialNumber;
        startExchange(kind, host, port, deferred, answerWaitMs, text.getBytes(CP866));
    }

    private void startExchange(String kind, String host, int port, Request deferred, long answerWaitMs, byte[] body) {
        byte[] message = new byte[SERVER_HEADER_SIZE + body.length];
        System.arraycopy(SERVER_MARKER, 0, message, 0, SERVER_MARKER.length);
        message[24] = (byte) (body.length & 0xff);
        message[25] = (byte) ((body.length >> 8) & 0xff);
        System.arraycopy(body, 0, message, SERVER_HEADER_SIZE, body.length);
        exchange = new Exchange(kind, host, port, message, deferred, answerWaitMs);
        state = State.WAIT_ACK;
        deadline = System.currentTimeMillis() + ACK_WAIT_MS;
        send(new byte[] {ENQ}, "ENQ sent (" + kind + ")");
    }

    private void onAck() {
        if (state != State.WAIT_ACK) {
            print("-> ACK (ignored)");
            return;
        }
        print("-> ACK");
        if ("OFD".equals(exchange.kind)) {
            state = State.PREPARE_FRAME;
            deadline = System.currentTimeMillis() + OFD_FRAME_PREPARE_MS;
        } else {
            sendFrame();
        }
    }

    private void sendFrame() {
        byte[] tcpFrame = makeTcpFrame(exchange.host, exchange.port, exchange.message);
        exchange.frameSent = true;
        if ("OFD".equals(exchange.kind)) {
            state = State.WAIT_84;
            deadline = System.currentTimeMillis() + WAIT_84_MS;
        } else {
            state = State.WAIT_FRAME;
            deadline = System.currentTimeMillis() + exchange.answerWaitMs;
        }
        send(tcpFrame, "TCP frame to " + exchange.host + ":" + exchange.port + " (" + tcpFrame.length + " bytes)");
    }

    private void onNak() {
        if (state == State.WAIT_84 || state == State.WAIT_FRAME) {
            failExchange("NAK");
        } else {
            print("-> NAK (ignored)");
        }
    }

    private void onDc3() {
        if (exchange != null) {
            failExchange("DC3");
        } else {
            print("-> DC3 (nothing to stop)");
        }
    }

    private void on84(Request request) {
        int size = parseInt(request.param(0).trim(), 0);
        if (size <= 0) {
            answer(request, "00");
            failExchange("84 with size 0");
            return;
        }
        exchange.request84 = request;
        exchange.expectedSize = size;
        state = State.WAIT_FRAME;
        deadline = System.currentTimeMillis() + FRAME_WAIT_MS;
        print("84 announces " + size + " bytes");
    }

    private void onTcpFrame(byte[] bytes) {
        int xor = headerXor(bytes);
        int payload = bytes.length - TCP_HEADER_SIZE;
        String problem = null;
        if (xor != (bytes[TCP_HEADER_SIZE - 1] & 0xff)) {
            problem = String.format("header checksum %02X, expected %02X", bytes[TCP_HEADER_SIZE - 1] & 0xff, xor);
        } else if ("OFD".equals(exchange.kind) && payload != exchange.expectedSize) {
            problem = "payload " + payload + " bytes, 84 announced " + exchange.expectedSize;
        } else if (payload < SERVER_HEADER_SIZE) {
            problem = "payload " + payload + " bytes, shorter than a server header";
        } else {
            int bodyLength = (bytes[TCP_HEADER_SIZE + 24] & 0xff) | (bytes[TCP_HEADER_SIZE + 25] & 0xff) << 8;
            if (payload != SERVER_HEADER_SIZE + bodyLength) {
                problem = "server header says body " + bodyLength + " bytes, got " + (payload - SERVER_HEADER_SIZE);
            }
        }
        print("-> TCP answer frame (" + bytes.length + " bytes)" + (problem == null ? "" : ": " + problem));
        if (problem != null) {
            if (exchange.request84 != null) {
                answer(exchange.request84, "01");
            }
            failExchange("bad answer frame");
            return;
        }
        Exchange done = exchange;
        if ("OFD".equals(done.kind)) {
            answer(done.request84, "00");
            deliveredOfd++;
            pendingOfd.pollFirst();
            endExchange();
            print("84 answer, delivered (delivered " + deliveredOfd + ", pending " + pendingOfd.size() + ")");
        } else {
            endExchange();
            print(done.kind + " exchange done");
            finishDeferred(done, true, payload);
        }
    }

    /** Ends the exchange under way, if any, as failed. */
    private void failExchange(String reason) {
        Exchange failed = exchange;
        if (failed == null) {
            return;
        }
        endExchange();
        if ("OFD".equals(failed.kind)) {
            if (failed.frameSent) {
                failedOfd++;
            }
            print("OFD exchange abandoned: " + reason + " (failed " + failedOfd + ", pending " + pendingOfd.size() + ")");
        } else {
            print(failed.kind + " exchange failed: " + reason);
            finishDeferred(failed, false, 0);
        }
    }

    private void finishDeferred(Exchange done, boolean success, int answerSize) {
        Request request = done.deferred;
        if ("79".equals(request.command)) {
            if (success) {
                answer(request, "00", String.valueOf(answerSize));
            } else {
                answer(request, "01");
            }
        } else {
            answerPlain(request);
        }
    }

    private void endExchange() {
        exchange = null;
        state = State.IDLE;
        inTcpFrame = false;
        lastExchangeEnd = System.currentTimeMillis();
    }

    private void startImage(Request request) {
        int size;
        if ("55".equals(request.command) || "18".equals(request.command)) {
            int width = parseInt(request.param(0), -1);
            int height = parseInt(request.param(1), -1);
            size = width < 0 || height < 0 ? -1 : (width + 7) / 8 * height;
        } else {
            size = parseInt(request.param(0), -1);
        }
        if (size < 0) {
            print("image size not readable");
            answer(request, "01");
            return;
        }
        imageRequest = request;
        image = new ByteArrayOutputStream();
        imageLeft = size;
        send(new byte[] {ACK}, "<- ACK, waiting for " + size + " image bytes");
        if (size == 0) {
            finishImage();
        } else {
            state = State.READ_IMAGE;
            deadline = System.currentTimeMillis() + IMAGE_WAIT_MS;
        }
    }

    private void finishImage() {
        lastImage = image.toByteArray();
        state = State.IDLE;
        print("image received (" + lastImage.length + " bytes)");
        answer(imageRequest, "00");
        imageRequest = null;
        image = null;
    }

    private synchronized void tick() {
        long now = System.currentTimeMillis();
        if (state == State.READ_IMAGE) {
            if (now > deadline) {
                print("image incomplete, " + imageLeft + " bytes missing");
                state = State.IDLE;
                answer(imageRequest, "01");
            }
        } else if (state == State.PREPARE_FRAME) {
            if (now > deadline) {
                sendFrame();
            }
        } else if (state != State.IDLE) {
            if (now > deadline) {
                if (exchange.request84 != null) {
                    answer(exchange.request84, "01");
                }
                failExchange("timeout in " + state);
            }
        } else if (!pendingOfd.isEmpty() && !inFrame && now - Math.max(lastReceived, lastExchangeEnd) >= QUIET_MS) {
            startOfd();
        }
    }

    // ---- frames out ----

    /** The answer layout of the service's ComUtils.makePiritCommand. */
    private void answer(Request request, String errorCode, String... fields) {
        String text = request.command + errorCode + String.join(String.valueOf((char) FS), fields) + (char) FS + (char) ETX;
        byte[] body = text.getBytes(CP866);
        ByteArrayOutputStream frameOut = new ByteArrayOutputStream();
        frameOut.write(STX);
        frameOut.write(request.id);
        frameOut.write(body, 0, body.length);
        int crc = request.id;
        for (byte b : body) {
            crc ^= b & 0xff;
        }
        byte[] crcText = String.format("%02X", crc).getBytes(StandardCharsets.US_ASCII);
        frameOut.write(crcText, 0, 2);
        send(frameOut.toByteArray(), String.format("<- %s %s id=%02X %s", request.command, errorCode, request.id, Arrays.toString(fields)));
    }

    private static byte[] makeTcpFrame(String host, int port, byte[] message) {
        int length = TCP_HEADER_SIZE + message.length;
        byte[] tcpFrame = new byte[length];
        tcpFrame[0] = TCP_MARK;
        tcpFrame[1] = (byte) (length & 0xff);
        tcpFrame[2] = (byte) ((length >> 8) & 0xff);
        tcpFrame[3] = 1;
        tcpFrame[4] = 1;
        byte[] ip = parseIpv4(host);
        System.arraycopy(ip, 0, tcpFrame, 5, 4);
        tcpFrame[9] = (byte) (port & 0xff);
        tcpFrame[10] = (byte) ((port >> 8) & 0xff);
        tcpFrame[TCP_HEADER_SIZE - 1] = (byte) headerXor(tcpFrame);
        System.arraycopy(message, 0, tcpFrame, TCP_HEADER_SIZE, message.length);
        return tcpFrame;
    }

    /** The TCP header's checksum: XOR of its bytes 0-38. */
    private static int headerXor(byte[] tcpFrame) {
        int xor = 0;
        for (int i = 0; i < TCP_HEADER_SIZE - 1; i++) {
            xor ^= tcpFrame[i] & 0xff;
        }
        return xor;
    }

    /** Four bytes of a dotted IPv4 address; 0.0.0.0 when the text is not one. */
    private static byte[] parseIpv4(String host) {
        byte[] ip = new byte[4];
        String[] parts = host == null ? new String[0] : host.trim().split("\\.");
        if (parts.length != 4) {
            return ip;
        }
        for (int i = 0; i < 4; i++) {
            int part = parseInt(parts[i], -1);
            if (part < 0 || part > 255) {
                return new byte[4];
            }
            ip[i] = (byte) part;
        }
        return ip;
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static void print(String text) {
        System.out.println("printer: " + text);
    }

    /**
     * Arguments: ttyPath serialNumber ofdPort oismPort [index=value ...]; runs until killed.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.out.println("usage: PrinterStandIn ttyPath serialNumber ofdPort oismPort [index=value ...]");
            return;
        }
        PrinterStandIn printer = new PrinterStandIn(args[0], args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        for (int i = 4; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            printer.setSetting(Integer.parseInt(args[i].substring(0, eq)), args[i].substring(eq + 1));
        }
        printer.start();
        new CountDownLatch(1).await();
    }
}
