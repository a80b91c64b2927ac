/*
 * Extends QuateRixApi with sending and agent forwarding of ComPackets, device-command handling and
 * reconnect notification.
 */
package org.quaterix;

import org.quaterix.reader.ComPacket;

public interface InternalQuateRixApi extends QuateRixApi {


    boolean send(ComPacket packet);

    boolean toAgent(ComPacket packet);

    void onCommandFromDevice(ComPacket quateRixPacket);

    void onReconnect();
}
