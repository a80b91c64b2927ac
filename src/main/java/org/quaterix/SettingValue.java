package org.quaterix;

/**
 * One printer setting: its table index, the packet id used to read or write it, the value last
 * read, and whether that value is valid and the setting supported by the printer.
 */
public class SettingValue {

	private final int index;
	private final int packetId;
	private volatile String value;
	private volatile boolean valid;
	private volatile boolean supported = true;
	private volatile long lastValidTime;

	public SettingValue(int index, int packetId) {
		this.index = index;
		this.packetId = packetId;
	}

	public int getIndex() {
		return index;
	}

	public int getPacketId() {
		return packetId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * Making the value valid records the time, which refreshIfExpired compares with the lifetime.
	 */
	public void setValid(boolean valid) {
		this.valid = valid;
		if (valid) {
			lastValidTime = System.currentTimeMillis();
		}
	}

	public boolean isSupported() {
		return supported;
	}

	public void setSupported(boolean supported) {
		this.supported = supported;
	}

	public long getLastValidTime() {
		return lastValidTime;
	}

	@Override
	public String toString() {
		return "#" + index + "=" + value + (valid ? "" : " (invalid)") + (supported ? "" : " (unsupported)");
	}
}
