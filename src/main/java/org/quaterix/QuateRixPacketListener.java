/*
 * Callbacks for a received packet, counter or cash-info changes and reconnects, registered per
 * instance through addListener.
 */
package org.quaterix;

import ru.vallera.agent.agentDataTransfer.utils.QuateRixPacket;

public interface QuateRixPacketListener {
    void onPacket(QuateRixPacket packet);

    void onCountersChanged();

    void onCashInfoChanged();

    void onReconnect();
};
