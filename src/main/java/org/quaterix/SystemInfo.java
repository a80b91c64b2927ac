package org.quaterix;

/**
 * Operating system facts read from the system properties.
 */
public class SystemInfo {

	public String getOsName() {
		return System.getProperty("os.name");
	}

	public String getOsVersion() {
		return System.getProperty("os.version");
	}

	public boolean isLinux() {
		return getOsName().toLowerCase().contains("linux");
	}
}
