/*
 * Checks that chekPiritLinuxConnection, given a root laid out like /sys in a temp folder, returns
 * the /dev path of the tty whose USB device carries one pair of ids. When no tty carries it, the
 * method returns an empty string. usbTty() builds the device folder with its id files and links
 * the tty's class entry to an interface inside it.
 */
package org.quaterix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinuxConnectorCheckerTest {

    @TempDir
    Path sys;

    /** A tty whose USB device (two levels above its interface) has the given ids, as /sys lays it out. */
    private void usbTty(String tty, String vendor, String product) throws Exception {
        Path usbDevice = Files.createDirectories(sys.resolve("devices/usb1/" + tty + "-dev"));
        // The ids end with a newline, as sysfs files do, so the reader has to strip it before
        // comparing.
        Files.writeString(usbDevice.resolve("idVendor"), vendor + "\n");
        Files.writeString(usbDevice.resolve("idProduct"), product + "\n");
        Path usbInterface = Files.createDirectories(usbDevice.resolve(tty + "-dev:1.0"));
        Path classEntry = Files.createDirectories(sys.resolve("class/tty/" + tty));
        // The class entry's device link points at the interface, and the id files sit in the
        // folder that contains that interface.
        Files.createSymbolicLink(classEntry.resolve("device"), usbInterface);
    }

    @Test
    void findsTheTtyOfThePrinterUsbIdsOnly() throws Exception {
        // ttyS0 has no device link and ttyACM0 has other ids, so neither one matches and the
        // result stays empty until ttyACM1 is added.
        Files.createDirectories(sys.resolve("class/tty/ttyS0"));
        usbTty("ttyACM0", "1a86", "7523");
        assertEquals("", LinuxConnectorChecker.chekPiritLinuxConnection(sys));

        usbTty("ttyACM1", "0483", "5740");
        assertEquals("/dev/ttyACM1", LinuxConnectorChecker.chekPiritLinuxConnection(sys));
    }
}
