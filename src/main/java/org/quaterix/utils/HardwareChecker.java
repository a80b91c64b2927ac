/*
 * Watches whether a USB-attached fiscal printer is still reachable through its port and keeps a
 * connected flag up to date. start() schedules checkConnectionTask on the shared pool every
 * CHECK_CONNECTION_PAUSE milliseconds. Each run goes through checkConnection to
 * doubleCheckConnection, which tests presence: on Linux the device file must exist, and elsewhere
 * the Windows registry index must be unchanged. When the port is lost, PortFinderModel searches
 * for it again by the printer serial number. Status changes go out through volatile flags and
 * model.signalPhysical(). proxyConfig is read during checks, so set it before start(); with
 * usbConnection false nothing is polled and the getters report true.
 */
package org.quaterix.utils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import jssc.SerialPortList;

import org.quaterix.CommonResources;
import org.quaterix.ProxyModel;
import org.quaterix.SystemInfo;
import org.quaterix.config.LinuxConnectorChecker;
import org.quaterix.config.ProxyConfig;
import org.quaterix.config.portFinder.PortFinderModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HardwareChecker {

    private static final Logger LOG = LoggerFactory.getLogger(HardwareChecker.class);
    private static final int CHECK_CONNECTION_PAUSE = 1000;

    /**
     * Static, so every instance shares it; it is handed to each WinRegistryData lookup.
     */
    private static Map<String, DeviceRegistryInfo> registryDevices = new HashMap<String, DeviceRegistryInfo>();

    /**
     * Both timeouts are in nanoseconds, as passed to model.isKktAnswerExpired: 10 s since the last
     * answer and 30 s since the last command.
     */
    private final long lastAnswerTimeout = TimeUnit.SECONDS.toNanos(10);
    private final long lastCommandTimeout = TimeUnit.SECONDS.toNanos(30);
    /**
     * Set when the port disappears and cleared once the printer is found again, under the same
     * name or a new one; while set, the present-port branch searches again before reporting true.
     */
    private boolean portWasLost = false;
    private boolean usbConnection = true;

    private final SystemInfo info;
    private String portName;
    /**
     * Last non-null registry value seen; isStillExistInUSBRegistry treats any change from it as
     * the device having gone.
     */
    private String lastRegistryIndex;
    private ProxyConfig proxyConfig;

    private volatile boolean fiscalPrinterConnected = false;
    /**
     * Only ever set to true in this class, when the printer turns up under a different port name.
     */
    private volatile boolean needChangeMode = false;
    private String logMark = "";
    /**
     * Lets the "not found" error be logged once per loss instead of on every poll.
     */
    private boolean portLostLogMark = true;
    private volatile boolean started = false;

    private final ProxyModel model;

    public HardwareChecker(String portName, ProxyModel model) {
        this.portName = portName;
        this.model = model;
        logMark = model.getLogMark();
        info = new SystemInfo();
    }

    /**
     * Reports connected whenever USB checking is off, whatever the last poll found.
     */
    public boolean isFiscalPrinterConnected() {
        return !usbConnection || fiscalPrinterConnected;
    }

    public boolean isStarted() {
        return !usbConnection || started;
    }

    public boolean isNeedChangeMode() {
        return needChangeMode;
    }

    public void setProxyConfig(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    public void setUsbConnection(boolean usbConnection) {
        this.usbConnection = usbConnection;
    }

    /**
     * Returns true only when the port is present and was not lost, or when it was lost and is now
     * confirmed or relocated. If the port is absent it always returns false, even after finding a
     * new name; the next poll then checks the updated portName and reports true.
     */
    private boolean doubleCheckConnection(String portName) {
        boolean printerExistInRegistry = false;

        if (info.isLinux()) {
            printerExistInRegistry = (new File(portName)).exists();
        } else {
            printerExistInRegistry = isStillExistInUSBRegistry(portName);
        }

        if (printerExistInRegistry) {
            if (portWasLost) {

                // With no serial number there is nothing to search by, so a port that is present
                // again counts as recovered.
                if (model.getPrinterSerialNumber().equals("")) {
                    portWasLost = false;
                    portLostLogMark = true;
                    return true;
                }
                // Confirms that the device now at the same name still matches the serial number.
                String tmpPortName = PortFinderModel.getInstance().checkPort(model.getPrinterSerialNumber(),
                        proxyConfig, portName, logMark);
                if (tmpPortName != null) {
                    LOG.info("Port {} found without change name", this.portName);
                    portWasLost = false;
                    portLostLogMark = true;
                    return true;
                }

                // Otherwise searches all ports; a hit under the same name is not accepted and
                // falls through to failure.
                tmpPortName = PortFinderModel.getInstance().findPort(model.getPrinterSerialNumber(), proxyConfig,
                        logMark);
                if ((tmpPortName != null) && (!tmpPortName.equals(portName))) {
                    this.portName = tmpPortName;
                    LOG.info("Port {} found for name {}", this.portName, model.getPrinterSerialNumber());
                    LOG.debug("needChangeMode = true");
                    needChangeMode = true;
                    portWasLost = false;
                    portLostLogMark = true;
                    return true;
                }
                // Dumps the registry state once per loss, and on Windows only.
                if (portLostLogMark && !info.isLinux()) {
                    String s = WinRegistryData.cleanRegistry(portName);
                    LOG.error("Port {} not found by in registry 1: {}", this.portName, s);
                }
                portLostLogMark = false;
                portWasLost = true;
                return false;
            } else {
                portLostLogMark = true;
                return true;
            }

        } else {
            // Waits half a second before logging and searching; on interruption the interrupt flag
            // is restored and the check carries on.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            if (!portWasLost && portLostLogMark) {
                if (!info.isLinux()) {
                    String s = WinRegistryData.cleanRegistry(portName);
                    LOG.error("Port {} not found in registry 2: {}", this.portName, s);
                }
                portLostLogMark = false;
            }
            portWasLost = true;
            // A loss cannot be searched without a serial number, so portWasLost is cleared. When
            // the device comes back, the present branch then returns true at once.
            if (model.getPrinterSerialNumber().equals("")) {
                portWasLost = false;
                return false;
            }
            String tmpPortName = PortFinderModel.getInstance().findPort(model.getPrinterSerialNumber(), proxyConfig,
                    logMark);
            if (tmpPortName != null) {
                // порт не пропал, но теперь доступен по другому имени, а значит
                // надо переподключиться
                if (!tmpPortName.equals(this.portName)) {
                    needChangeMode = true;
                }
                this.portName = tmpPortName;
                // The success message is suppressed in fast-start mode.
                if (!proxyConfig.isFastStart()) {
                    LOG.info("Port {} found for name {} with change id", this.portName, model.getPrinterSerialNumber());
                }
                portWasLost = false;
            }
        }
        return false;
    }

    /**
     * Synchronized because it updates lastRegistryIndex. It returns the registry value for the
     * port, or null when there is none.
     */
    private synchronized String checkWinRegistryPrinterConnection(String portName) {
        String winRegistryFiscalPrinterNumber = WinRegistryData.getWinRegistryFiscalPrinterNumber(portName,
                registryDevices);
        if (winRegistryFiscalPrinterNumber != null && !winRegistryFiscalPrinterNumber.equals(lastRegistryIndex)) {
            lastRegistryIndex = winRegistryFiscalPrinterNumber;
            LOG.debug("lastRegistryIndex = {}", lastRegistryIndex);
        }
        return winRegistryFiscalPrinterNumber;
    }

    private boolean checkConnection() {
        if (!usbConnection) {
            return true;
        }
        // Проверим на Linux'е виден ли принтер по usb
        if (info.isLinux() && proxyConfig.getFindPidVid()) {
            String tmpPortName = LinuxConnectorChecker.chekPiritLinuxConnection();
            // Only a non-empty name that differs from the configured virtual port is adopted as
            // the physical port and written back to the config.
            if (!tmpPortName.isEmpty() && !tmpPortName.equals(proxyConfig.getVirtualPortPrinter1())) {
                // Physical USB port found
                proxyConfig.setPhysicalPortPrinter1(tmpPortName);
                portName = tmpPortName;
                LOG.error("Set PhysicalPort - {} in QuateRix.ini ", tmpPortName);
            }
        }
        boolean connected = doubleCheckConnection(portName);
        // On Windows a present port still counts as disconnected once the printer stops answering.
        // The timer is reset, so the next poll can report connected again, and each flip triggers
        // signalPhysical.
        if (connected && !info.isLinux() && model.isKktAnswerExpired(lastAnswerTimeout, lastCommandTimeout)) {
            model.resetKktAnswerTimeout();
            LOG.warn("Physical port answer timeout expired. Will try to reconnect");
            return false;
        }
        return connected;
    }

    /**
     * Plain COM ports are not polled; turning usbConnection off makes both getters report true
     * from then on.
     */
    public void start() {
        if (!usbConnection) {
            return;
        }
        if (isPlainComPort(portName)) {
            LOG.debug("It seems {} is not virtual port (USB check connection will be disabled)", portName);
            usbConnection = false;
            return;
        }
        CommonResources.getInstance().getPool().scheduleWithFixedDelay(this::checkConnectionTask, CHECK_CONNECTION_PAUSE,
                TimeUnit.MILLISECONDS, "HardwareChecker", model.getLogMark());
    }

    /**
     * True only on Windows, for a port that SerialPortList lists but the USB registry does not
     * know. The registry lookups also seed lastRegistryIndex, which later presence checks compare
     * against.
     */
    private boolean isPlainComPort(String portName) {
        if (info.isLinux()) {
            return false;
        }
        if (isExistInUSBRegistry(portName)) {
            return false;
        }
        Set<String> portNames = new HashSet<String>(Arrays.asList(SerialPortList.getPortNames()));
        if (!portNames.contains(this.portName)) {
            // no physical port at all
            return false;
        }
        return !isExistInUSBRegistry(portName);
    }

    private boolean isExistInUSBRegistry(String portName) {
        return checkWinRegistryPrinterConnection(portName) != null;
    }

    private boolean isStillExistInUSBRegistry(String portName) {
        // The previous index is read first because the lookup below overwrites it. A null previous
        // index, or any re-enumeration that gives a new value, makes this false.
        String lastIndex = lastRegistryIndex;
        String registryIndex = checkWinRegistryPrinterConnection(portName);
        return registryIndex != null && registryIndex.equals(lastIndex);
    }

    /**
     * started becomes true after the first completed check, and signalPhysical fires only when the
     * status flips. Exceptions are caught because a periodic task that throws would get no further
     * runs from the executor.
     */
    private void checkConnectionTask() {
        try {
            boolean newStatus = checkConnection();
            started = true;
            if (newStatus != fiscalPrinterConnected) {
                fiscalPrinterConnected = newStatus;
                LOG.debug("Connection {}: {}", portName, (newStatus ? "connected" : "disconnected"));
                model.signalPhysical();
            }
        } catch (Exception e) {
            LOG.error("CheckConnectionThread error", e);
        }
    }

}
