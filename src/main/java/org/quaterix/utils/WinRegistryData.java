package org.quaterix.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinRegistryData {
	private static final Logger LOG = LoggerFactory.getLogger(WinRegistryData.class);
	/** Ключ листа с кодами VID и PID для поиска ДрайвераФР */
	private static final String registryKeyUsbList = "SYSTEM\\ControlSet001\\Enum\\USB\\VID_0483&PID_5740\\";
	/** Расположение в реестре, где лежит номер ФР (ключ-номер ФР и его значение-значение ид) */
	private static final String driverKeyPath = "SYSTEM\\CurrentControlSet\\services\\usbser\\Enum";
	/** Поле в котором лежит информация о номере СОМ-порта */
	private static final String portNameField = "PortName";
	/** Расположение в реестре, где лежит информация о линке с СОМ-портом */
	private static final String portNameRegistryPath = "HARDWARE\\DEVICEMAP\\SERIALCOMM\\";
	/** Поле в реестре где в очереди принтеров лежит имя СОМ-порта */
	private static final String usbSerValuePrefix = "\\Device\\USBSER0";
	/** Поле в котором лежит информация о idFП */
	private static final String deviceParametersField = "Device Parameters";
	/** Разделитель пути в реестре */
	private static final String registryDelimeter = "\\";

	/**
	 * Reuses the cached entry for the port only while the registry still holds both its port name
	 * and its index value; otherwise it drops the entry and rescans. Any exception gives null.
	 */
	public static synchronized String getWinRegistryFiscalPrinterNumber(String portName, Map<String, DeviceRegistryInfo> registryDevices) {
		try {
			DeviceRegistryInfo lastDeviceIdNode = registryDevices.get(portName);
			if (lastDeviceIdNode != null) {
				if (WinRegistry.hasValue(lastDeviceIdNode.getPortNameNode(), portNameField, lastDeviceIdNode.getPortNameAsBytes())
						&& WinRegistry.hasValue(driverKeyPath, lastDeviceIdNode.getUsbId(), lastDeviceIdNode.getUsbIdNumberNodeValueAsBytes())) {
					return lastDeviceIdNode.getUsbId();
				} else {
					registryDevices.remove(portName);
				}
			}

			List<String> deviceIds = WinRegistry.readStringSubKeys(registryKeyUsbList);
			if (deviceIds.isEmpty()) {
				return null;
			}
			Map<String, String> deviceEnum = new HashMap<>();
			// Reads the numbered values "0", "1", … until the first missing one, at most 99, and
			// maps each device path back to its index string.
			for (int i = 0; i < 99; i++) {
				String countStr = String.valueOf(i);
				String usbIdValue = WinRegistry.readString(driverKeyPath, countStr);
				if (usbIdValue == null) {
					break;
				}
				deviceEnum.put(usbIdValue, countStr);
			}

			for (String deviceId : deviceIds) {
				String registryPortName = WinRegistry.readString(registryKeyUsbList + deviceId + registryDelimeter + deviceParametersField, portNameField);
				if (StringUtils.isNotBlank(registryPortName)) {
					// Enum values hold the full device path, so the key is rebuilt with the same
					// VID/PID prefix as registryKeyUsbList but with no trailing backslash.
					String usbIdNumber = deviceEnum.get("USB\\VID_0483&PID_5740\\" + deviceId);
					if (StringUtils.isNotBlank(usbIdNumber)) {
						// Every device found is stored, not just the requested port, so one scan
						// fills the map for later calls. An entry for the same port name is
						// overwritten.
						registryDevices.put(registryPortName, new DeviceRegistryInfo(registryPortName, deviceId, usbIdNumber));
					}
				}
			}
			DeviceRegistryInfo deviceRegistryInfo = registryDevices.get(portName);
			return deviceRegistryInfo == null ? null : deviceRegistryInfo.getUsbId();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Does a full scan on every call and keeps no map between calls.
	 */
	public static synchronized String getWinRegistryFiscalPrinterNumber(String portName) {
		String id = getIdForComPortName(portName);
		if (id != null) {
			return getRegistryNumberPrinterById(id);
		} else {
			return null;
		}
	}

	/**
	 * Получение ключа USB устройства(сбор общей информации по USB в реестре windows)
	 * 
	 * @param comPortName
	 * @return ключ устройства
	 */
	private static String getIdForComPortName(String comPortName) {
		// This throws before any try block, so an empty port name escapes the public caller as an
		// exception instead of returning null.
		if (comPortName == null || comPortName.isEmpty()) {
			throw new IllegalArgumentException("'IdKey' null or empty");
		}

		String portName = null;
		try {
			List<String> listUsbPidVid = getListUsbPidVid(registryKeyUsbList);

			for (String id : listUsbPidVid) {
				portName = getPortNameForId(id);

				if (portName != null) {
					if (portName.equals(comPortName)) {
						return id;
					}
				}
			}
			return null;

		} catch (Exception e) {
			LOG.error("", e);
			return null;
		}
	}

	static Map<String, String> cached = new HashMap<>();

	/**
	 * Получение имени COM порта из устройства
	 * 
	 * @param IdKey
	 * @return номер ID(String)
	 */
	@SuppressWarnings("UnnecessaryLocalVariable")
	private static String getPortNameForId(String IdKey) {
		if (IdKey == null || IdKey.isEmpty()) {
			throw new IllegalArgumentException("'IdKey' null or empty");
		}
		try {
			String devParamsPath = cached.computeIfAbsent(IdKey, s -> registryKeyUsbList + IdKey + registryDelimeter + deviceParametersField);
			String portName = WinRegistry.readString(devParamsPath, portNameField);
			return portName;
		} catch (Exception e) {
			LOG.error("", e);
			return null;
		}
	}

	/**
	 * Получение списка USB устройств по всем парам(VID;PID)
	 * 
	 * @return список устройств
	 */
	private static List<String> getListUsbPidVid(String registryKey) {
		if (registryKey == null || registryKey.isEmpty()) {
			throw new IllegalArgumentException("'registryKey' null or empty");
		}
		try {
			return WinRegistry.readStringSubKeys(registryKey);
		} catch (Exception e) {
			LOG.error("", e);
			return null;
		}
	}

	/**
	 * Удаление записи в реестре, которая определяет применение COM порта, к которому подключается ФР
	 * 
	 * @param portName COM порт
	 */
	public static String cleanRegistry(String portName) {
		try {
			LOG.info("Clean Registry for {}",portName);
			Map<String, String> portRegistryMap = new HashMap<>();
			// Builds a two-digit suffix after usbSerValuePrefix: i=5 gives "\Device\USBSER005", and i=12 gives
			// "\Device\USBSER012".
			for (int i = 0; i < 99; i++) {
				String key;
				if (i < 10) {
					key = usbSerValuePrefix + "0" + i;
				} else {
					key = usbSerValuePrefix + i;
				}

				String value = WinRegistry.readString(portNameRegistryPath, key);
				if (value != null) {
					portRegistryMap.put(key, value);
				}
			}

			StringBuilder sb = new StringBuilder();
			// Deletes every value equal to the port and returns the port once per deletion, e.g.
			// "COM5, ". It returns an empty string if nothing matched, and the exception message
			// on failure.
			for (Map.Entry<String, String> entry : portRegistryMap.entrySet()) {
				if (entry.getValue().equals(portName)) {
					sb.append(entry.getValue()).append(", ");
					WinRegistry.deleteValue(portNameRegistryPath, entry.getKey());
				}
			}
			return sb.toString();
		} catch (Exception e) {
			if (LOG.isDebugEnabled()) {
				LOG.error("cleanRegistry error: ", e);
			}
			return e.getMessage();
		}
	}

	/**
	 * Получение из реестра Windows номера ФР, подключенного по определенному VID;PID
	 * 
	 * @param id VID и PID
	 * @return номер ФР
	 */

	private static String getRegistryNumberPrinterById(String id) {
		if (id == null || id.isEmpty()) {
			throw new IllegalArgumentException("'registryKey' null or empty");
		}
		String tempId = null;
		int i = 0;
		try {
			// No upper bound here. Only the text after the last backslash is compared with id, and
			// the matching index is returned as a string.
			while ((tempId = (WinRegistry.readString(driverKeyPath, String.valueOf(i)))) != null) {
				tempId = tempId.substring(tempId.lastIndexOf("\\") + 1);
				if (tempId.equals(id)) {
					return String.valueOf(i);
				}
				i++;
			}
		} catch (Exception e) {
			LOG.error("", e);
		}
		return null;
	}
}
