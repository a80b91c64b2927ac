/*
 * Stand-in for the agent (AgentService.jar, or the agent class on the classpath with
 * start_agent=local): not part of the product. It only uses the service's QuateRixApi the way an
 * agent does, and logs what it gets.
 */
package ru.vallera.agent.agentMain;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.quaterix.QuateRixApi;
import org.quaterix.QuateRixApiHolder;
import org.quaterix.QuateRixPacketListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.agent.agentDataTransfer.utils.ComplexRequest;
import ru.vallera.agent.agentDataTransfer.utils.ComplexResponse;
import ru.vallera.agent.agentDataTransfer.utils.InfoCommandRequest;
import ru.vallera.agent.agentDataTransfer.utils.QuateRixPacket;

public class AgentServiceStarter implements QuateRixPacketListener {
    // under org.quaterix, so the lines land in the service's log
    private static final Logger LOG = LoggerFactory.getLogger("org.quaterix.AgentStandIn");
    private static final int PRINTER = 1;
    private static final List<InfoCommandRequest> VALUES = Arrays.asList(
            new InfoCommandRequest("02", "1"), new InfoCommandRequest("02", "2"), new InfoCommandRequest("00"));

    private final QuateRixApi api;
    private final ExecutorService requests = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "agent-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private AgentServiceStarter(QuateRixApi api) {
        this.api = api;
    }

    public static void startProcess(String homePath) {
        start("jar", homePath);
    }

    public static void startLocalProcess(String homePath) {
        start("local", homePath);
    }

    private static void start(String mode, String homePath) {
        QuateRixApi api = QuateRixApiHolder.getApi();
        LOG.info("agent ({}) started in {}: printer connected = {}", mode, homePath, api.isPrinterConnected(PRINTER));
        api.addListener(new AgentServiceStarter(api), PRINTER);
    }

    @Override
    public void onPacket(QuateRixPacket packet) {
        LOG.info("agent: packet {}", packet);
    }

    @Override
    public void onCountersChanged() {
        LOG.info("agent: counters changed");
        requests.submit(() -> askPrinter("counters"));
    }

    @Override
    public void onCashInfoChanged() {
        LOG.info("agent: cash info changed");
        requests.submit(() -> askPrinter("cash info"));
    }

    @Override
    public void onReconnect() {
        LOG.info("agent: printer reconnected");
    }

    private void askPrinter(String reason) {
        try {
            ComplexResponse response = api.send(new ComplexRequest(reason, VALUES), PRINTER);
            for (InfoCommandRequest request : VALUES) {
                LOG.info("agent: {} {} = {}", request.getCommand(), request.getExtCommand(),
                        response.getValue(request, (command, values) -> values.getParams()));
            }
        } catch (RuntimeException e) {
            LOG.error("agent: request failed", e);
        }
    }
}
