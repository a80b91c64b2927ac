/*
 * Maps each sent InfoCommandRequest to its reply and lets callers pull typed values out through an
 * extractor function. A missing reply, or an error reply unless errors are ignored, is logged as a
 * warning and yields null instead of reaching the extractor. Lookups rely on InfoCommandRequest
 * equality, so a newly built but equal request finds the same reply.
 */
package ru.vallera.agent.agentDataTransfer.utils;

import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComplexResponse {
	private final Map<InfoCommandRequest, CommandResponse> responses;
	private static final Logger log = LoggerFactory.getLogger(ComplexResponse.class);

	public ComplexResponse(Map<InfoCommandRequest, CommandResponse> responses) {
		this.responses = responses;
	}

	public Map<InfoCommandRequest, CommandResponse> getResponses() {
		return responses;
	}

	public <C extends InfoCommandRequest, T> T getValue(C command, BiFunction<C, CommandResponse, T> extractor) {
		CommandResponse commandResponse = extractValidResponse(command, false);
		if (commandResponse == null) {
			return null;
		}

		return extractor.apply(command, commandResponse);
	}

	public <C extends InfoCommandRequest, T> void extractValue(
			C command, BiFunction<C, CommandResponse, T> extractor, Consumer<T> setter) {
		extractValue(command, extractor, setter, false);
	}

	/**
	 * With ignoreErrors true, an error reply is passed to the extractor; it has no parameters, so
	 * strict getters inside the extractor throw.
	 */
	public <C extends InfoCommandRequest, T> void extractValue(
			C command, BiFunction<C, CommandResponse, T> extractor, Consumer<T> setter, boolean ignoreErrors) {
		CommandResponse commandResponse = extractValidResponse(command, ignoreErrors);
		if (commandResponse == null) {
			// The setter is still called, so its target is overwritten with null rather than left
			// unchanged.
			setter.accept(null);
			return;
		}

		setter.accept(extractor.apply(command, commandResponse));
	}

	private <C extends InfoCommandRequest> CommandResponse extractValidResponse(C command, boolean ignoreErrors) {
		CommandResponse commandResponse = getResponses().get(command);
		if (commandResponse == null) {
			log.warn("No response for {}", command);
			return null;
		}

		if (commandResponse.getErrorCode() != null && !ignoreErrors) {
			log.warn("Error response ({}) for {}", commandResponse.getErrorCode(), command);
			return null;
		}
		return commandResponse;
	}
}
