/*
 * Tests the daily rolling of CustomDailyRollingFileAppender with a clock the test sets, so days
 * change without waiting. start() attaches a configured appender to a logger writing into a temp
 * folder, with a per-day date pattern, a backup limit and optional zipping. logOn() moves the
 * clock and then logs, and it is on that log call that the appender sees the new day and rolls.
 * The tests then check which rolled files exist and what they hold. tearDown detaches the appender
 * from the logger before closing it.
 */
package org.quaterix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quaterix.config.CustomLogAppender.CustomDailyRollingFileAppender;

class CustomLogAppenderTest {

    @TempDir
    Path dir;

    private final Logger logger = Logger.getLogger(CustomLogAppenderTest.class.getName());

    private ClockedAppender appender;

    /** Appender whose current time is set by the test. */
    private static class ClockedAppender extends CustomDailyRollingFileAppender {
        /**
         * Epoch milliseconds returned by the overridden currentTimeMillis(); the test changes it
         * between log calls.
         */
        long now;

        @Override
        protected long currentTimeMillis() {
            return now;
        }
    }

    private static long day(int dayOfMonth) {
        // Noon in the system zone keeps each instant well inside its local day, so a zone offset
        // or a daylight-saving shift cannot push it into a neighbouring day.
        return LocalDate.of(2024, 1, dayOfMonth).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private Path start(int maxBackupIndex, boolean zip) {
        appender = new ClockedAppender();
        // The clock already reads day 1 before activateOptions(), so any time the appender reads
        // while activating is on the same day as the first messages.
        appender.now = day(1);
        Path file = dir.resolve("test.log");
        appender.setFile(file.toString());
        appender.setLayout(new PatternLayout("%m%n"));
        // The quoted dot is literal text, so a rolled file is named test.log, a dot, and the date
        // of the day it holds; the file rolled when moving to day 2 carries day 1's date.
        appender.setDatePattern("'.'yyyy-MM-dd");
        appender.setMaxBackupIndex(maxBackupIndex);
        appender.setCreateZipArchive(zip);
        appender.setEncoding("UTF-8");
        appender.activateOptions();
        // Without this, messages would also go to the root logger's appenders.
        logger.setAdditivity(false);
        logger.addAppender(appender);
        return file;
    }

    private void logOn(int dayOfMonth, String message) {
        appender.now = day(dayOfMonth);
        logger.error(message);
    }

    @AfterEach
    void tearDown() {
        logger.removeAllAppenders();
        appender.close();
    }

    @Test
    void rollsOnDayChangeAndKeepsBackupCount() throws IOException {
        // Limit 2, traced: day 2 rolls day 1 into a backup; day 3 adds the day-2 backup; day 4
        // adds the day-3 backup, making three, so the oldest one, day 1, is deleted, and day 2 and
        // day 3 remain.
        Path file = start(2, false);
        logOn(1, "first day");
        logOn(1, "still first day");
        assertFalse(Files.exists(dir.resolve("test.log.2024-01-01")), "no roll within the day");

        logOn(2, "second day");
        assertEquals("first day\nstill first day\n", Files.readString(dir.resolve("test.log.2024-01-01")));
        assertEquals("second day\n", Files.readString(file));

        logOn(3, "third day");
        logOn(4, "fourth day");
        assertFalse(Files.exists(dir.resolve("test.log.2024-01-01")), "oldest backup beyond the count is deleted");
        assertEquals("second day\n", Files.readString(dir.resolve("test.log.2024-01-02")));
        assertEquals("third day\n", Files.readString(dir.resolve("test.log.2024-01-03")));
        assertEquals("fourth day\n", Files.readString(file));
    }

    @Test
    void zipsRolledFileAndKeepsBackupCount() throws IOException {
        // Limit 1 with zipping: day 2 turns the day-1 file into a zip holding one entry with the
        // rolled file's name, and deletes the plain file. Day 3 then adds the day-2 zip and
        // deletes the day-1 zip, so one backup remains.
        Path file = start(1, true);
        logOn(1, "zipped text");
        logOn(2, "second day");

        Path zip = dir.resolve("test.log.2024-01-01.zip");
        assertTrue(Files.exists(zip));
        assertFalse(Files.exists(dir.resolve("test.log.2024-01-01")), "unzipped rolled file is deleted");
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("test.log.2024-01-01", entry.getName());
            // readAllBytes() reads only the current entry, up to its end.
            assertEquals("zipped text\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("second day\n", Files.readString(file));

        logOn(3, "third day");
        assertFalse(Files.exists(zip), "oldest zip beyond the count is deleted");
        assertTrue(Files.exists(dir.resolve("test.log.2024-01-02.zip")));
    }
}
