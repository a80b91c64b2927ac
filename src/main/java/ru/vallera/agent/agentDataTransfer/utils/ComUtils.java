package ru.vallera.agent.agentDataTransfer.utils;

import java.nio.charset.Charset;

public class ComUtils {
	private static final String STX = "\u0002";
	private static final String ETX = "\u0003";
	private static final String PASSWORD = "PIRI";
	private static final Charset encoding = Charset.forName("CP866");

	public static boolean getBit(long number, int bitNum) {
		return ((number & (1L << bitNum)) != 0);
	}

	public static String bytesToHex(byte[] bytes) {
		return bytesToHex(bytes, bytes == null ? 0 : bytes.length);
	}
	public static String bytesToHex(byte[] bytes, int read) {
		if (bytes == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		for (int j = 0; j < read; j++) {
			if(j != 0){
				result.append(",");
			}
			int value = bytes[j] & 0xFF;
			if (value <= 0xF) {
				result.append("0");
			}
			result.append(Integer.toHexString(value));
		}
		return result.toString();
	}

	private static int calculateCrc(String string){
		int CRC = 0;
		byte data[] = string.getBytes(encoding);

		//вычисление контрольной суммы
		for (int i = 1; i < data.length; i++) {
			CRC = (CRC ^ data[i]) & 0xFF;
		}
		return CRC;


	}

	public static byte[] makePiritRequestCommand(int id, InfoCommandRequest request){
		StringBuilder packet = new StringBuilder();
		char chId = new String(new byte[]{(byte) id}, encoding).charAt(0);

		packet.append(STX);
		packet.append(PASSWORD);
		packet.append(chId);
		packet.append(request.getPreparedData());
		packet.append(ETX);

		packet.append(String.format("%02X", calculateCrc(packet.toString())));
		return packet.toString().getBytes(encoding);
	}



	public static byte[] makePiritRequestCommand(int id, String cmd, String data) {
		StringBuilder packet = new StringBuilder();
		char chId = new String(new byte[]{(byte) id}, encoding).charAt(0);

		packet.append(STX);
		packet.append(PASSWORD);
		packet.append(chId);
		packet.append(cmd);
		packet.append(data);
		packet.append(ETX);
		packet.append(String.format("%02X", calculateCrc(packet.toString())));
		return packet.toString().getBytes(encoding);
	}

	public static byte[] makePiritCommand(int id, String command, String errorCode, String dataStrParam){
		byte STX = 0x02;
		byte ETX = 0x03;
		int FS = 28;
		byte data[] = new byte[]{5};
		int CRC = 0;
		char chId = (char) (id & 0x00FF); //unsigned char

		String dataStr = "" + ((char) STX) + chId + command + errorCode + dataStrParam + ((char) FS) + ((char) ETX);

		try {
			//формирование кодировки в CP866
			data = dataStr.getBytes("cp866");
			data[1] = (byte) id;
		} catch (Exception e) {
			System.out.println("Encoding error");
		}

		//вычисление контрольной суммы
		for (int i = 1; i < data.length; i++) {
			CRC = (CRC ^ data[i]) & 0xFF;
		}

		dataStr += String.format("%02X", CRC);
		try {
			//формирование кодировки в CP866
			data = dataStr.getBytes("cp866");
			data[1] = (byte) id;
		} catch (Exception e) {
			System.out.println("Encoding error");
		}
		return data;
	}
}
