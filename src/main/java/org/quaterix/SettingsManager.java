/*
 * Keeps a set of device settings in step with the device by reading them and writing derived
 * values, one request at a time. requestAll (or its shift-open variant) invalidates every value,
 * queues reads into toRead and writes into toWrite, and notifies the model. getPacketToSend then
 * hands out one read (command 0x11) or write (0x12) packet only while no earlier request awaits
 * its reply, and records it by packet id. processResponse matches replies by id, stores values or
 * marks settings unsupported, and confirms writes. Packets the user sent with the same ids are
 * tracked separately, so their replies pass through to the user instead of being consumed here.
 */
package org.quaterix;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.quaterix.reader.ComPacket;
import org.quaterix.tcp.BackgroundHostResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsManager {
	
    private static final Logger log = LoggerFactory.getLogger(SettingsManager.class);	
	//kkt statuses & internals
	public static final int INTERNAL_STATUS_PACKET_ID = 0xE0;
	public static final int INTERNAL_TCP_RESULT_PACKET_ID = 0x76;	
	public static final int INTERNAL_GET_VERSION_PACKET_ID = 0xE3;
	public static final int INTERNAL_GET_SERIAL_NUMBER_PACKET_ID = 0xE4;
	//kkt settings
	private final static int KKT_IP		= 0x49;	
	private final static int OFD_HOST	= 0x4D;
	private final static int OFD_IP		= 0x4B;
	private final static int OISM_HOST	= 0xCB;
	private final static int OISM_IP	= 0xC9;
	private final static int OISM_TIMEOUT = 0xCC;
	private final static int OKP_HOST	= 0x5D;
	private final static int OKP_IP		= 0x5B;
	private final static int OKP_PORT	= 0x5C;
	private final static int OKP_TIMEOUT	= 0x5E;

	//model
	private final BackgroundHostResolver hostResolver;
	/**
	 * Age limit in milliseconds used by both refreshIfExpired overloads, compared against
	 * System.currentTimeMillis differences.
	 */
	private final long settingsResultLifetime;
	private final ProxyModel model;
	
	//runtime state
	private AtomicBoolean shiftOpened = new AtomicBoolean(false);
	private Integer kktVersion;
	
	//queued packets
	private Map<Integer, SettingValue> queuedToRead = Collections.synchronizedMap(new HashMap<Integer, SettingValue>());
	private Map<Integer, WritableSetting> queuedToSet = Collections.synchronizedMap(new HashMap<Integer, WritableSetting>());
	/**
	 * User packets whose replies must reach the user; a second packet with the same id replaces
	 * the first.
	 */
	private Map<Integer, ComPacket> userQueuedToReadAndSet = Collections.synchronizedMap(new HashMap<Integer, ComPacket>());
	
	//settings
	private final SettingValue ofdHost;
	private final SettingValue oismHost;
	private final SettingValue okpUrl;
	private final SettingValue oismTimeout;
	private final SettingValue okpTimeout;
	
	private final WritableSetting kktIP;
	private final WritableSetting ofdIP;
	private final WritableSetting oismIP;
	private final WritableSetting okpIP;
	private final WritableSetting okpPort;
	
	//physical queues
	private BlockingQueue<SettingValue> toRead= new LinkedBlockingQueue<>();
	private BlockingQueue<WritableSetting> toWrite = new LinkedBlockingQueue<>();
	//last seen open shift packet
	private ComPacket openShiftPacket;	
	//parsing
	private Pattern urlPattern = Pattern.compile("(?:[A-z]+?://)?(?<host>.+?):(?<port>\\d+)");

	
	SettingsManager(BackgroundHostResolver hostResolver, long settingsResultLifetime, ProxyModel model) {
		this.hostResolver = hostResolver;
		this.settingsResultLifetime = settingsResultLifetime;
		this.model = model;
		this.ofdHost = new SettingValue(OFD_HOST, 0xE1);
		this.oismHost = new SettingValue(OISM_HOST, 0xE2);
		this.okpUrl = new SettingValue(OKP_HOST, 0xE5);
		this.oismTimeout = new SettingValue(OISM_TIMEOUT, 0xE6);
		this.okpTimeout = new SettingValue(OKP_TIMEOUT, 0xE7);
		// No related value, so the desired device IP is the local IPv4 address whatever the input.
		this.kktIP = new WritableSetting(KKT_IP, 0xE8, null, v-> getLocalIp());
		// The IP to write is the resolved form of the host name read from the device.
		this.ofdIP = new WritableSetting(OFD_IP, 0xE9, ofdHost, this::resolveHost);
		this.oismIP = new WritableSetting(OISM_IP, 0xEA, oismHost, this::resolveHost);
		// The IP and port settings both derive from the same URL value.
		this.okpIP = new WritableSetting(OKP_IP, 0xEB, okpUrl, rawUrl -> {
			if(rawUrl == null) return null;
			try {
				Matcher matcher = urlPattern.matcher(rawUrl);
				if(!matcher.matches()) return null;
				return resolveHost(matcher.group(1));
			}
			catch (Exception e) {
				log.debug("Invalid url {}: {}", rawUrl, e.getMessage());
				return null;
			}
		});
		this.okpPort = new WritableSetting(OKP_PORT, 0xEC, okpUrl, rawUrl -> {
			if(rawUrl == null) return null;
			try {
				Matcher matcher = urlPattern.matcher(rawUrl);
				if(!matcher.matches()) return null;
				// The port is only offered when its host resolves, so port and IP are written
				// together or not at all.
				if(resolveHost(matcher.group(1)) == null) return null;
				return matcher.group(2);
			}
			catch (Exception e) {
				return null;
			}
		});
	}
	
	/**
	 * Returns the first IPv4 address of the first interface, in enumeration order, that is up, not
	 * loopback, virtual or point-to-point, and not named VirtualBox or VMware; null if none is
	 * found or any exception occurs.
	 */
	private String getLocalIp() {
		try {
			for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isLoopback() || networkInterface.isVirtual() || !networkInterface.isUp() || networkInterface.isPointToPoint()) {
					continue;
				}
				String displayName = networkInterface.getDisplayName();
				if (displayName != null && (displayName.startsWith("VirtualBox") || displayName.startsWith("VMware"))) continue;
				for (Enumeration<InetAddress> addresses = networkInterface.getInetAddresses(); addresses.hasMoreElements();) {
					InetAddress address = addresses.nextElement();
					if (address instanceof Inet6Address) continue;
					return address.getHostAddress();
				}
			}
		} catch (Exception e) {}
		return null;
	}
	
	private String resolveHost(String rawHost) {
		// A null or blank name yields null without calling the resolver.
		String host = StringUtils.trimToNull(rawHost);
		if(host == null) return null;
		return hostResolver.resolve(host);
	}
	
	private Map<Integer, SettingValue> getQueuedToRead() {
		return queuedToRead;
	}
	
	private Map<Integer, WritableSetting> getQueuedToSet() {
		return queuedToSet;
	}
	
	private BlockingQueue<SettingValue> getToRead() {
		return toRead;
	}
		
	private BlockingQueue<WritableSetting> getToWrite() {
		return toWrite;
	}
	
	public SettingValue getOismTimeout() {
		return oismTimeout;
	}
	
	public SettingValue getOkpTimeout() {
		return okpTimeout;
	}
	
	public WritableSetting getOfdIP() {
		return ofdIP;
	}

	public WritableSetting getOismIP() {
		return oismIP;
	}
	
	public WritableSetting getOkpIP() {
		return okpIP;
	}
		
	/**
	 * okpPort's device value is the last read queued by requestAll and reads are served first-in
	 * first-out, so its validity is used as the completion marker.
	 */
	public boolean isAllRequested() {
		return okpPort.getKktValue().isValid();
	}
	
	/**
	 * Everything is invalidated before anything is queued, and reads are queued before writes;
	 * since getPacketToSend prefers reads, each write is considered only after the reads queued
	 * ahead of it were handed out.
	 */
	public void requestAll() {
		ofdHost.setValid(false);
		oismHost.setValid(false);
		oismTimeout.setValid(false);
		okpTimeout.setValid(false);
		okpUrl.setValid(false);
		
		ofdIP.getKktValue().setValid(false);
		oismIP.getKktValue().setValid(false);
		kktIP.getKktValue().setValid(false);
		okpIP.getKktValue().setValid(false);
		okpPort.getKktValue().setValid(false);
		
		ofdIP.getCurrentValue().setValid(false);
		oismIP.getCurrentValue().setValid(false);
		kktIP.getCurrentValue().setValid(false);
		okpIP.getCurrentValue().setValid(false);
		okpPort.getCurrentValue().setValid(false);
		
		toRead(ofdHost);
		toRead(oismHost);
		toRead(oismTimeout);
		toRead(okpTimeout);
		toRead(okpUrl);
		
		toRead(ofdIP.getKktValue());
		toRead(oismIP.getKktValue());
		toRead(kktIP.getKktValue());
		toRead(okpIP.getKktValue());
		toRead(okpPort.getKktValue());
		
		toWrite(ofdIP);
		toWrite(oismIP);
		toWrite(kktIP);
		toWrite(okpIP);
		toWrite(okpPort);
	}
	
	private void toWrite(WritableSetting writableSetting) {
		// A setting whose device value or related value was reported unsupported is never queued,
		// so it is never written.
		if((writableSetting.getKktRelatedValue() == null || writableSetting.getKktRelatedValue().isSupported()) && writableSetting.getKktValue().isSupported()) {
			getToWrite().offer(writableSetting);
			model.signalPhysical();
		}
	}
	
	private void toRead(SettingValue readOnlyValue) {
		if(readOnlyValue.isSupported()) {
			getToRead().offer(readOnlyValue);
			model.signalPhysical();
		}
	}
		
	//shift was opened
	public void requestAll(ComPacket openShiftPacket) {
		// Identity comparison: handing in the same packet object again does not re-request
		// everything.
		if(this.openShiftPacket != openShiftPacket) {
			this.openShiftPacket = openShiftPacket;
			requestAll();
		}
	}
	
	public ComPacket getPacketToSend() {
		// Only one request may be in flight; reads take precedence over writes.
		if(!getQueuedToRead().isEmpty() || !getQueuedToSet().isEmpty()) return null;
		 
		ComPacket readPacket = putReadPacketToSend();
		if(readPacket!= null) return readPacket;
		
		ComPacket writePacket = putWritePacketToSend();
		if(writePacket != null) return writePacket;
		
		return null;
	}
	
	private boolean isInternalStatusPacket(ComPacket packet) {
		return packet.getPacketId() == INTERNAL_STATUS_PACKET_ID && "00".equals(packet.getPacketCommand());
	}
	
	private boolean isInternalGetVersionPacket(ComPacket packet, String value) {
		return packet.getPacketId() == INTERNAL_GET_VERSION_PACKET_ID && "02".equals(packet.getPacketCommand())
				&& packet.getPacketValueByIndex(0).equals(value);
	}
	
	private boolean isInternalGetSerialNumberPacket(ComPacket packet, String value) {
		return packet.getPacketId() == INTERNAL_GET_SERIAL_NUMBER_PACKET_ID && "02".equals(packet.getPacketCommand())
				&& packet.getPacketValueByIndex(0).equals(value);
	}

	
	public boolean isShiftOpened() {
		return shiftOpened.get();
	}
	
	public void setShiftOpened(boolean opened) {
		if(shiftOpened.compareAndSet(!opened, opened)) {
			log.debug("Shift state is changed to "+(opened ? "opened":"closed"));
		}
	}

	public Integer getKktVersion() {
		return kktVersion;
	}
	
	/**
	 * Only packets matching the ids this manager uses are remembered, so that their replies reach
	 * the user.
	 */
	public void addUserRequest(ComPacket packet) {
		if(packet.getPacketId() == null) return;

		if(isInternalPacket(packet) || isInternalStatusPacket(packet)) {
			userQueuedToReadAndSet.put(packet.getPacketId(), packet);
		}
	}
	
	private boolean isConfigPacket(ComPacket packet) {
		Integer id = packet.getPacketId();
		String command = packet.getPacketCommand();
		// Config packets are ids 0xE0 to 0xEF with command "11" (read) or "12" (write).
		return id >= 0xE0 && id <=0xEF && ("11".equals(command) || "12".equals(command));
	}

    //return true if user-requested packet
	private boolean removeUserPacket(ComPacket packet) {
		ComPacket userQueuedPacket = userQueuedToReadAndSet.get(packet.getPacketId());
		// Both id and command must match; removal means only the first matching reply is passed to
		// the user.
		if(userQueuedPacket != null && userQueuedPacket.getPacketCommand().equals(packet.getPacketCommand())) {
			userQueuedToReadAndSet.remove(packet.getPacketId());
			log.debug("Ignore answer to user queued packet #{} {}", packet.getPacketId(), packet.getPacketCommand());
			return true;
		}
		return false;
	}
		
	private ComPacket makeWritePacket(int packetId, int index, String value) {
		// Arguments are the index as a decimal string, then "0", then the value.
		return ProxyModel.makeCommand(0x12, packetId, ComPacket.STATUS.END, String.valueOf(index), "0", value);
	}
	
	private ComPacket makeReadPacket(int packetId, int index) {
		return ProxyModel.makeCommand(0x11, packetId, ComPacket.STATUS.END, String.valueOf(index), "0");
	}

	private ComPacket putReadPacketToSend() {
		SettingValue toRead = getToRead().poll();
		if(toRead == null) return null;
		
		log.debug("Requested to read {}", toRead);
		getQueuedToRead().put(toRead.getPacketId(), toRead);
		return makeReadPacket(toRead.getPacketId(), toRead.getIndex());
	}
	
	private ComPacket putWritePacketToSend() {
		WritableSetting toWrite = getToWrite().poll();
		if(toWrite == null) return null;
		
		// The device value has not been read yet, so the setting goes to the back of the queue and
		// nothing is sent this round.
		if(!toWrite.getKktValue().isValid()) {
			toWrite(toWrite);
			return null;
		}
		SettingValue kktRelatedValue = toWrite.getKktRelatedValue();
		if(kktRelatedValue !=null && !kktRelatedValue.isValid()) {
			toWrite(toWrite);
			return null;
		}
		
		// If the computed value is still invalid, for example because resolution failed, the
		// setting is dropped and the next queued write is tried; each recursive call polls one
		// entry, so recursion ends when the queue empties.
		if(!toWrite.getCurrentValue().isValid()) {
			toWrite.computeValue();
			if(!toWrite.getCurrentValue().isValid()) return putWritePacketToSend();
		}
		
		String valueToWrite = toWrite.getCurrentValue().getValue();
		// Nothing is sent when there is no value or the device already holds it.
		if(valueToWrite == null || valueToWrite.equals(toWrite.getKktValue().getValue())) {
			return putWritePacketToSend();
		}
		toWrite.setValueToWrite(valueToWrite);
		
		log.debug("Requested to write {}", toWrite);
		// Keyed by the device value's packet id so the "12" reply with that id finds it.
		getQueuedToSet().put(toWrite.getKktValue().getPacketId(), toWrite);
		return makeWritePacket(toWrite.getKktValue().getPacketId(), toWrite.getKktValue().getIndex(), toWrite.getValueToWrite());
	}
	
	/**
	 * Returns true when the reply is handled here and should be hidden from the user, false when
	 * it should pass through.
	 */
	public boolean processResponse(ComPacket response) {
		
		Integer packetId = response.getPacketId();
		if(packetId == null) return false;
		String packetCommand = response.getPacketCommand();
		
		//status response
		if("00".equals(packetCommand)) {
			// Bit 0x4 of the second value marks an open shift; e.g. a value of 6 (binary 110) sets
			// it.
			int packetValueByIndex = Integer.parseInt(response.getPacketValueByIndex(1));
			if((packetValueByIndex & 0x4) == 0x4) {
				setShiftOpened(true);
			}
			if(packetId == INTERNAL_STATUS_PACKET_ID) {
				return !removeUserPacket(response); //hide from user if not requested
			}
			return false;
		}
		
		if(isInternalGetVersionPacket(response, "2")) {
			// Only the first version reply is stored; later ones are ignored.
			if(kktVersion == null) {
				this.kktVersion = Integer.parseInt(response.getPacketValueByIndex(1));
				log.debug("Set kktVersion: {} to model ", kktVersion);
			}
			return !removeUserPacket(response);//hide from user if not requested
		}
		// Any other non-config packet except serial number replies is passed through untouched.
		if(!isConfigPacket(response) && !isInternalGetSerialNumberPacket(response, "1")) return false;
		
		// Replies to user-sent packets are not applied to the settings.
		if(removeUserPacket(response)) return false;

		if(packetCommand.equals("11")) { //read current settings
			SettingValue requested = getQueuedToRead().remove(packetId);
			// A reply nobody here asked for is still hidden.
			if(requested == null) return true;
			// Marked valid even on error, with a null value, so writes waiting on it are not
			// requeued forever.
			requested.setValid(true);

			if(response.isSuccessResponse()) {
				requested.setValue(response.getPacketValue());
				log.debug("Read setting {}", requested);
			}
			else {
				requested.setValue(null);
				if("03".equals(response.getErrorCodeValue())) { //unsupported
					// Error code "03" marks the setting unsupported, so toRead and toWrite skip it
					// from now on.
					requested.setSupported(false);
					log.debug("Unsupported setting {}", requested);	
				}
				else {
					log.debug("Read setting error {}", requested);
				}
			}
			return true;
		}
		else if(packetCommand.equals("12")) {
			WritableSetting requested = getQueuedToSet().remove(packetId);
			if(requested != null) {
				// A failed write leaves the stored device value unchanged and is not retried here.
				if(response.isSuccessResponse()) {
					requested.getKktValue().setValue(requested.getValueToWrite());
					requested.getKktValue().setValid(true);
					requested.setValueToWrite(null);
					log.debug("Written setting {}", requested);
				}
			}
			return true;
		}
		
		// Reached by serial number replies, which are hidden from the user.
		return true;
	}
	
	private boolean isInternalPacket(ComPacket response) {
		return isConfigPacket(response) 
				|| isInternalGetVersionPacket(response, "022")
				|| isInternalGetSerialNumberPacket(response, "021");
	}
	
	public void refreshIfExpired(SettingValue readOnlyValue) {
		// E.g. with a 60000 ms lifetime, a value last valid 61 s ago is re-read.
		if(System.currentTimeMillis() - readOnlyValue.getLastValidTime() > settingsResultLifetime) {
			refresh(readOnlyValue);
		}
	}
	
	public void refreshIfExpired(WritableSetting writableSetting) {
		if(System.currentTimeMillis() - writableSetting.getLastComputedTime() > settingsResultLifetime) {
			refresh(writableSetting);
		}
	}
	
	private void refresh(SettingValue readOnlyValue) {
		readOnlyValue.setValid(false);
		toRead(readOnlyValue);
	}
	
	public void refresh(WritableSetting writableSetting) {
		// After invalidation the related value and device value are re-read before the write is
		// queued, so putWritePacketToSend requeues the write until both replies arrive.
		writableSetting.invalidateAll();
		requestAll(writableSetting);
	}
	
	private void requestAll(WritableSetting writableSetting) {
		if(writableSetting.getKktRelatedValue() != null) {
			toRead(writableSetting.getKktRelatedValue());
		}
		toRead(writableSetting.getKktValue());
		toWrite(writableSetting);
	}
	
}
