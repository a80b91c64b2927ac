package org.quaterix.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and deletes values under HKEY_LOCAL_MACHINE through the Windows "reg" command. A missing
 * key or value, or a failing command, gives null, an empty list or false.
 */
public class WinRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(WinRegistry.class);

    private static final String HKLM = "HKLM\\";

    /** A value line of "reg query": 4 spaces, name, 4 spaces, type, and 4 spaces plus data. */
    private static final Pattern VALUE_LINE = Pattern.compile("^ {4}(.*?) {4}(REG_[A-Z_]+)(?: {4}(.*))?$");

    /**
     * Returns the data of the value, or null when the key or value is missing.
     */
    public static String readString(String key, String valueName) {
        String output = reg("query", HKLM + trimKey(key), "/v", valueName);
        if (output == null) {
            return null;
        }
        for (String line : output.split("\r?\n")) {
            Matcher matcher = VALUE_LINE.matcher(line);
            if (matcher.matches() && matcher.group(1).equalsIgnoreCase(valueName)) {
                return matcher.group(3) == null ? "" : matcher.group(3);
            }
        }
        return null;
    }

    /**
     * Returns the names of the key's direct subkeys, or an empty list.
     */
    public static List<String> readStringSubKeys(String key) {
        List<String> subKeys = new ArrayList<>();
        String output = reg("query", HKLM + trimKey(key));
        if (output == null) {
            return subKeys;
        }
        // The first unindented key line is the queried key itself; the following ones are its
        // subkeys as full paths.
        boolean keyLineSeen = false;
        for (String line : output.split("\r?\n")) {
            if (!line.startsWith("HKEY_")) {
                continue;
            }
            if (keyLineSeen) {
                subKeys.add(line.substring(line.lastIndexOf('\\') + 1).trim());
            }
            keyLineSeen = true;
        }
        return subKeys;
    }

    /**
     * Tells whether the value exists and its data equals the given bytes read as a string.
     */
    public static boolean hasValue(String key, String valueName, byte[] bytes) {
        String value = readString(key, valueName);
        return value != null && value.equals(new String(bytes));
    }

    public static void deleteValue(String key, String valueName) {
        if (reg("delete", HKLM + trimKey(key), "/v", valueName, "/f") == null) {
            LOG.warn("Registry value {}\\{} not deleted", key, valueName);
        }
    }

    /** "reg" does not take a key ending with a backslash. */
    private static String trimKey(String key) {
        String trimmed = key;
        while (trimmed.endsWith("\\")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Runs "reg" with the arguments and returns its output, or null when it fails.
     */
    private static String reg(String... args) {
        List<String> command = new ArrayList<>();
        command.add("reg");
        command.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(output);
            }
            if (process.waitFor() != 0) {
                LOG.trace("{} failed: {}", command, output.toString().trim());
                return null;
            }
            return output.toString();
        } catch (IOException e) {
            LOG.trace("{} failed: {}", command, e.getMessage());
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
