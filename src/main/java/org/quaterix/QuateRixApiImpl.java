/*
 * Forwards each call to the per-instance API chosen by instance number, taken either from the
 * argument or from the packet's recipient number; onReconnect alone goes to every instance.
 */
package org.quaterix;

import java.util.Map;

import org.quaterix.reader.ComPacket;

import ru.vallera.agent.agentDataTransfer.utils.QuateRixPacket;
import ru.vallera.agent.agentDataTransfer.utils.ComplexRequest;
import ru.vallera.agent.agentDataTransfer.utils.ComplexResponse;

public class QuateRixApiImpl implements InternalQuateRixApi {

    /**
     * Stores the caller's map itself, not a copy, so instances added to it later are reachable. A
     * number with no entry makes get return null, and the forwarded call then throws
     * NullPointerException.
     */
    private final Map<Integer, InternalQuateRixApi> quateRixApiMap;

    public QuateRixApiImpl(Map<Integer, InternalQuateRixApi> quateRixApiMap) {
        this.quateRixApiMap = quateRixApiMap;
    }

    @Override
    public void addListener(QuateRixPacketListener listener, int instanceNumber) {
        quateRixApiMap.get(instanceNumber).addListener(listener, instanceNumber);
    }

    @Override
    public boolean isPrinterConnected(int instanceNumber) {
        return (quateRixApiMap.get(instanceNumber).isPrinterConnected(instanceNumber));
    }

    @Override
    public boolean send(ComPacket packet) {
        int instance = packet.getRecipientNumber();
        return quateRixApiMap.get(instance).send(packet);
    }

    @Override
    public boolean send(QuateRixPacket packet) {
        int instance = packet.getRecipientNumber();
        return quateRixApiMap.get(instance).send(packet);
    }

    @Override
    public ComplexResponse send(ComplexRequest request, int instanceNumber) {
        return quateRixApiMap.get(instanceNumber).send(request, instanceNumber);
    }

    @Override
    public boolean toAgent(ComPacket packet) {
        return quateRixApiMap.get(packet.getRecipientNumber()).toAgent(packet);
    }

    @Override
    public void onCommandFromDevice(ComPacket quateRixPacket) {
        quateRixApiMap.get(quateRixPacket.getRecipientNumber()).onCommandFromDevice(quateRixPacket);
    }

    @Override
    public void onReconnect() {
        // Instances are notified in the map's iteration order, and an exception from one instance
        // stops the notification of the rest.
        quateRixApiMap.forEach((integer, internalQuateRixApi) -> internalQuateRixApi.onReconnect());
    }
}
