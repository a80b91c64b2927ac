/*
 * Boots the service. The constructor resolves the home and logs directories, loads the ini
 * settings, sets up logging and builds one shared scheduled pool sized from the config. It then
 * creates one or two QuateRix instances, registers their models in CommonResources, clears
 * leftovers of an older agent and, if configured, starts the agent service. Static fields keep the
 * instances so the static stop entry point can shut down the traffic server, the pool and the
 * instances, in that order, before exiting the JVM. The static configureLogger overloads depend on
 * logsPath, so they must run after the constructor has set it.
 */
package org.quaterix;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.quaterix.config.ContextStore;
import org.quaterix.config.CustomLogAppender.CustomDailyRollingFileAppender;
import org.quaterix.config.LinuxConnectorChecker;
import org.quaterix.config.ProxyConfig;
import org.quaterix.monitor.MonitorThread;
import org.quaterix.tcp.BackgroundHostResolver;
import org.quaterix.tcp.agentIpTransport.AgentIpTrafficServer;
import org.quaterix.utils.ComUtils;
import org.quaterix.utils.InternalExecutor;
import org.quaterix.utils.WinRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main
{
	private static final Logger LOG = LoggerFactory.getLogger( Main.class );

	private static final String LOG_DIR = "logs";
	private static final String LOG_FILE_NAME = "quateRix.log";
	/**
	 * Set once by the constructor and read by the static configureLogger; until then it is null
	 * and resolve would throw.
	 */
	private static String logsPath;

	private static String homePath;

	private static final String CONFIG_FILE_NAME = "QuateRix.ini";

	private static QuateRix quateRix = null;
	/**
	 * Stays null unless the config asks for two printers; stop and startAgent both check for this.
	 */
	private static QuateRix quateRixTwo = null;
	private static AgentIpTrafficServer agentIpTrafficServer = null;

	private static AgentServiceController agentServiceController;


	public Main(String homePath)
	{
		// A null argument, from main without arguments or from start, falls back to the JVM
		// working directory.
		if (homePath == null)
		{
			homePath = System.getProperty("user.dir");
		}

		Main.homePath = homePath;

		// Example with "/" as separator: "/opt/app" and "/opt/app/" both become "/opt/app/logs".
		logsPath = resolve(homePath, LOG_DIR);

		try {
			new File(logsPath).mkdirs();
		} catch ( Exception e ) {
			System.err.println("Create "+logsPath+" dir failed");
			e.printStackTrace();
		}

		ProxyConfig proxyConfig =  new ProxyConfig(homePath, CONFIG_FILE_NAME);
		// The config is published to the context store before logging is configured, so the store
		// already holds it when the first log line is written.
		ContextStore.getInstance().put( ProxyConfig.class.getSimpleName(), proxyConfig  );
		configureLogger(proxyConfig);
		LOG.error("QuateRix version : {}", Version.getVersion() );
		SystemInfo info = new SystemInfo();
		LOG.debug("OS {}", info.getOsName() );
		LOG.debug("OS ver {}", info.getOsVersion());
		boolean twoFrMode = ComUtils.checkConfigForTwoPrinters(proxyConfig);

		try {

			// Port autodetection runs only in single-printer mode; an empty string from the
			// checker means nothing was found, and the configured port stays unchanged.
			if(info.isLinux() && proxyConfig.getFindPidVid() && !twoFrMode)
			{
				String  phisicalPort = LinuxConnectorChecker.chekPiritLinuxConnection();
				if(!phisicalPort.equals(""))
				{
					proxyConfig.setPhysicalPortPrinter1(phisicalPort);
					LOG.error("Set PhysicalPort - {} in QuateRix.ini ", phisicalPort);

				}

			}

			if (proxyConfig.isLoadXmlFailed()) {
				LOG.debug("Load xml config failed");
			}

			if (proxyConfig.isLoadXmlDefault()) {
				LOG.debug("Load default config");
			}

			LOG.debug( "{}", proxyConfig);
			ProxyModel proxyModelTwo = null;
			CommonResources.getInstance().setProxyConfig( proxyConfig );
			// The pool has to exist before the host resolver and the QuateRix instances are
			// created, because they are given or look up this pool.
			int threadCount = calculateThreadPoolSize(twoFrMode, proxyConfig);
			LOG.trace("Initial thread pool count: {}", threadCount);
			InternalExecutor pool = new InternalExecutor(threadCount);
			CommonResources.getInstance().setPool(pool);
			QuateRixApiHolder.setPool(pool);
			CommonResources.getInstance().setHostResolver( new BackgroundHostResolver(pool, proxyConfig) );


			// In two-printer mode instance 2 is built and registered first; both models are stored
			// under their own instance numbers, and canBeUsed and startAgent later iterate over
			// them.
			if (twoFrMode)
			{
				LOG.debug( "Start service for two printers " );
				quateRixTwo = new QuateRix( proxyConfig, 2 );
				proxyModelTwo = quateRixTwo.getModel();
				CommonResources.getInstance().putProxyModel( proxyModelTwo.getInstanceNumber(), proxyModelTwo );

			}

			quateRix = new QuateRix( proxyConfig, 1 );
			CommonResources.getInstance().putProxyModel( quateRix.getModel().getInstanceNumber(), quateRix.getModel() );

			MonitorThread monitorThread = new MonitorThread( pool );
			pool.submit( monitorThread,"MonitorThread", true );

			// Cleanup and agent start come last because startAgent needs the registered models;
			// any exception above is only logged, and the process keeps running with whatever was
			// created.
			tryToDeleteOldParts();
			startAgent(proxyConfig);

		} catch ( Exception e ) {
			LOG.error( "Could not create instance of QuateRix" , e );
		}
	}

	/**
	 * Example: one printer with POS IP 1 and the agent both enabled gives 3+1+1 = 5, plus 1 for
	 * the POS IP and 1 for the agent, so 7. Two printers with both POS IPs and the agent enabled
	 * give 5+1+3+1+1 = 11. The second POS IP is counted only in two-printer mode.
	 */
	private int calculateThreadPoolSize(boolean twoFrMode, ProxyConfig proxyConfig) {
		// 3 threads per device, 1 common and 1 extra;
		// one more for each enabled POS IP and one more for the agent

		int perDeviceThreadCount = 3, commonThreadCount = 1, extraThreadCount = 1;

		int totalThreadCount = perDeviceThreadCount + commonThreadCount + extraThreadCount;

		if (proxyConfig.getStartPosIp1())
		{
			totalThreadCount++;
		}

		if (twoFrMode) {
			totalThreadCount += perDeviceThreadCount;
			if (proxyConfig.getStartPosIp2()) {
				totalThreadCount++;
			}
		}

		if (proxyConfig.isStartAgent()) {
			totalThreadCount++;
		}

		return totalThreadCount;
	}

	/**
	 * Outside Windows only a stop marker in the current working directory is removed. On Windows,
	 * files of an older agent in the home directory trigger the stop marker; without them any
	 * leftover marker is deleted.
	 */
	private void tryToDeleteOldParts() {
		if (!SystemUtils.IS_OS_WINDOWS) {
			try {
				new File("gui_stop.tsk").delete();
			} catch (Exception e) {
				//ignore
			}
			return;
		}

		File cpa = new File(resolve(homePath, "QuateRixAgent.jar"));
		File sa = new File(resolve(homePath, "StartAgent.cmd"));

		if (cpa.exists() || sa.exists()) {
			stopQuateRixAgent();
		} else {
			try {
				new File(resolve(homePath, "gui_stop.tsk")).delete();
			} catch (Exception e) {
				//ignore
			}
		}

		try
		{
			// The jar is deleted after stopQuateRixAgent has created the marker and paused.
			if (cpa.exists())
			{
				cpa.delete();
			}
		} catch(Exception e) {
			LOG.trace("Error on delete QuateRixAgent.jar: {}", e.getMessage());
		}

		try {
			String key = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run";
			String value = "StartAgent";
			String startAgent = WinRegistry.readString(key, value);

			// If the Run registry entry is absent or does not refer to StartAgent.cmd, the script
			// is simply deleted.
			if (startAgent == null || !startAgent.contains("StartAgent.cmd")) {
				try
				{
					if ( sa.exists() ) {
						sa.delete();
					}
				} catch(Exception e) {
					LOG.trace("Error on delete StartAgent.cmd: {}", e.getMessage());
				}
			} else {
				// Otherwise the script is overwritten with a single reg delete command for the
				// same Run key and value, so the next time the Run entry executes the script it
				// removes its own registry entry.
				BufferedWriter output = null;
				try {
					output = new BufferedWriter(new FileWriter(sa));
					output.write(String.format("Reg delete \"HKLM\\%s\" /v \"StartAgent\" /f", key));
					output.flush();
				} finally {
					if (output != null) {
						output.close();
					}
				}
			}
		} catch (Exception e) {
			LOG.trace("Error on remove QuateRixAgent form registry: {}", e.getMessage());
		}
	}

	/**
	 * Creates the stop marker only if it is absent and then pauses one second; an existing marker
	 * means no pause. Failures are only logged.
	 */
	private void stopQuateRixAgent() {
		try
		{
			File stopGui = new File( resolve(homePath, "gui_stop.tsk") );
			if ( !stopGui.exists() )
			{
				stopGui.createNewFile();
				Thread.sleep( 1000 );
			}
		} catch( Exception e) {
			LOG.warn("Unable to handle stop gui file: {}", e.getMessage());
		}
	}

	//Configure logger based on log level
	public static void configureLogger( Level logLevel, int maxLogDays, boolean createZip )
	{
		// Resetting first removes every existing appender, so repeated calls do not stack
		// duplicate console or file appenders.
		LogManager.resetConfiguration();
		String LOGGER_PATTERN = "%d{dd.MM HH:mm:ss.SSS} %-5p [%-25c{1}][%X{MARK}] %m | %t%n";
		
		ConsoleAppender console = new ConsoleAppender();
		console.setLayout( new PatternLayout( LOGGER_PATTERN ) );
		console.setThreshold( logLevel );
		console.activateOptions();


		CustomDailyRollingFileAppender fa = new CustomDailyRollingFileAppender();
		fa.setName("FileLogger");
		// The file rolls daily with a date suffix; maxLogDays is passed as the backup count, and
		// both appenders share one pattern and threshold.
		fa.setFile( resolve( logsPath, LOG_FILE_NAME ) );
		fa.setLayout( new PatternLayout( LOGGER_PATTERN ) );
		fa.setDatePattern( "'.'yyyy-MM-dd" );
		fa.setMaxBackupIndex( maxLogDays );
		fa.setCreateZipArchive( createZip );
		fa.setThreshold( logLevel );
		fa.setAppend( true );
		fa.setEncoding( "UTF-8" );
		fa.activateOptions();

		// Only the org.quaterix logger and its children get these appenders and this level.
		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger( "org.quaterix" );
		logger.setLevel( logLevel );
		logger.addAppender( console );
		logger.addAppender( fa );

	}

	public static void configureLogger(ProxyConfig config)
	{
		configureLogger(config.getLogLevel(), config.getMaxDayIndex(), config.getCreateZip());
	}

	public static String getLogFileName()
	{
		return  LOG_FILE_NAME;
	}


	public static void main( String[] args ) throws Exception
	{
		if( args.length > 0 )
		{
			new Main( args[0] );
		} else {
			new Main( null );
		}
	}

	public static void start( String... args ) throws Exception
	{
		// Arguments are ignored, so this entry point always uses the working directory as home.
		new Main( null );
	}

	public static void stop( String... args )
	{
		try
		{
			LOG.debug( "Receive - Service stopMonitor" );

			if (agentIpTrafficServer != null) {
				agentIpTrafficServer.stopServer();
			}

			// The pool gets up to one second to finish queued tasks, then remaining tasks are
			// cancelled either way; an interrupt during the wait skips straight to shutdownNow.
			ScheduledExecutorService pool = CommonResources.getInstance().getPool().getPool();

			try {

				pool.shutdown();
				pool.awaitTermination(1, TimeUnit.SECONDS);
				pool.shutdownNow();

			} catch (InterruptedException ie){

				pool.shutdownNow();

			} catch (Exception e) {
				LOG.error("Error on stop", e );
			}

			if ( quateRix != null )
			{
				try {
					quateRix.stop();
				}
				catch (Exception ex)
				{
					LOG.error("", ex);
				}
			}
			if ( quateRixTwo != null )
			{
				// Unlike the first instance, a failure here falls through to the outer catch;
				// System.exit(0) below runs in every case.
				quateRixTwo.stop();
			}

		} catch ( Exception ex ) {
			LOG.error( "" , ex );
		}

		System.exit(0);

	}

	private static String resolve( String path, String pathToResolve )
	{
		// Plain string joining with no normalisation: only a trailing separator on path is
		// detected, and a null path throws.
		if ( path.endsWith( File.separator ) )
		{
			return path + pathToResolve;
		}
		return path + File.separator + pathToResolve;
	}

    private void startAgent(ProxyConfig proxyConfig) {
        if (!proxyConfig.isStartAgent()) {
            LOG.debug("Start without agent due to config");
            return;
        }

        // The controller is created even when canBeUsed later refuses to start the agent.
        agentServiceController = new AgentServiceController(resolve(homePath, "AgentService.jar"), homePath, proxyConfig.isLocalAgent());

        // This may block, polling every registered device until it reports whether it supports the
        // agent.
        if (!canBeUsed()) {
            return;
        }

        if (agentServiceController.isDreamkasMode()) {
            agentIpTrafficServer = new AgentIpTrafficServer(proxyConfig.getAgentDataPort());
            agentIpTrafficServer.start();
        }

		// Each device gets its own API wrapper; with two devices a combined API maps instance
		// numbers to the wrappers, otherwise the single wrapper is published directly.
		SingleQuateRixApiImpl firstDeviceApi = new SingleQuateRixApiImpl(agentServiceController.isDreamkasMode(), quateRix.getModel());
		quateRix.getModel().setQuateRixApi(firstDeviceApi);

        if (quateRixTwo != null) {
            Map<Integer, InternalQuateRixApi> quateRixApiMap = new HashMap<>(2);
            quateRixApiMap.put(quateRix.getModel().getInstanceNumber(), firstDeviceApi);

			SingleQuateRixApiImpl secondDeviceApi = new SingleQuateRixApiImpl(agentServiceController.isDreamkasMode(), quateRixTwo.getModel());
			quateRixApiMap.put(quateRixTwo.getModel().getInstanceNumber(), secondDeviceApi);
            quateRixTwo.getModel().setQuateRixApi(secondDeviceApi);

            QuateRixApiHolder.setApi(new QuateRixApiImpl(quateRixApiMap));
        } else {
            QuateRixApiHolder.setApi(firstDeviceApi);
        }

        // Every registered model is flagged before the controller starts.
        for (Map.Entry<Integer, ProxyModel> modelEntry : CommonResources.getInstance().entrySet()) {
			modelEntry.getValue().setStartAgent(true);
        }

        agentServiceController.start();
    }

    /**
     * In the controller's alternate mode the device check is skipped. Otherwise the first device
     * reporting no support stops the loop with false; an interrupt restores the thread's interrupt
     * flag and also yields false.
     */
    private boolean canBeUsed() {
		if (agentServiceController.isDreamkasMode()) {
			return true;
		}

    	for (Map.Entry<Integer, ProxyModel> modelEntry : CommonResources.getInstance().entrySet()) {
    		try {
				if (!isAgentSupported(modelEntry.getValue())) {
					LOG.debug("Starting without agent due to not supported by device #{} ({})", modelEntry.getKey(), modelEntry.getValue().getKktVersion());
					return false;
				} else {
					LOG.debug("Device #{} ({}) supports agent", modelEntry.getKey(), modelEntry.getValue().getKktVersion());
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				LOG.debug("Starting agent interrupted");
				return false;
			}
		}
    	return true;
	}

	/**
	 * A null answer means the device has not reported yet, so it is polled once per second; an
	 * interrupt during the sleep propagates to canBeUsed, and an interrupt seen by the loop
	 * condition yields false.
	 */
	private boolean isAgentSupported(ProxyModel model) throws InterruptedException {
    	while (!Thread.interrupted()) {
    		Boolean agentSupportedByKkt = model.isAgentSupportedByKkt();
    		if (agentSupportedByKkt != null) {
    			return agentSupportedByKkt;
			}
			Thread.sleep(1000);
		}
    	LOG.debug("Starting agent interrupted (while condition failed)");
    	return false;
	}
}
