package org.quaterix.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the legacy XML configuration, QuateRix.xml in the working directory, written in the
 * java.util.Properties XML format.
 */
public class XmlParser {

    private static final Logger LOG = LoggerFactory.getLogger(XmlParser.class);

    private static final String XML_FILE_NAME = "QuateRix.xml";

    /**
     * Returns the legacy configuration as properties text, or "" when there is none or it cannot
     * be read.
     */
    public String parse() {
        File file = new File(System.getProperty("user.dir"), XML_FILE_NAME);
        if (!file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            Properties properties = new Properties();
            properties.loadFromXML(in);
            StringWriter writer = new StringWriter();
            properties.store(writer, null);
            return writer.toString();
        } catch (Exception e) {
            LOG.error("Load xml config {} failed", file, e);
            return "";
        }
    }
}
