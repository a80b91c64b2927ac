/*
 * Tests how ProxyConfig obtains its settings from a home folder. It can read an ini file or import
 * a legacy XML properties file from the working directory. With no file at all it writes a default
 * ini, and given null text it falls back to the defaults. Each test gets a fresh temp folder as
 * home, and isLoadXmlDefault and isLoadXmlFailed report which path was taken.
 */
package org.quaterix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.log4j.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyConfigTest {

    @TempDir
    Path home;

    @Test
    void iniIsRead() throws Exception {
        // Plain key=value lines; the value local of start_agent must make both isStartAgent() and
        // isLocalAgent() true.
        Files.writeString(home.resolve("QuateRix.ini"),
                "physical_port=/dev/ttyACM7\nlog_level=DEBUG\nstart_agent=local\ncool_down_mode_counter=2\n");
        ProxyConfig config = new ProxyConfig(home.toString(), "QuateRix.ini");

        assertFalse(config.isLoadXmlFailed());
        assertEquals("/dev/ttyACM7", config.getPhysicalPortPrinter1());
        assertEquals(Level.DEBUG, config.getLogLevel());
        assertTrue(config.isStartAgent() && config.isLocalAgent());
        assertEquals(2, config.getCoolDownModeCounter());
    }

    @Test
    void legacyXmlFromWorkingDirectoryIsImported() throws Exception {
        Properties legacy = new Properties();
        legacy.setProperty("virtual_port", "/dev/ttyS42");
        legacy.setProperty("agent_data_port", "9100");
        try (OutputStream out = new FileOutputStream(home.resolve("QuateRix.xml").toFile())) {
            legacy.storeToXML(out, null);
        }
        // The legacy file is found through user.dir, so the test points it at the temp home and
        // restores it in finally; otherwise later tests in the same JVM would see the changed
        // directory.
        String workingDirectory = System.getProperty("user.dir");
        System.setProperty("user.dir", home.toString());
        try {
            ProxyConfig config = new ProxyConfig(home.toString(), "QuateRix.ini");

            assertFalse(config.isLoadXmlFailed());
            // False here means the values came from the imported file and not from built-in
            // defaults.
            assertFalse(config.isLoadXmlDefault());
            assertEquals("/dev/ttyS42", config.getVirtualPortPrinter1());
            assertEquals(9100, config.getAgentDataPort());
        } finally {
            System.setProperty("user.dir", workingDirectory);
        }
    }

    @Test
    void defaultsAreWrittenWhenThereIsNoConfig() {
        // With no file present, the defaults are flagged and also written as an ini. A second
        // instance then reads that written file, so it is not flagged as default, yet it gets the
        // same default values.
        ProxyConfig config = new ProxyConfig(home.toString(), "QuateRix.ini");

        assertTrue(config.isLoadXmlDefault());
        assertTrue(Files.exists(home.resolve("QuateRix.ini")));
        ProxyConfig reread = new ProxyConfig(home.toString(), "QuateRix.ini");
        assertFalse(reread.isLoadXmlDefault());
        assertEquals("/dev/ttyUSB0", reread.getPhysicalPortPrinter1());
        assertEquals(Level.ERROR, reread.getLogLevel());
        assertEquals(4, reread.getMaxDayIndex());
    }

    @Test
    void configWithoutTextInMemoryGivesTheDefaults() {
        // The cast makes the call resolve to the constructor that takes one String.
        assertEquals("/dev/ttyUSB0", new ProxyConfig((String) null).getPhysicalPortPrinter1());
    }
}
