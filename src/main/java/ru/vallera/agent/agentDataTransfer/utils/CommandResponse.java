/*
 * Holds the parsed fields of one device reply: either a list of string parameters, or an error
 * code with no parameters. Callers pick a field by index and convert it to a date, time, number or
 * bit flag. Strict getters throw when the index is missing or the text does not parse, while the
 * Safe variants return null for a missing index.
 */
package ru.vallera.agent.agentDataTransfer.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class CommandResponse {
	public static final DateTimeFormatter DATE_PATTERN = DateTimeFormatter.ofPattern("ddMMyy");
	public static final DateTimeFormatter TIME_PATTERN = DateTimeFormatter.ofPattern("HHmmss");
	public static final DateTimeFormatter DATE_TIME_PATTERN = DateTimeFormatter.ofPattern("ddMMyyHHmmss");
	/**
	 * A six-zero date field means "no date". getDate, getDateAndTimeSafe and parseDateSafe return
	 * null for it instead of letting the parser fail.
	 */
	public static final String NULL_DATE_VALUE = "000000";

	private final List<String> data;
	private final String errorCode;

	private CommandResponse(String errorCode, List<String> params) {
		this.errorCode = errorCode;
		this.data = Objects.requireNonNull(params);
	}

	public static CommandResponse with(List<String> params) {
		return new CommandResponse(null, params);
	}


	public static CommandResponse with(String params) {
		return new CommandResponse(null, Collections.singletonList(params));
	}

	public static CommandResponse withError(String errorCode) {
		// Error replies carry an empty list, so getStringSafe gives null and getString throws for
		// every index.
		return new CommandResponse(errorCode, Collections.emptyList());
	}

	public List<String> getParams() {
		return data;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getString(int index) {
		return data.get(index);
	}

	public String getStringSafe(int index) {
		return data.size() > index ? data.get(index) : null;
	}

	public LocalDate getDate(int dateIndex) {
		String value = getString(dateIndex);
		if (NULL_DATE_VALUE.equals(value)) {
			return null;
		}
		return LocalDate.parse(value, DATE_PATTERN);
	}

	public LocalTime getTime(int timeIndex) {
		return LocalTime.parse(getString(timeIndex), TIME_PATTERN);
	}

	public LocalDateTime getDateAndTime(int dateIndex, int timeIndex) {
		return LocalDateTime.parse(getString(dateIndex) + getString(timeIndex), DATE_TIME_PATTERN);
	}

	/**
	 * Unlike getDateAndTime, a missing or blank time field yields midnight of that date, so only
	 * the date field has to exist.
	 */
	public LocalDateTime getDateAndTimeSafe(int dateIndex, int timeIndex) {
		String date = getString(dateIndex);
		if (NULL_DATE_VALUE.equals(date)) {
			return null;
		}

		String time = StringUtils.trimToNull(getStringSafe(timeIndex));
		if (time == null) {
			return LocalDate.parse(date, DATE_PATTERN).atStartOfDay();
		}
		return LocalDateTime.parse(date + time, DATE_TIME_PATTERN);
	}

	public long getLong(int index) {
		return Long.parseLong(getString(index));
	}

	public Long getLongSafe(int index) {
		String stringSafe = getStringSafe(index);
		return stringSafe == null ? null : Long.parseLong(stringSafe);
	}

	public Integer getIntSafe(int index) {
		String stringSafe = getStringSafe(index);
		return stringSafe == null ? null : Integer.parseInt(stringSafe);
	}

	public int getInt(int index) {
		return Integer.parseInt(getString(index));
	}

	public double getDouble(int index) {
		return Double.parseDouble(getString(index));
	}

	/**
	 * Tests one bit of a numeric field; shift binds tighter than &, so a value of 5 gives true for
	 * bit 2 and false for bit 1.
	 */
	public boolean hasBit(int valueIndex, int bitIndex) {
		return (getLong(valueIndex) & 1L << bitIndex) > 0L;
	}

	/**
	 * Returns null for null, for the zero date or for any text the ddMMyy pattern rejects, instead
	 * of throwing.
	 */
	public static LocalDate parseDateSafe(String value) {
		if (value == null || NULL_DATE_VALUE.equals(value)) {
			return null;
		}

		try {
			return LocalDate.parse(value, DATE_PATTERN);
		} catch (Exception e) {
			return null;
		}
	}
}
