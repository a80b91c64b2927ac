/*
 * Holds two-character command codes as strings and groups them into lookup sets. The sets hold the
 * same String values as the constants, so a received code can be tested with contains. A code may
 * belong to more than one set.
 */
package org.quaterix.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PiritCommands {

    public static final String GET_STATUS = "00";
    public static final String GET_INFO = "02";

    public static final String PRINT_Z_REPORT = "21";
    public static final String OPEN_SHIFT = "23";
    public static final String CANCEL_CHECK = "32";
    public static final String CLOSE_CHECK = "31";

    public static final String MAKE_REG = "60";
    public static final String CLOSE_FN = "71";
    public static final String FN_STATE_REPORT = "59";
    public static final String READ_TABLE_SETTINGS = "11";
    public static final String WRITE_TABLE_SETTINGS = "12";
    public static final String OPEN_DOCUMENT = "30";
    public static final String OPEN_CORRECTION_DOCUMENT = "58";
    public static final String PRINTER_STATE = "04";
    public static final String MONEY_DRAWER_STATE = "81";

    public static final String LOAD_DESIGN = "17";
    public static final String LOAD_LOGO = "15";
    public static final String LOAD_IMAGE = "18";
    public static final String PRINT_IMAGE = "55";
    public static final String PRINT_PNG_IMAGE = "67";

    /**
     * Groups the image and design loading and printing codes listed above.
     */
    public static final Set<String> BINARY_COMMANDS = new HashSet<>(
            Arrays.asList(LOAD_DESIGN, LOAD_LOGO, LOAD_IMAGE, PRINT_IMAGE, PRINT_PNG_IMAGE));

    /**
     * MAKE_REG and CLOSE_FN are in both this set and CASH_INFO_CHANGERS.
     */
    public static final Set<String> COUNTERS_CHANGERS = new HashSet<>(
            Arrays.asList(OPEN_SHIFT, CLOSE_CHECK, PRINT_Z_REPORT, MAKE_REG, CLOSE_FN, FN_STATE_REPORT));
    public static final Set<String> CASH_INFO_CHANGERS = new HashSet<>(
            Arrays.asList(MAKE_REG, CLOSE_FN, WRITE_TABLE_SETTINGS));

    /**
     * Holds only the three state and status query codes.
     */
    public static final Set<String> FN_SAFE_COMMANDS = new HashSet<>(
            Arrays.asList(PRINTER_STATE, MONEY_DRAWER_STATE, GET_STATUS));

}
