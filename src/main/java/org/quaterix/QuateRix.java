/*
 * Builds and runs one proxy instance between a physical COM port and a virtual one. The
 * constructor picks printer 1 or printer 2 settings by instance number and creates the COM
 * connectors, optionally resolving the physical port from the printer serial number. It then
 * builds a ProxyModel and submits the COM and TCP worker threads to the shared pool. When POS IP
 * mode is on for the chosen printer, it also starts a POS virtual COM thread and a traffic server,
 * which stop() closes together with the connectors.
 */
package org.quaterix;

import org.quaterix.com.ComConnector;
import org.quaterix.com.classic.PhysicalComThread;
import org.quaterix.com.classic.PosVirtualComThread;
import org.quaterix.com.classic.VirtualComThread;
import org.quaterix.config.ProxyConfig;
import org.quaterix.config.portFinder.PortFinderModel;
import org.quaterix.tcp.InternalExecutorApi;
import org.quaterix.tcp.TCPService;
import org.quaterix.tcp.TCPThread;
import org.quaterix.tcp.posIpTransport.PosIpTrafficServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuateRix {
    private static final Logger LOG = LoggerFactory.getLogger(QuateRix.class);
    /**
     * Taken from CommonResources in the constructor, so the pool must be set there before any
     * instance is built; otherwise the first submit in init fails.
     */
    private InternalExecutorApi pool;
    private PosIpTrafficServer cashTrafficServer;
    private ProxyModel model;
    private ComConnector physicalConnector;
    private ComConnector virtualConnector;
    private ComConnector posVirtualConnector;
    private ProxyConfig proxyConfig;

    private final String logMark;
    private boolean posIpMode = false; //POS IP режим
    private boolean portFounded = false;
    private int instanceNumber;
    private String printerSerialNumber = "";
    /**
     * Used only in POS IP mode; it stays 50001 unless setComConnectors parses the configured POS
     * TCP port.
     */
    private int posServerPort = 50001;
    private String configuredPort;

    public QuateRix(ProxyConfig proxyConfig, int instanceNumber) throws Exception {
        pool = CommonResources.getInstance().getPool();
        this.proxyConfig = proxyConfig;
        logMark = "P" + instanceNumber;

        this.instanceNumber = instanceNumber;
        // Instance numbers 2 and above use printer 2 settings; any lower number, including 0 or a
        // negative one, uses printer 1. The same split is repeated in setComConnectors and
        // setInstanceParams.
        if (instanceNumber >= 2)
            this.configuredPort = proxyConfig.getPhysicalPortPrinter2();
        else
            this.configuredPort = proxyConfig.getPhysicalPortPrinter1();

        try {
            initPoolExecutor();
            // чтение конфига и создание COM-коннекторов
            setComConnectors();
            init();
        } catch (Exception ex) {
            // The error is logged with the instance mark and rethrown, so a failed instance aborts
            // construction; what it opened is closed first, as the caller gets no object to stop.
            this.LOG.error("{} ", logMark, ex);
            stop();
            throw ex;
        }
    }

    public ProxyModel getModel() {
        return model;
    }

    private void initPoolExecutor() {
    }

    private void init() throws Exception {
        LOG.debug(logMark + " {}", "Service load COM mode");
        model =
                new ProxyModel(physicalConnector, virtualConnector, logMark, printerSerialNumber,
                        proxyConfig);

        setInstanceParams();
        model.setTcpService(new TCPService(model));
        // The POS virtual connector is handed to the model before the POS thread is submitted, and
        // the traffic server gets its port before start.
        if (posIpMode) {
            model.setPosVirtualConnector(posVirtualConnector);
            pool.submit(new PosVirtualComThread(model), "posVirtualCom", model.getLogMark(), true);
            cashTrafficServer = new PosIpTrafficServer(model);
            cashTrafficServer.setServerPort(posServerPort);
            cashTrafficServer.start();
        }
        // The checker, given its config in setInstanceParams, is started before the wait for the
        // connection. The physical and virtual COM threads are submitted only once
        // waitForFRConnected returns.
        model.getHardwareChecker().start();
        model.waitForFRConnected();
        pool.submit(new PhysicalComThread(model), "physicalCom", model.getLogMark(), true);
        pool.submit(new VirtualComThread(model), "virtualCom", model.getLogMark(), true);
        // Если были трудности на СКНО, команды, которые ожидают ответ от
        // хоста, отвечают
        // неуспешно (TC=FAIL)
        model.sendFailTcpCommandToPhysic();

        pool.submit(new TCPThread(model), "tcp", model.getLogMark(), true);
    }

    private void setComConnectors() {
        // Reset so that getPortNameBySerialNumber searches again; that method returns an empty
        // string at once while this flag is true.
        portFounded = false;
        if (instanceNumber < 2) {
            LOG.info(logMark + " setComConnectors {}", instanceNumber);
            // When a serial number is configured, the physical port in the shared ProxyConfig is
            // overwritten by the search result. That result is an empty string if the searching
            // thread was interrupted, and the connector below then uses it.
            if (!proxyConfig.getPrinterSerialNumber1().equals("")) {
                printerSerialNumber = proxyConfig.getPrinterSerialNumber1();
                proxyConfig.setPhysicalPortPrinter1(getPortNameBySerialNumber(printerSerialNumber));
            }
            physicalConnector =
                    new ComConnector(proxyConfig.getPhysicalPortPrinter1(), proxyConfig.getPhysicalSpeedPrinter1(),
                            logMark);
            virtualConnector =
                    new ComConnector(proxyConfig.getVirtualPortPrinter1(), proxyConfig.getVirtualSpeedPrinter1(),
                            logMark);
            posIpMode = proxyConfig.getStartPosIp1();
            if (posIpMode) {
                // A non-numeric port string makes parseInt throw NumberFormatException, which
                // reaches the constructor's catch, so the instance is stopped and the error
                // rethrown.
                posServerPort = Integer.parseInt(proxyConfig.getPosTcpPortFr1());
                posVirtualConnector =
                        new ComConnector(proxyConfig.getVirtualPortPrinter1Out(), proxyConfig
                                .getVirtualSpeedPrinter1(), logMark);

            }
        } else {
            LOG.info(logMark + " setComConnectors {}", instanceNumber);
            if (!proxyConfig.getPrinterSerialNumber2().equals("")) {
                printerSerialNumber = proxyConfig.getPrinterSerialNumber2();
                proxyConfig.setPhysicalPortPrinter2(getPortNameBySerialNumber(printerSerialNumber));
            }

            LOG.info(logMark + " Founded PortNameBySerialNumber  2");

            physicalConnector =
                    new ComConnector(proxyConfig.getPhysicalPortPrinter2(), proxyConfig.getPhysicalSpeedPrinter2(),
                            logMark);
            virtualConnector =
                    new ComConnector(proxyConfig.getVirtualPortPrinter2(), proxyConfig.getVirtualSpeedPrinter2(),
                            logMark);
            posIpMode = proxyConfig.getStartPosIp2();
            if (posIpMode) {
                posServerPort = Integer.parseInt(proxyConfig.getPosTcpPortFr2());
                posVirtualConnector =
                        new ComConnector(proxyConfig.getVirtualPortPrinter2Out(), proxyConfig
                                .getVirtualSpeedPrinter2(), logMark);
            }
        }
    }

    private void setInstanceParams() {
        model.getHardwareChecker().setProxyConfig(proxyConfig);
        model.setInstanceNumber(instanceNumber);
        if (instanceNumber < 2)
            model.getHardwareChecker().setUsbConnection(proxyConfig.isUSBconnectionOfPrinter1());
        else
            model.getHardwareChecker().setUsbConnection(proxyConfig.isUSBconnectionOfPrinter2());

    }

    /**
     * Retries every 3 seconds until a port is found. With fast start the configured port is
     * returned at once unless it is null. An empty string is returned without searching when
     * portFounded is already true on entry, and once the thread is interrupted between searches.
     */
    private String getPortNameBySerialNumber(String serialNumber) {
        LOG.info(logMark + " getPortNameBySerialNumber {} portFounded {}", serialNumber, portFounded);
        String portResult;
        while (!portFounded) {
            LOG.debug(logMark + " {} FIND FOR {} portFounded {}", this, serialNumber, portFounded);
            // In fast start a null configuredPort never changes inside the loop, so the same value
            // is retried every 3 seconds until isFastStart turns false or the thread is
            // interrupted.
            if (proxyConfig.isFastStart()) portResult = this.configuredPort;
            else portResult = PortFinderModel.getInstance().findPort(serialNumber, proxyConfig, logMark);

            if (portResult != null) {
                portFounded = true;
                LOG.debug(logMark + " Init Find port name for serial number {} stop find  portFounded {}",
                        serialNumber, portFounded);
                return portResult;
            } else {
                try {
                    // Пока не нашел
                    LOG.debug(logMark + " Can not find port name for serial number {} ", serialNumber);
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // Restores the interrupt status so code further up can still see it, and stops the
                    // search.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        LOG.info(logMark + " return getPortNameBySerialNumber {} portFounded {}", serialNumber, portFounded);
        return "";
    }

    /**
     * Every field is null-checked because the constructor calls stop() after a partial failure.
     * For example, if parsing the POS port fails, only the physical and virtual connectors exist,
     * and posVirtualConnector and cashTrafficServer are still null.
     */
    public void stop() {
        if (physicalConnector != null)
            physicalConnector.close();
        if (virtualConnector != null)
            virtualConnector.close();
        if (posVirtualConnector != null)
            posVirtualConnector.close();
        if (cashTrafficServer != null)
            cashTrafficServer.stopServer();
    }
}
