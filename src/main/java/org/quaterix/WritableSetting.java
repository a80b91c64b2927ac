package org.quaterix;

import java.util.function.Function;

/**
 * A printer setting the service writes: the printer's value, the value its function computes from
 * a related setting (null when there is none), and the value being written.
 */
public class WritableSetting {

	private final SettingValue kktValue;
	private final SettingValue currentValue;
	private final SettingValue kktRelatedValue;
	private final Function<String, String> function;
	private volatile String valueToWrite;
	private volatile long lastComputedTime;

	public WritableSetting(int index, int packetId, SettingValue kktRelatedValue, Function<String, String> function) {
		this.kktValue = new SettingValue(index, packetId);
		this.currentValue = new SettingValue(index, packetId);
		this.kktRelatedValue = kktRelatedValue;
		this.function = function;
	}

	public SettingValue getKktValue() {
		return kktValue;
	}

	public SettingValue getCurrentValue() {
		return currentValue;
	}

	public SettingValue getKktRelatedValue() {
		return kktRelatedValue;
	}

	/**
	 * The current value becomes valid, and the compute time is recorded, only when the function
	 * gives a value.
	 */
	public void computeValue() {
		String value = function.apply(kktRelatedValue == null ? null : kktRelatedValue.getValue());
		currentValue.setValue(value);
		currentValue.setValid(value != null);
		if (value != null) {
			lastComputedTime = System.currentTimeMillis();
		}
	}

	public String getValueToWrite() {
		return valueToWrite;
	}

	public void setValueToWrite(String valueToWrite) {
		this.valueToWrite = valueToWrite;
	}

	public long getLastComputedTime() {
		return lastComputedTime;
	}

	public void invalidateAll() {
		kktValue.setValid(false);
		currentValue.setValid(false);
		if (kktRelatedValue != null) {
			kktRelatedValue.setValid(false);
		}
	}

	@Override
	public String toString() {
		return "kkt " + kktValue + ", computed " + currentValue + ", to write " + valueToWrite;
	}
}
