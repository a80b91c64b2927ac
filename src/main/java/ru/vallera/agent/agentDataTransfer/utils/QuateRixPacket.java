/*
 * Carries a raw packet body with its id and command code, plus a recipient number that defaults to
 * 1 and is left out of equality and hashing. The error code is read from fixed offsets after the
 * STX byte. toString prints the id as two hex digits, then the command and a byte dump.
 */
package ru.vallera.agent.agentDataTransfer.utils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuateRixPacket {
	private static final Logger LOG = LoggerFactory.getLogger(QuateRixPacket.class);
	public static final byte STX = 0x02;
	private byte[] packetBody;
	private Integer packetId;
	private String packetCommand;
	private int recipientNumber = 1;

	public QuateRixPacket(byte[] packetBody, Integer packetId, String packetCommand) {
		this.packetBody = packetBody;
		this.packetId = packetId;
		this.packetCommand = packetCommand;
	}

	public static QuateRixPacket of(byte[] packetBody, Integer packetId, String packetCommand){
		return new QuateRixPacket(packetBody, packetId, packetCommand);
	}

	public byte[] getPacketBody() {
		return packetBody;
	}

	public int getRecipientNumber() {
		return recipientNumber;
	}

	public void setRecipientNumber(int recipientNumber) {
		this.recipientNumber = recipientNumber;
	}

	/**
	 * The loop does not stop at the first match, so the last STX byte in the body is used; if
	 * there is none, stxIndex stays -1.
	 */
	public String getErrorCodeValue() {
		String result = "";
		int stxIndex = -1;
		for (int i = 0; i < packetBody.length; i++) {
			byte b = packetBody[i];
			if (b == STX)
				stxIndex = i;
		}
		// после STX идут ид пакета и код команды
		int skipFirst = 3;
		// The two error-code bytes sit at stxIndex+4 and stxIndex+5: with STX at 0 and an 8-byte
		// body, bytes 4 and 5 are decoded. A body too short to hold both returns an empty string.
		if (stxIndex + skipFirst + 2 < packetBody.length) {
			byte[] value = new byte[2];
			System.arraycopy(packetBody, stxIndex + skipFirst + 1, value, 0, value.length);
			try {
				result = new String(value, "cp866");
			} catch (UnsupportedEncodingException ex) {
				LOG.error("", ex);
			}
		}
		return result;
	}

	public Integer getPacketId() {
		return packetId;
	}

	public String getPacketCommand() {
		return packetCommand;
	}

	@Override
	public String toString() {
		int id = 0;
		if(packetId!=null){
			// Masking keeps only the low byte, so an id of 257 prints as "#01".
			id = packetId & 0xff;
		}
		return "#"+String.format("%02X", id) + " " + packetCommand +" " + new org.quaterix.com.ByteArrayLog(packetBody);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof QuateRixPacket)) return false;

		QuateRixPacket packet = (QuateRixPacket) o;

		if (!Arrays.equals(packetBody, packet.packetBody)) return false;
		if (packetId != null ? !packetId.equals(packet.packetId) : packet.packetId != null) return false;
		if (packetCommand != null ? !packetCommand.equals(packet.packetCommand) : packet.packetCommand != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = Arrays.hashCode(packetBody);
		result = 31 * result + (packetId != null ? packetId.hashCode() : 0);
		result = 31 * result + (packetCommand != null ? packetCommand.hashCode() : 0);
		return result;
	}
}
