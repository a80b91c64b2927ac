/*
 * Connects an agent to a fiscal device proxy model. Packets from the agent are enqueued into the
 * ProxyModel. Packets coming back from the device are either handed to the model (dreamkas mode)
 * or matched against awaited requests. A complex request is split into commands tagged with
 * rotating packet ids and pushed through a one-slot blocking queue. The calling thread then waits
 * on a condition until processToAgent has stored every response and emptied the queue. One lock
 * serializes sends, awaitQueryModificationLock guards matching and clearing of the queue and
 * response map, and queryLock backs the allProcessed condition.
 */
package org.quaterix;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.quaterix.reader.ComPacket;
import org.quaterix.utils.ComUtils;
import org.quaterix.utils.PiritCommands;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.agent.agentDataTransfer.utils.QuateRixPacket;
import ru.vallera.agent.agentDataTransfer.utils.CommandResponse;
import ru.vallera.agent.agentDataTransfer.utils.ComplexRequest;
import ru.vallera.agent.agentDataTransfer.utils.ComplexResponse;
import ru.vallera.agent.agentDataTransfer.utils.DeviceBusyException;
import ru.vallera.agent.agentDataTransfer.utils.InfoCommandRequest;
import ru.vallera.agent.agentDataTransfer.utils.NoAnswerException;
import ru.vallera.utils.time.Timer;

public class SingleQuateRixApiImpl implements InternalQuateRixApi {
    /**
     * toAgent rejects packets whose id is 0x20 (32) or higher, so only ids 0 to 31 are treated as
     * responses for the agent.
     */
    private static final int USER_MIN_PACKET_ID = 0x20;

    /**
     * Ids that send(ComplexRequest) cycles through; seven commands get 25, 26, 27, 29, 30, 31, 25.
     * All are below USER_MIN_PACKET_ID, so toAgent accepts their responses.
     */
    private static final int[] PACKET_IDS = {
            25, 26, 27, 29, 30, 31
    };


    private static final Logger log = LoggerFactory.getLogger(SingleQuateRixApiImpl.class);

    private final Duration availableTimeout = Duration.ofSeconds(10);

    /**
     * Starts expired; waitForAvailable restarts it only when the device is not available at once,
     * which bounds the polling to availableTimeout.
     */
    private final Timer availableTimer = Timer.expired(availableTimeout);

    /**
     * Restarted after each successful offer and each signalled await, so it measures 5 s since the
     * last progress; expiry leads to NoAnswerException.
     */
    private final Timer requestTotalTimer = Timer.expired(Duration.ofSeconds(5));

    private final Timer availableTcpTimer = Timer.expired(Duration.ofSeconds(5));

    private final ReentrantLock lock = new ReentrantLock();

    private final ReentrantLock queryLock = new ReentrantLock();

    private final ReentrantLock awaitQueryModificationLock = new ReentrantLock();

    private final Condition allProcessed = queryLock.newCondition();


    /**
     * Capacity one: the next command can only be offered after processToAgent polls the previous
     * one, so commands go out one at a time and responses must arrive in order.
     */
    private final LinkedBlockingQueue<RequestedCommand> awaitedRequestsQuery = new LinkedBlockingQueue<>(1);

    /**
     * Filled by processToAgent, copied into the ComplexResponse, and cleared before and after each
     * complex request.
     */
    private final Map<InfoCommandRequest, CommandResponse> receivedCommandResponses = new ConcurrentHashMap<>();

    private final boolean dreamkasMode;

    private final ProxyModel model;

    /**
     * Plain unsynchronized field; while it is null, non-dreamkas mode sends no notifications and
     * matches no responses.
     */
    QuateRixPacketListener listener;

    public SingleQuateRixApiImpl(boolean dreamkasMode, ProxyModel model) {
        this.dreamkasMode = dreamkasMode;
        this.model = model;
    }

    @Override
    public void onCommandFromDevice(ComPacket packet) {
        if (dreamkasMode) {
            return;
        }

        if (listener == null) {
            return;
        }

        if (StringUtils.isEmpty(packet.getPacketCommand())) {
            return; // just to be sure
        }

        String packetCommand = packet.getPacketCommand();

        if (PiritCommands.COUNTERS_CHANGERS.contains(packetCommand)) {
            listener.onCountersChanged();
        }

        // Command "21" triggers onCashInfoChanged in addition to the CASH_INFO_CHANGERS set; a
        // command found in both sets fires both callbacks.
        if (packetCommand.equals("21") || PiritCommands.CASH_INFO_CHANGERS.contains(packetCommand)) {
            listener.onCashInfoChanged();
        }
    }

    @Override
    public void onReconnect() {
        if (dreamkasMode) {
            return;
        }

        if (listener == null) {
            return;
        }
        listener.onReconnect();
    }

    @Override
    public boolean toAgent(ComPacket packet) {
        // A false return leaves the packet to the caller: command or id missing, or id 0x20 or
        // above.
        if (packet.getPacketCommand() == null || packet.getPacketId() == null || packet.getPacketId() >= USER_MIN_PACKET_ID) {
            return false;
        }

        processToAgent(packet);
        return true;
    }

    private void processToAgent(ComPacket packet)  {
        if (dreamkasMode) {
            // In dreamkas mode ids 0 to 2 are not forwarded, although toAgent still returns true
            // for them.
            if (packet.getPacketId() > 2) {
                model.addPacketToAgent(packet);
            }
            return;
        }

        if (listener == null) {
            return;
        }

        // Fast check without the lock; the peek is repeated under awaitQueryModificationLock
        // because clearQuiresWithLock may empty the queue in between.
        if (awaitedRequestsQuery.peek() == null) {
            return;
        }

        lock(awaitQueryModificationLock, "awaitQueryModificationLock");
        try {
            RequestedCommand awaited = awaitedRequestsQuery.peek();
            if (awaited == null) {
                return;
            }
            // Only the queue head is compared; a packet with another id or command is ignored
            // rather than searched for, so a response that arrives out of order is dropped.
            if (awaited.getPacketId() != packet.getPacketId() || !awaited.getRequest().getCommand().equals(packet.getPacketCommand())) {
                return; // top of queue - is not awaited but must awaited (for responses order)
            }
            // The response is stored before the head is polled, so by the time the waiter sees an
            // empty queue the map already holds it.
            receivedCommandResponses.put(awaited.getRequest(), awaited.getRequest().toResponse(packet.getPacketValueOnly()));

            // Signalling allProcessed requires holding queryLock, which is taken here inside
            // awaitQueryModificationLock. Polling frees the single slot so the sending loop can
            // offer its next command.
            lock(queryLock, "queryLock");
            awaitedRequestsQuery.poll();
            try {
                // Signals only when the queue is empty; the waiter also wakes on its 100 ms
                // timeout, so the signal only shortens the wait.
                if (awaitedRequestsQuery.isEmpty()) {
                    allProcessed.signal();
                }
            } finally {
                queryLock.unlock();
            }
        } finally {
            awaitQueryModificationLock.unlock();
        }
    }

    /**
     * tryLock first so that contention is logged at debug level before blocking; in both branches
     * the lock is held on return and the caller must unlock it.
     */
    private void lock(ReentrantLock lock, String message) {
        if (!lock.tryLock()) {
            log.debug("Trying to acquire {} lock (in use now)", message);
            lock.lock();
            log.debug("{} lock acquired", message);
        }
    }

    @Override
    public void addListener(QuateRixPacketListener listener, int instanceNumber) {
        // instanceNumber is not used; each call replaces the previous listener.
        this.listener = listener;
    }

    @Override
    public boolean isPrinterConnected(int instanceNumber) {
        return model.getHardwareChecker().isFiscalPrinterConnected();
    }

    @Override
    public boolean send(ComPacket packet) {
        if (dreamkasMode) {
            lock(lock, "lock");
            try {
                model.sendStopTcp();
                model.addPacketFromAgent(new ComPacket(packet.getPacketBody(), ComPacket.STATUS.PACKET, packet.getPacketId(), packet.getPacketCommand()));
                return true;
            } finally {
                lock.unlock();
            }
        }

        if (listener == null) {
            return false;
        }

        // If the device stays unavailable for availableTimeout, the listener receives a
        // synthesized reply for the same id and command with status "01" and empty data, and send
        // returns false.
        if (!waitForAvailable(model)) {
            listener.onPacket(new QuateRixPacket(
                    ComUtils.makePiritCommand(packet.getPacketId(), packet.getPacketCommand(), "01", ""),
                    packet.getPacketId(), packet.getPacketCommand()
            ));
            return false;
        }

        lock(lock, "lock");
        try {
            model.sendStopTcp();
            model.addPacketFromAgent(new ComPacket(packet.getPacketBody(), ComPacket.STATUS.PACKET, packet.getPacketId(), packet.getPacketCommand()));
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean send(QuateRixPacket packet) {
        // Unlike the ComPacket overload, this one does not check dreamkasMode and still sends when
        // listener is null; only the busy reply needs the listener.
        if (!waitForAvailable(model)) {
            if (listener != null) listener.onPacket(new QuateRixPacket(
                    ComUtils.makePiritCommand(packet.getPacketId(), packet.getPacketCommand(), "01", ""),
                    packet.getPacketId(), packet.getPacketCommand()
            ));
            return false;
        }

        lock(lock, "lock");
        try {
            model.sendStopTcp();
            model.addPacketFromAgent(new ComPacket(packet.getPacketBody(), ComPacket.STATUS.PACKET, packet.getPacketId(), packet.getPacketCommand()));
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public ComplexResponse send(ComplexRequest request, int recipientNumber) {
        // Uses the model registered for recipientNumber rather than this.model, and returns null
        // when none is registered.
        ProxyModel model = CommonResources.getInstance().getProxyModel(recipientNumber);

        if (model == null) {
            return null;
        }

        log.trace("New request from agent ({})", request.getName());
        if (!waitForAvailable(model)) {
            log.warn("Device is not available in {}", availableTimeout);
            throw new DeviceBusyException();
        }

        // Waits up to 5 s for TCP read mode to end, but continues even if it has not.
        waitForAvailableTcpRead(model);
        lock(lock, "lock");
        // Runs after lock is taken but before the try, discarding entries left over from an
        // earlier request that failed.
        clearQuiresWithLock();
        try {
            int packetIdCounter = 0;
            List<RequestedCommand> requests = new ArrayList<>();
            for (InfoCommandRequest command: request.getCommands()) {
                requests.add(new RequestedCommand(PACKET_IDS[packetIdCounter], command));
                packetIdCounter++;
                if (packetIdCounter >= PACKET_IDS.length) {
                    packetIdCounter = 0;
                }
            }
            model.sendStopTcp();
            requestTotalTimer.restart();
            for (RequestedCommand command: requests) {
                try {
                    if (log.isTraceEnabled()) {
                        log.trace("Offering #{}", String.format("%02X", command.getPacketId()));
                    }
                    // The first offer waits 100 ms. On failure the loop retries every 100 ms and
                    // aborts with DeviceBusyException if the device becomes unavailable, or with
                    // NoAnswerException once 5 s pass without progress.
                    if (!awaitedRequestsQuery.offer(command, 100, TimeUnit.MILLISECONDS)) {
                        log.warn("No room for new command {}", command);
                        while (!awaitedRequestsQuery.offer(command, 100, TimeUnit.MILLISECONDS)) {
                            if (!model.isAvailableToAgent()) {
                                log.error("Device is not available: No room for new command {}", command);
                                throw new DeviceBusyException();
                            }

                            if (requestTotalTimer.isExpired()) {
                                log.error("No room for new command {}", command);
                                throw new NoAnswerException();
                            }
                        }
                    }
                    requestTotalTimer.restart();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before wrapping, so callers further up can
                    // still see it.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }

                // A command is sent only after it holds the queue slot, so processToAgent can
                // match even a very fast response.
                model.addPacketFromAgent(new ComPacket(
                                ru.vallera.agent.agentDataTransfer.utils.ComUtils.makePiritRequestCommand(
                                        command.getPacketId(), command.getRequest()), ComPacket.STATUS.PACKET, command.getPacketId(),
                        command.getRequest().getCommand()));
            }

            requestTotalTimer.restart();
            lock(queryLock, "queryLock");
            // Zero means no queue size has been sampled yet.
            int lastAwaitedRequestsQuerySize = 0;
            try {
                while (!awaitedRequestsQuery.isEmpty()) {
                    try {
                        // await releases queryLock so processToAgent can take it to signal; a true
                        // result means progress, so the timer restarts.
                        if (allProcessed.await(100, TimeUnit.MILLISECONDS)) {
                            requestTotalTimer.restart();
                        } else {
                            int stillAwaited = awaitedRequestsQuery.size();
                            // With a one-slot queue the size is 0 or 1. On the first timeout with
                            // one pending entry the size is only recorded (0 becomes 1); on the
                            // next timeout 1 is not greater than 1, so the availability and timer
                            // checks run.
                            if (lastAwaitedRequestsQuerySize == 0 || stillAwaited > lastAwaitedRequestsQuerySize) {
                                lastAwaitedRequestsQuerySize = stillAwaited;
                                // first check or the queue has grown: keep waiting
                                continue;
                            }

                            if (!model.isAvailableToAgent()) {
                                log.error("Device is not available: read lock await false: received {} not {}",
                                        receivedCommandResponses.size(), stillAwaited);
                                throw new DeviceBusyException();
                            } else {
                                // Keeps waiting while less than 5 s have passed since the last
                                // progress.
                                if (requestTotalTimer.isNotExpired()) {
                                    continue;
                                }
                                log.error("Not all responses received in time (received {}, not received {})",
                                        receivedCommandResponses.size(), stillAwaited);
                                throw new NoAnswerException();
                            }
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                }
            } finally {
                queryLock.unlock();
            }

            // Copies the map because the finally block clears it before the caller reads the
            // response.
            return new ComplexResponse(new HashMap<>(receivedCommandResponses));
        } finally {
            // Clears before lock is released, so the next request starts empty and late responses
            // cannot match stale entries.
            clearQuiresWithLock();
            lock.unlock();
            log.trace("Request from agent finished ({})", request.getName());
        }
    }

    private void clearQuiresWithLock() {
        lock(awaitQueryModificationLock, "awaitQueryModificationLock");
        try {
            awaitedRequestsQuery.clear();
            receivedCommandResponses.clear();
        } finally {
            awaitQueryModificationLock.unlock();
        }
    }

    private boolean waitForAvailable(ProxyModel model) {
        if (model.isAvailableToAgent()) {
            return true;
        }

        log.trace("Waiting for available device");
        availableTimer.restart();
        while (!model.isAvailableToAgent() && availableTimer.isNotExpired()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt ends the wait with false and restores the interrupt flag.
                return false;
            }
        }
        // Checks again after the loop, so a device that became available just as the timer expired
        // still counts as available.
        return model.isAvailableToAgent();
    }

    private void waitForAvailableTcpRead(ProxyModel model) {
        if (!model.isTcpReadMode()) {
            return;
        }

        log.trace("Waiting for available device (tcp mode)");
        availableTcpTimer.restart();
        while (model.isTcpReadMode() && availableTcpTimer.isNotExpired()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Unlike waitForAvailable, an interrupt here aborts the request with an exception
                // instead of returning.
                throw new IllegalStateException(e);
            }
        }
    }
}
