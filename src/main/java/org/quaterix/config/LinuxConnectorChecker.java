package org.quaterix.config;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the printer's tty on Linux by its USB vendor and product id, through /sys.
 */
public class LinuxConnectorChecker {

    private static final Logger LOG = LoggerFactory.getLogger(LinuxConnectorChecker.class);

    private static final String VENDOR_ID = "0483";

    private static final String PRODUCT_ID = "5740";

    /**
     * Returns "/dev/" plus the name of the first tty (by name) whose USB device has VID 0483 and
     * PID 5740, or "" when there is none.
     */
    public static String chekPiritLinuxConnection() {
        return chekPiritLinuxConnection(Paths.get("/sys"));
    }

    static String chekPiritLinuxConnection(Path sysRoot) {
        List<Path> ttys = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(sysRoot.resolve("class").resolve("tty"))) {
            stream.forEach(ttys::add);
            Collections.sort(ttys);
            Path root = sysRoot.toRealPath();
            for (Path tty : ttys) {
                Path device = tty.resolve("device");
                if (!Files.exists(device)) {
                    continue;
                }
                // The tty's device is a USB interface; idVendor and idProduct sit in an ancestor.
                for (Path dir = device.toRealPath(); dir != null && dir.startsWith(root); dir = dir.getParent()) {
                    Path vendor = dir.resolve("idVendor");
                    Path product = dir.resolve("idProduct");
                    if (Files.isRegularFile(vendor) && Files.isRegularFile(product)) {
                        if (VENDOR_ID.equalsIgnoreCase(Files.readString(vendor).trim())
                                && PRODUCT_ID.equalsIgnoreCase(Files.readString(product).trim())) {
                            return "/dev/" + tty.getFileName();
                        }
                        break;
                    }
                }
            }
        } catch (IOException e) {
            LOG.error("USB tty lookup failed", e);
        }
        return "";
    }
}
