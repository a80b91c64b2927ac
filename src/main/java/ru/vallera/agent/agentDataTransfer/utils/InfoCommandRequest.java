/*
 * Describes one info command as a command code, an optional extended code and parameters. It
 * builds the CP866 request body once at construction and parses a raw reply into a
 * CommandResponse. Equality and hashing use only the code, extended code and parameters, so
 * instances work as map keys for replies.
 */
package ru.vallera.agent.agentDataTransfer.utils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class InfoCommandRequest {
	public static final String FS = "\u001c";
	public static final Charset CP_866 = Charset.forName("cp866");

	private final String command;
	private final String extCommand;
	private final List<String> params;

	private final String preparedData;
	private final byte[] preparedDataBytes;

	/**
	 * Each extended code and parameter is followed by FS: command "02", extCommand "1" and params
	 * ["A"] give "021"+FS+"A"+FS. With no extended code and no parameters, the body is just the
	 * command. params must be non-null.
	 */
	public InfoCommandRequest(String command, String extCommand, List<String> params) {
		this.command = command;
		this.extCommand = extCommand;
		this.params = params;
		if(params.isEmpty() && extCommand==null){
			preparedData = command;
		}
		else {
			StringBuilder sb = new StringBuilder(command);
			if(extCommand!=null){
				sb.append(extCommand).append(FS);
			}
			for(String param: params){
				sb.append(param).append(FS);
			}
			preparedData = sb.toString();
		}
		preparedDataBytes = preparedData.getBytes(CP_866);
	}

	public InfoCommandRequest(String command) {
		this(command, null, Collections.emptyList());
	}

	public InfoCommandRequest(String command, String extCommand) {
		this(command, extCommand, Collections.emptyList());
	}

	public InfoCommandRequest(String command, List<String> params) {
		this(command, null, params);
	}

	public String getCommand() {
		return command;
	}

	public String getExtCommand() {
		return extCommand;
	}

	public List<String> getParams() {
		return params;
	}

	public String getPreparedData() {
		return preparedData;
	}

	public byte[] getPreparedDataBytes() {
		return preparedDataBytes;
	}

	/**
	 * Reads parameter 0; getValue yields null when it is absent, while the int and long variants
	 * throw.
	 */
	public String getValue(CommandResponse response){
		return response.getStringSafe(0);
	}

	public int getIntValue(CommandResponse response){
		return response.getInt(0);
	}

	public long getLongValue(CommandResponse response){
		return response.getLong(0);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof InfoCommandRequest)) return false;
		InfoCommandRequest that = (InfoCommandRequest) o;
		return Objects.equals(command, that.command) &&
				Objects.equals(extCommand, that.extCommand) &&
				Objects.equals(params, that.params);
	}

	@Override
	public int hashCode() {
		return Objects.hash(command, extCommand, params);
	}

	/**
	 * Splits on FS keeping empty tokens; characters 2 and 3 of the first token are the error code,
	 * and anything other than "00" gives an error response. Without an extended code, the rest of
	 * the first token after index 4 becomes parameter 0, so "0200AB"+FS+"CD"+FS gives
	 * ["AB","CD",""]. With an extended code, the whole first token is dropped and the later tokens
	 * are the parameters.
	 */
	public CommandResponse toResponse(String packet) {
		String[] parts = StringUtils.splitPreserveAllTokens(packet, FS);
		String errorCode = parts[0].substring(2, 4);
		if (!errorCode.equals("00")) {
			return CommandResponse.withError(errorCode);
		}

		if (extCommand == null) {
			String firstParam = parts[0].substring(4);
			if (parts.length == 1) {
				return CommandResponse.with(firstParam);
			} else {
				List<String> objects = new ArrayList<>();
				objects.add(firstParam);
				for (int i = 1; i < parts.length; i++) {
					objects.add(parts[i]);
				}
				return CommandResponse.with(objects);
			}
		} else {
			return CommandResponse.with(Arrays.asList(parts).subList(1, parts.length));
		}
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("InfoCommandRequest{");
		sb.append("command='").append(command).append('\'');
		sb.append(", extCommand='").append(extCommand).append('\'');
		sb.append(", params=").append(params);
		sb.append('}');
		return sb.toString();
	}
}
