/*
 * Holds a java.util.Properties of key=value settings: serial port names, baud rates, connection
 * types, TCP ports, log and archive options, agent flags, and DNS and cool-down timings. The first
 * constructor reads a config file under homePath; if the file is absent it tries text from
 * XmlParser; if that is empty it fills in defaults and writes them to that file. The loadXmlFailed
 * and loadXmlDefault flags record which path was taken. Typed getters read the shared prop, trim
 * or parse the value, and fall back to a built-in default when the key is missing or unparsable.
 */
package org.quaterix.config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.quaterix.SystemInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load properties from config file.
 */
public class ProxyConfig {

	private static final Logger LOG = LoggerFactory.getLogger(ProxyConfig.class);

	/**
	 * Keys come in pairs, one for each of two devices; the second key of each pair is the first
	 * with a "2" suffix.
	 */
	private static final String VIRTUAL_BAUDRATE_PROP_F1 = "virtual_port_baudrate";
	
	private static final String VIRTUAL_BAUDRATE_PROP_F2 = "virtual_port_baudrate2";
	
	private static final String PHYSICAL_BAUDRATE_PROP_F1 = "physical_port_baudrate";
	
	private static final String PHYSICAL_BAUDRATE_PROP_F2 = "physical_port_baudrate2";
	
	private static final String VIRTUAL_PORT_PROP_F1 = "virtual_port";
	
	private static final String VIRTUAL_PORT_PROP_F2 = "virtual_port2";

	private static final String PHYSICAL_PORT_PROP_F1 = "physical_port";

	private static final String PHYSICAL_PORT_PROP_F2 = "physical_port2";
	
	private static final String VIRTUAL_PORT_OUT_PROP_F1 = "virtual_port_out";
	
	private static final String VIRTUAL_PORT_OUT_PROP_F2 = "virtual_port_out2";

	private static final String FR_CONNECTION_TYPE_F1 = "fr_connection_type";
	
	private static final String FR_CONNECTION_TYPE_F2 = "fr_connection_type2";
	
	private static final String START_POS_IP_F1 = "start_pos_ip";
	
	private static final String START_POS_IP_F2 = "start_pos_ip2";
	
	private static final String POS_TCP_PORT_FR1 = "pos_tcp_port";
	
	private static final String POS_TCP_PORT_FR2 = "pos_tcp_port2";

	private static final String FR_SERIAL_NUMBER1 = "fr_serial_number";

	private static final String FR_SERIAL_NUMBER2 = "fr_serial_number2";

	public static final String LOG_LEVEL_PROP = "log_level";

	private static final String FIND_PID_VID = "find_pid_vid";

	private static final String MAX_DAY_INDEX_PROP = "max_day_index";

	private static final String CREATE_ZIP_FLAG = "create_zip";

	private static final String START_AGENT = "start_agent";

	private static final String FAST_START = "fast_start";

	private static final String AGENT_DATA_PORT = "agent_data_port";

	private static final String USE_DNS_RESOLVING = "use_dns_resolving";

	private static final String DNS_RESOLVING_TIMEOUT = "dns_resolving_timeout";

	private static final String DNS_RESULT_LIFETIME = "dns_result_lifetime";

	private static final String DNS_INVALID_RESULT_LIFETIME = "dns_invalid_result_lifetime";

	private static final String SETTINGS_RESULT_LIFETIME = "settings_result_lifetime";

	private static final String COOL_DOWN_MODE_TIMEOUT = "cool_down_mode_timeout";

	private static final String COOL_DOWN_MODE_COUNTER = "cool_down_mode_counter";

	/**
	 * The timing defaults are in seconds: HOURS.toSeconds(3) is 10800, MINUTES.toSeconds(3) is
	 * 180, MINUTES.toSeconds(5) is 300.
	 */
	private static final boolean DEFAULT_USE_DNS_RESOLVING = true;
	
	public static final long DEFAULT_DNS_RESOLVING_TIMEOUT = TimeUnit.SECONDS.toSeconds(1);

	public static final long DEFAULT_DNS_RESULT_LIFETIME = TimeUnit.HOURS.toSeconds(3);

	public static final long DEFAULT_DNS_INVALID_RESULT_LIFETIME = TimeUnit.MINUTES.toSeconds(3);

	public static final long DEFAULT_SETTINGS_RESULT_LIFETIME = TimeUnit.HOURS.toSeconds(4);

	public static final long DEFAULT_COOL_DOWN_MODE_TIMEOUT = TimeUnit.MINUTES.toSeconds(5);

	public static final int DEFAULT_COOL_DOWN_MODE_COUNTER = 5;

	/**
	 * Evaluated once at class load from os.name and used only to pick default port names;
	 * per-instance case handling uses winOS instead.
	 */
	private static final boolean IS_LINUX = System.getProperty("os.name").toLowerCase().contains("linux");

	/**
	 * Linux defaults are device paths and other systems get COM names, so the file written on
	 * first start matches the host.
	 */
	private static final String DEFAULT_PHYSICAL_PORT_F1
			= IS_LINUX ? "/dev/ttyUSB0": "COM1";

	private static final String DEFAULT_PHYSICAL_PORT_F2
			= IS_LINUX ? "/dev/ttyUSB1": "COM2";

	private static final String DEFAULT_VIRTUAL_PORT_F1
			= IS_LINUX ? "/dev/ttyS90": "COM9";

	private static final String DEFAULT_VIRTUAL_PORT_F2
			= IS_LINUX ? "/dev/ttyS100" : "COM11";

	private static final String DEFAULT_VIRTUAL_PORT_OUT_F1
			= IS_LINUX ? "/dev/ttyS91": "COM10";

	private static final String DEFAULT_VIRTUAL_PORT_OUT_F2
			= IS_LINUX ? "/dev/ttyS101" : "COM12";
	
	private static final String DEFAULT_FR_SERIAL_NUMBER1 = "";

	private static final String DEFAULT_FR_SERIAL_NUMBER2 = "";

	private static final boolean DEFAULT_FIND_PID_VID = false;

	private static final boolean DEFAULT_START_AGENT = true;

	private static final boolean DEFAULT_FAST_START = true;

	private static final String DEFAULT_POS_TCP_PORT_FR1 = "50001";

	private static final String DEFAULT_POS_TCP_PORT_FR2 = "50002";

	private static final String DEFAULT_FR_CONNECTION_TYPE_F1 = "USB";

	private static final String DEFAULT_FR_CONNECTION_TYPE_F2 = "USB";

	private static final boolean DEFAULT_START_POS_IP_F1 = false;

	private static final boolean DEFAULT_START_POS_IP_F2 = false;

	private static final int DEFAULT_PHYSICAL_BAUDRATE_F1 = 57600;

	private static final int DEFAULT_PHYSICAL_BAUDRATE_F2 = 57600;

	private static final int DEFAULT_VIRTUAL_BAUDRATE_F1 = 57600;

	private static final int DEFAULT_VIRTUAL_BAUDRATE_F2 = 57600;

	/**
	 * Written as the text "ERROR" when defaults are stored, and parsed back by getLogLevel.
	 */
	private static final Level DEFAULT_LOG_LEVEL = Level.ERROR;

	public static final int DEFAULT_MAX_DAY_INDEX = 4;

	public static final boolean DEFAULT_CREATE_ZIP = true;

	private static final int DEFAULT_AGENT_DATA_PORT = 9998;
	
    /**
     * The single settings store: the constructors fill it, the port setters change it, and every
     * getter reads it.
     */
    private Properties prop;
    
    private XmlParser xmlParser;
    
    private String homePathFile;
    
    private String homePath;
    
    /**
     * True only when no config file existed and the XML text was empty or could not be loaded.
     */
    private boolean loadXmlFailed = false;

	/**
	 * True only when defaults were generated because neither a file nor XML text was available.
	 */
	private boolean loadXmlDefault = false;
    
    /**
     * When true, physical port names are upper-cased by their getters; each constructor overwrites
     * it from SystemInfo.
     */
    private boolean winOS = true;
	
	/**
	 * Tries three sources in order: the file at homePath/configFileName, then the XmlParser
	 * output, then the built-in defaults, which are also saved so that the next start reads the
	 * file.
	 */
	public ProxyConfig(String homePath , String configFileName) {
		this.homePath = homePath;
		SystemInfo systemInfo = new SystemInfo();
		winOS = !systemInfo.isLinux();
		homePathFile = homePath + File.separator + configFileName;
		prop = new Properties();
		xmlParser = new XmlParser();
		File file = new File(homePathFile);
		if (file.exists())
		{
		    // On an IOException the error is only logged and prop may be empty or partly filled,
		    // so getters fall back to their defaults for missing keys.
		    try (FileReader reader = new FileReader(file)) {
		        prop.load(reader);
		    } 
		    catch (IOException e) {
		    	LOG.error("Load config failed", e);
		    }
		}
		else
		{
			// Set before parsing so that every failure below leaves it true; only a successful
			// load of the XML text clears it.
			loadXmlFailed = true;
			String xmlConfig = xmlParser.parse();
			if (!xmlConfig.equals(""))
			{
			    try {
			        // The XML output must already be in properties text form, as it is parsed with
			        // the same key=value rules as the file.
			        prop.load(new InputStreamReader(new ByteArrayInputStream(xmlConfig.getBytes())));
			        loadXmlFailed = false;
			    } 
			    catch (IOException e) {
			    	LOG.error("Load config failed", e);
			    }
			}
			else 
			{
				// Reached only for empty XML output; loadXmlFailed stays true here as well as
				// loadXmlDefault becoming true.
				addDefaultProperties();
		    	LOG.error("Load config failed, load default config ");
				loadXmlDefault = true;
			    // FileWriter creates the file at homePathFile; if saving fails the defaults are
			    // still used from memory for this run.
			    try (FileWriter writer = new FileWriter(file)) {
			        prop.store(writer, "QuateRix configuration file");
			    } 
			    catch (IOException e) {
			    	LOG.error("Save default config failed", e);
			    }		
			}
		}
	}
	
	/**
	 * Builds the config from text held in memory. homePath and xmlParser stay null; with no text the
	 * defaults are stored in memory only, as there is no file to save them to.
	 */
	public ProxyConfig(String configText)
	{
		// Unlike the file constructor, this one never sets loadXmlFailed or loadXmlDefault, so
		// both stay false.
		winOS = !new SystemInfo().isLinux();
		prop = new Properties();
		if (configText != null)
		{
		    try {
		        prop.load(new ByteArrayInputStream(configText.getBytes()));
		    } 
		    catch (IOException e) {
		    	LOG.error("Load config failed", e);
		    }
		}
		else
		{
			addDefaultProperties();
		    try {
		        prop.store(new StringWriter(), "QuateRix configuration file");
		    } 
		    catch (IOException e) {
		    	LOG.error("Save default config failed", e);
		    }
		}
	}
	
	/**
	 * Writes only a subset of keys; serial numbers, TCP ports, agent port, DNS and cool-down
	 * settings are left out, so their getters return the built-in defaults.
	 */
	private void addDefaultProperties()
	{
		prop.setProperty(PHYSICAL_PORT_PROP_F1, DEFAULT_PHYSICAL_PORT_F1);
		prop.setProperty(PHYSICAL_BAUDRATE_PROP_F1, String.valueOf(DEFAULT_PHYSICAL_BAUDRATE_F1));
		prop.setProperty(PHYSICAL_PORT_PROP_F2, DEFAULT_PHYSICAL_PORT_F2);
		prop.setProperty(PHYSICAL_BAUDRATE_PROP_F2, String.valueOf(DEFAULT_PHYSICAL_BAUDRATE_F2));
		prop.setProperty(VIRTUAL_PORT_PROP_F1, DEFAULT_VIRTUAL_PORT_F1);
		prop.setProperty(VIRTUAL_PORT_OUT_PROP_F1, DEFAULT_VIRTUAL_PORT_OUT_F1);
		prop.setProperty(VIRTUAL_BAUDRATE_PROP_F1, String.valueOf(DEFAULT_VIRTUAL_BAUDRATE_F1));
		prop.setProperty(VIRTUAL_PORT_PROP_F2, DEFAULT_VIRTUAL_PORT_F2);
		prop.setProperty(VIRTUAL_PORT_OUT_PROP_F2, DEFAULT_VIRTUAL_PORT_OUT_F2);
		prop.setProperty(VIRTUAL_BAUDRATE_PROP_F2, String.valueOf(DEFAULT_VIRTUAL_BAUDRATE_F2));
		prop.setProperty(FR_CONNECTION_TYPE_F1, DEFAULT_FR_CONNECTION_TYPE_F1);
		prop.setProperty(FR_CONNECTION_TYPE_F2, DEFAULT_FR_CONNECTION_TYPE_F2);
		prop.setProperty(LOG_LEVEL_PROP, DEFAULT_LOG_LEVEL.toString());
		prop.setProperty(MAX_DAY_INDEX_PROP, String.valueOf(DEFAULT_MAX_DAY_INDEX));
		prop.setProperty(CREATE_ZIP_FLAG, String.valueOf(DEFAULT_CREATE_ZIP));
		prop.setProperty(START_AGENT, String.valueOf(DEFAULT_START_AGENT));
	}
    
    public boolean isLoadXmlFailed()
    {
    	return loadXmlFailed;
    }

	public boolean isLoadXmlDefault() {
		return loadXmlDefault;
	}
    
    public String getHomePath()
    {
    	return homePath;
    }
    
    /**
     * Missing key gives the OS default; on Windows " com3 " becomes "COM3" after trim and
     * upper-casing.
     */
    public String getPhysicalPortPrinter1()
    {
	    String portName = prop.getProperty(PHYSICAL_PORT_PROP_F1,DEFAULT_PHYSICAL_PORT_F1).trim();
        if (winOS)
        {
	        return portName.toUpperCase();
        }
        else
        {
        	return portName;
        }
    }

    /**
     * Unlike printer 1, a missing key yields an empty string rather than DEFAULT_PHYSICAL_PORT_F2;
     * the name is still upper-cased on Windows.
     */
    public String getPhysicalPortPrinter2()
    {
    	String portName;
	    if (prop.getProperty(PHYSICAL_PORT_PROP_F2)!=null)
        {
            portName = prop.getProperty(PHYSICAL_PORT_PROP_F2).trim();
        }
	    else
        {
            portName = "";
        }
	    if (winOS)
        {
	        return portName.toUpperCase();
        }
        else
        {
        	return portName;
        }
    }
    
    public String getVirtualPortPrinter1()
    {
	    return prop.getProperty(VIRTUAL_PORT_PROP_F1,DEFAULT_VIRTUAL_PORT_F1).trim();
    }

    /**
     * Returns an empty string when the key is missing, and is never upper-cased.
     */
    public String getVirtualPortPrinter2()
    {
	    if (prop.getProperty(VIRTUAL_PORT_PROP_F2)!=null)
        {
            return prop.getProperty(VIRTUAL_PORT_PROP_F2).trim();
        }
	    else
        {
            return "";
        }
    }    

	/**
	 * Changes the in-memory value only; nothing here writes it back to the file, and Properties
	 * rejects a null value with a NullPointerException.
	 */
	public void setPhysicalPortPrinter1(String physicalPortProp)
	{
		prop.setProperty(PHYSICAL_PORT_PROP_F1,physicalPortProp);
	}

	public void setPhysicalPortPrinter2(String physicalPortProp)
	{
		prop.setProperty(PHYSICAL_PORT_PROP_F2,physicalPortProp);
	}
	
    /**
     * Both output ports fall back to their OS defaults, unlike getVirtualPortPrinter2.
     */
    public String getVirtualPortPrinter1Out()
    {
	    return prop.getProperty(VIRTUAL_PORT_OUT_PROP_F1,DEFAULT_VIRTUAL_PORT_OUT_F1).trim();
    }

    public String getVirtualPortPrinter2Out()
    {
	    return prop.getProperty(VIRTUAL_PORT_OUT_PROP_F2,DEFAULT_VIRTUAL_PORT_OUT_F2).trim();
    }

    /**
     * A missing key returns the empty default after trimming.
     */
    public String getPrinterSerialNumber1() {
		return prop.getProperty(FR_SERIAL_NUMBER1, DEFAULT_FR_SERIAL_NUMBER1).trim();
	}

	public String getPrinterSerialNumber2() {
		return prop.getProperty(FR_SERIAL_NUMBER2, DEFAULT_FR_SERIAL_NUMBER2).trim();
	}

	/**
	 * A missing key yields the default as text, which parses back to the same number; any
	 * unparsable value, such as "9600bps" or "9600 " with a trailing space, returns the default.
	 */
	private int getIntProperty(String key, int defaultValue) {
		String value = prop.getProperty(key, String.valueOf(defaultValue));
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Same fallback as getIntProperty but parsed as long, so values beyond the int range are
	 * accepted.
	 */
	private long getLongProperty(String key, long defaultValue) {
		String value = prop.getProperty(key, String.valueOf(defaultValue));
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private String getConnectionTypeOfPrinter1()
    {
	    return prop.getProperty(FR_CONNECTION_TYPE_F1, DEFAULT_FR_CONNECTION_TYPE_F1).trim();
    }

    private String getConnectionTypeOfPrinter2()
    {
	    return prop.getProperty(FR_CONNECTION_TYPE_F2, DEFAULT_FR_CONNECTION_TYPE_F2).trim();
    }

    /**
     * The port is returned as trimmed text and is not checked to be numeric.
     */
    public String getPosTcpPortFr1()
    {
	    return prop.getProperty(POS_TCP_PORT_FR1, DEFAULT_POS_TCP_PORT_FR1).trim();
    }

    public String getPosTcpPortFr2()
    {
	    return prop.getProperty(POS_TCP_PORT_FR2, DEFAULT_POS_TCP_PORT_FR2).trim();
    }

    /**
     * The match ignores case, so "usb" counts; any other value, including an empty one, means not
     * USB.
     */
    public boolean isUSBconnectionOfPrinter1()
	{
		return getConnectionTypeOfPrinter1().equalsIgnoreCase("USB");
	}

	public boolean isUSBconnectionOfPrinter2()
	{
		return getConnectionTypeOfPrinter2().equalsIgnoreCase("USB");
	}

	/**
	 * Boolean.parseBoolean does not throw; any value other than "true" in any case gives false
	 * even when the default is true, so fast_start=yes yields false.
	 */
	private boolean getBoolProperty(String key, boolean defaultValue) {
		String value = prop.getProperty(key, String.valueOf(defaultValue));
		try {
			return Boolean.parseBoolean(value);
		} catch (Exception e) {
			return defaultValue;
		}
	}

    public int getPhysicalSpeedPrinter1()
    {
        return getIntProperty(PHYSICAL_BAUDRATE_PROP_F1, DEFAULT_PHYSICAL_BAUDRATE_F1);
    }

    public int getPhysicalSpeedPrinter2()
	{
		return getIntProperty(PHYSICAL_BAUDRATE_PROP_F2, DEFAULT_PHYSICAL_BAUDRATE_F2);
    }
    
    public int getVirtualSpeedPrinter1()
    {
	    return getIntProperty(VIRTUAL_BAUDRATE_PROP_F1, DEFAULT_VIRTUAL_BAUDRATE_F1);
    }

    public int getVirtualSpeedPrinter2()
    {
	    return getIntProperty(VIRTUAL_BAUDRATE_PROP_F2, DEFAULT_VIRTUAL_BAUDRATE_F2);
    }

    public boolean getStartPosIp1()
	{
		return getBoolProperty(START_POS_IP_F1, DEFAULT_START_POS_IP_F1);
	}

	public boolean getStartPosIp2()
	{
		return getBoolProperty(START_POS_IP_F2, DEFAULT_START_POS_IP_F2);
	}

	/**
	 * Uses a literal key with no constant; a missing or non-numeric buffer_size gives 0.
	 */
	public int getBufferSize()
	{
		return getIntProperty("buffer_size", 0);
	}
	
	/**
	 * An unknown level name such as "VERBOSE" falls back to ERROR through Level.toLevel.
	 */
	public Level getLogLevel()
	{
		String logLevel = prop.getProperty(LOG_LEVEL_PROP, DEFAULT_LOG_LEVEL.toString());
		return Level.toLevel(logLevel, Level.ERROR);
	}

	/**
	 * Defaults to 9998 when the key is missing or not an integer.
	 */
	public int getAgentDataPort() {
		return getIntProperty(AGENT_DATA_PORT, DEFAULT_AGENT_DATA_PORT);
	}

	public int getMaxDayIndex() {
		return getIntProperty(MAX_DAY_INDEX_PROP, DEFAULT_MAX_DAY_INDEX);
	}

	public boolean getCreateZip() {
		return getBoolProperty(CREATE_ZIP_FLAG, DEFAULT_CREATE_ZIP);
	}

	/**
	 * start_agent=local parses as false in getBoolProperty, but isLocalAgent turns the result
	 * true; a missing key gives true by default.
	 */
	public boolean isStartAgent() {
		return getBoolProperty(START_AGENT, DEFAULT_START_AGENT) || isLocalAgent();
	}

	public boolean isLocalAgent() {
		// The match is exact and case-sensitive, so "Local" or a missing key gives false.
		return "local".equals(prop.getProperty(START_AGENT));
	}

	public boolean isFastStart() {
		return getBoolProperty(FAST_START, DEFAULT_FAST_START);
	}

	public boolean getFindPidVid() {
		return getBoolProperty(FIND_PID_VID, DEFAULT_FIND_PID_VID);
	}

	/**
	 * The DNS and settings lifetimes below have defaults expressed in seconds; any value found in
	 * the file is returned as written.
	 */
	public boolean useDnsResolving() {
		return getBoolProperty(USE_DNS_RESOLVING, DEFAULT_USE_DNS_RESOLVING);
	}

	public long getDnsResolvingTimeout() {
		return getLongProperty(DNS_RESOLVING_TIMEOUT, DEFAULT_DNS_RESOLVING_TIMEOUT);
	}

	public long getDnsResultLifetime() {
		return getLongProperty(DNS_RESULT_LIFETIME, DEFAULT_DNS_RESULT_LIFETIME);
	}

	public long getDnsInvalidResultLifetime() {
		return getLongProperty(DNS_INVALID_RESULT_LIFETIME, DEFAULT_DNS_INVALID_RESULT_LIFETIME);
	}

	public long getSettingsResultLifetime() {
		return getLongProperty(SETTINGS_RESULT_LIFETIME, DEFAULT_SETTINGS_RESULT_LIFETIME);
	}

	public long getCoolDownModeTimeout() {
		return getLongProperty(COOL_DOWN_MODE_TIMEOUT, DEFAULT_COOL_DOWN_MODE_TIMEOUT);
	}

	/**
	 * Defaults to 5 when missing or not an integer.
	 */
	public int getCoolDownModeCounter() {
		return getIntProperty(COOL_DOWN_MODE_COUNTER, DEFAULT_COOL_DOWN_MODE_COUNTER);
	}

	@Override
	public String toString()
	{
		// Properties prints as "{a=1, b=2}"; each ", " becomes a line break plus indent, so a
		// value that itself contains ", " is split across lines as well.
		return "ProxyConfig: \n " + prop.toString().replace(", ", "\n  ");
	}
}
