/*
 * Immutable pair of a packet id and an InfoCommandRequest, with a toString that prints both fields
 * for logging.
 */
package org.quaterix;

import ru.vallera.agent.agentDataTransfer.utils.InfoCommandRequest;

public class RequestedCommand {

	private final int packetId;

	private final InfoCommandRequest request;

	public RequestedCommand(final int packetId, final InfoCommandRequest request) {
		this.packetId = packetId;
		this.request = request;
	}

	public int getPacketId() {
		return packetId;
	}

	public InfoCommandRequest getRequest() {
		return request;
	}

	@Override
	public String toString() {
		return "RequestedCommand{" +
				"packetId=" + packetId +
				", request=" + request +
				'}';
	}
}
