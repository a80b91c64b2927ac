/*
 * Public entry points for sending packets or complex requests to a printer instance, registering
 * packet listeners per instance and checking whether a printer is connected.
 */
package org.quaterix;

import ru.vallera.agent.agentDataTransfer.utils.QuateRixPacket;
import ru.vallera.agent.agentDataTransfer.utils.ComplexRequest;
import ru.vallera.agent.agentDataTransfer.utils.ComplexResponse;

public interface QuateRixApi {

    boolean send(QuateRixPacket packet);

    ComplexResponse send(ComplexRequest request, int number);

    void addListener(QuateRixPacketListener listener, int number);

    boolean isPrinterConnected(int instanceNumber);
}
