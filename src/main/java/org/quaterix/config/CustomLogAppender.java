package org.quaterix.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.FileAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log appenders of the service.
 */
public class CustomLogAppender {

    private CustomLogAppender() {
    }

    /**
     * File appender that rolls the file when the date formatted with the date pattern changes:
     * the file is renamed to file name + previous date, optionally zipped into file name + date +
     * ".zip", and only the newest maxBackupIndex rolled files are kept. Messages of the appender
     * itself go through LogLog, since logging through the logger would re-enter this appender.
     */
    public static class CustomDailyRollingFileAppender extends FileAppender {

        private static final String ZIP_SUFFIX = ".zip";

        private String datePattern = "'.'yyyy-MM-dd";

        private int maxBackupIndex = 1;

        private boolean createZipArchive = false;

        private SimpleDateFormat dateFormat;

        /** Formatted date of the period the current file belongs to. */
        private String currentDate;

        public void setDatePattern(String datePattern) {
            this.datePattern = datePattern;
        }

        public void setMaxBackupIndex(int maxBackupIndex) {
            this.maxBackupIndex = maxBackupIndex;
        }

        public void setCreateZipArchive(boolean createZipArchive) {
            this.createZipArchive = createZipArchive;
        }

        /**
         * An existing file keeps the date it was last written, so a file left from an earlier
         * day is rolled under that day at the first event.
         */
        @Override
        public void activateOptions() {
            dateFormat = new SimpleDateFormat(datePattern);
            dateFormat.setLenient(false);
            if (fileName != null) {
                File file = new File(fileName);
                long time = file.exists() ? file.lastModified() : currentTimeMillis();
                currentDate = dateFormat.format(new Date(time));
            }
            super.activateOptions();
        }

        /** The current time; tests override it. */
        protected long currentTimeMillis() {
            return System.currentTimeMillis();
        }

        @Override
        protected void subAppend(LoggingEvent event) {
            String now = dateFormat.format(new Date(currentTimeMillis()));
            if (currentDate != null && !now.equals(currentDate)) {
                rollOver(now);
            }
            super.subAppend(event);
        }

        private void rollOver(String newDate) {
            File target = new File(fileName + currentDate);
            closeFile();
            if (target.exists() && !target.delete()) {
                LogLog.warn("Unable to delete " + target);
            }
            boolean rolled = new File(fileName).renameTo(target);
            if (!rolled) {
                LogLog.error("Failed to rename " + fileName + " to " + target);
            }
            try {
                setFile(fileName, true, bufferedIO, bufferSize);
            } catch (IOException e) {
                errorHandler.error("setFile(" + fileName + ", true) call failed.");
            }
            currentDate = newDate;
            if (rolled && createZipArchive) {
                zip(target);
            }
            deleteOldBackups();
        }

        private void zip(File rolledFile) {
            File zipFile = new File(rolledFile.getPath() + ZIP_SUFFIX);
            try (InputStream in = new FileInputStream(rolledFile);
                    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
                out.putNextEntry(new ZipEntry(rolledFile.getName()));
                in.transferTo(out);
                out.closeEntry();
            } catch (IOException e) {
                LogLog.error("Failed to zip " + rolledFile, e);
                zipFile.delete();
                return;
            }
            if (!rolledFile.delete()) {
                LogLog.warn("Unable to delete " + rolledFile);
            }
        }

        /** Deletes the oldest rolled files (plain or zipped) beyond maxBackupIndex. */
        private void deleteOldBackups() {
            File logFile = new File(fileName).getAbsoluteFile();
            String baseName = logFile.getName();
            File[] files = logFile.getParentFile().listFiles();
            if (files == null) {
                return;
            }
            Map<File, Date> rolledDates = new HashMap<>();
            for (File file : files) {
                String name = file.getName();
                if (!name.startsWith(baseName) || name.equals(baseName)) {
                    continue;
                }
                String datePart = name.substring(baseName.length());
                if (datePart.endsWith(ZIP_SUFFIX)) {
                    datePart = datePart.substring(0, datePart.length() - ZIP_SUFFIX.length());
                }
                ParsePosition position = new ParsePosition(0);
                Date date = dateFormat.parse(datePart, position);
                if (date != null && position.getIndex() == datePart.length()) {
                    rolledDates.put(file, date);
                }
            }
            List<File> backups = new ArrayList<>(rolledDates.keySet());
            backups.sort(Comparator.comparing(rolledDates::get, Comparator.reverseOrder()));
            for (int i = Math.max(maxBackupIndex, 0); i < backups.size(); i++) {
                if (!backups.get(i).delete()) {
                    LogLog.warn("Unable to delete " + backups.get(i));
                }
            }
        }
    }
}
