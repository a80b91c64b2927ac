/*
 * Shared state and queues for a proxy that sits between a physical COM device, a virtual COM port,
 * a POS side, a TCP service and an agent. Producers put packets into one queue per destination.
 * Queues read by the physical or virtual worker are paired with a lock and Condition that are
 * signalled after each insert, and those workers poll until the queue is empty. Atomic flags, each
 * backed by a Timer, track TCP read mode, auto-answer, image sending and the exclusive check-mark
 * and fn-key modes. The static makeCommand builds framed packets for the device, and the getters
 * let other components share the same connectors, settings and locks.
 */
package org.quaterix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.quaterix.com.ComConnector;
import org.quaterix.config.ProxyConfig;
import org.quaterix.reader.ByteArray;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.ImagePackageReader;
import org.quaterix.tcp.TCPService;
import org.quaterix.utils.ComUtils;
import org.quaterix.utils.HardwareChecker;
import org.quaterix.utils.PiritCommands;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import ru.vallera.utils.time.Timer;

public class ProxyModel {

	private static final Logger log = LoggerFactory.getLogger(ProxyModel.class);

	private ComConnector physicalConnector;
	private ComConnector virtualConnector;
	private ComConnector posVirtualConnector;
	private TCPService tcpService;

	/**
	 * Filled by sendCommandToVirtual, which then wakes waiters on virtualDataAvailable; drained
	 * with getPacketToVirtual.
	 */
	private BlockingQueue<ComPacket> virtualQueue = new LinkedBlockingQueue<>();
	/**
	 * Bounded by the configured buffer size, so put blocks while it is full. Tail inserts and head
	 * inserts (sendFirstCommandToPhysical) both happen under comThreadReadyLock.
	 */
	public final LinkedBlockingDeque<ComPacket> physicQueue;
	/**
	 * Raw byte frames for the POS and IPCash TCP sides; adding to them signals nothing, so readers
	 * must poll.
	 */
	private LinkedBlockingDeque<byte[]> posQueue = new LinkedBlockingDeque<>();
	private LinkedBlockingDeque<byte[]> posTcpQueue = new LinkedBlockingDeque<>();
	/**
	 * Requests are taken with a one-minute timeout in getPacketToTcp; responses wake the physical
	 * worker and are discarded when TCP read mode is turned off.
	 */
	private BlockingQueue<ComPacket> tcpRequestQueue = new LinkedBlockingQueue<>();
	private BlockingQueue<ComPacket> tcpResponseQueue = new LinkedBlockingQueue<>();

	/**
	 * Adding to fromAgentQueue signals the physical condition; toAgentQueue is only polled.
	 */
	private BlockingQueue<ComPacket> toAgentQueue = new LinkedBlockingQueue<>();
	private BlockingQueue<ComPacket> fromAgentQueue = new LinkedBlockingQueue<>();

	/**
	 * Признак TCP режима
	 */
	private AtomicBoolean tcpMode = new AtomicBoolean(false);
	/**
	 * Turned on by trySwitchToTCPMode and off by turnOffTcpReadMode.
	 */
	private AtomicBoolean autoAnswer = new AtomicBoolean(false);

	private AtomicBoolean isTcpSendInProcess = new AtomicBoolean(false);
	private AtomicBoolean sendImageMode = new AtomicBoolean(false);
	/**
	 * Returned as the AtomicInteger itself, so callers change it in place.
	 */
	private AtomicInteger restImageSize = new AtomicInteger(0);
	private AtomicBoolean frReadyForImage = new AtomicBoolean(false);
	private AtomicBoolean checkMarkMode = new AtomicBoolean(false);
	/**
	 * Id of the packet that enabled check-mark mode; a command 79 response with an equal id ends
	 * the mode.
	 */
	private AtomicReference<Integer> checkMarkCommandPacketId = new AtomicReference<>(null);

	private AtomicBoolean fnKeyMode = new AtomicBoolean(false);
	/**
	 * Command and id of the packet that enabled fn-key mode; isFnKeyResponse requires both to
	 * match.
	 */
	private AtomicReference<String> fnKeyCommand = new AtomicReference<>(null);
	private AtomicReference<Integer> fnKeyPacketId = new AtomicReference<>(null);

	private ImagePackageReader imagePackageReader;

	private boolean startAgent;

	/**
	 * Volatile because these values are written and read from different threads without a lock.
	 */
	private volatile int deviceStatus;
	private volatile int cashDrawerStatus;

	private HardwareChecker hardwareChecker;

	private String logMark;
	private String printerSerialNumber;
	private int instanceNumber;

	private AtomicBoolean stopAgentTechProcess = new AtomicBoolean(true);

	/**
	 * Lowest KKT version for which isAgentSupportedByKkt returns true.
	 */
	private static final int PiritAgentVersionBarrier = 565;

	/**
	 * Restarted by every virtual command; isNoTcpModeTimeoutExpired reports its expiry, and its
	 * start time is used by isKktAnswerExpired.
	 */
	private final Timer lastCommandTimer = Timer.expired(Duration.ofSeconds(2));
	private final Timer lastCommandResponseTimer = Timer.expired(Duration.ofSeconds(10));

	/**
	 * Restarted only by non-status commands, so a stream of status polls alone lets it expire.
	 */
	private final Timer lastNonStatusCommandTimer = Timer.expired(Duration.ofSeconds(5));

	/**
	 * Restarted when the matching mode is switched on; deactivateExpiredModes checks the
	 * check-mark and fn-key timers.
	 */
	private final Timer imgModeTimer = Timer.expired(Duration.ofSeconds(5));
	private final Timer checkMarkTimer = Timer.expired(Duration.ofSeconds(5));
	private final Timer fnKeyTimer = Timer.expired(Duration.ofSeconds(35));

	/**
	 * Physical worker wake-up: signalled after inserts into physicQueue, tcpResponseQueue and
	 * fromAgentQueue.
	 */
	private final ReentrantLock comThreadReadyLock = new ReentrantLock();
	private final Condition dataAvailable = comThreadReadyLock.newCondition();

	private final ReentrantLock virtualThreadReadyLock = new ReentrantLock();
	private final Condition virtualDataAvailable = virtualThreadReadyLock.newCondition();
	private final SettingsManager settings;
	private final ModeManager modeManager;
	private SingleQuateRixApiImpl quateRixApi;

	/**
	 * proxyConfig may be null and then defaults apply; physicalConnector must not be null because
	 * its port name is read. SettingsManager receives this while the fields assigned after it are
	 * still unset.
	 */
	public ProxyModel(ComConnector physicalConnector, ComConnector virtualConnector, String logMark,
			String printerSerialNumber, ProxyConfig proxyConfig) {
		log.debug("Create ProxyModel {}", logMark);
		// Example: a configured size of 0 or -1 gives capacity Integer.MAX_VALUE; 500 gives a
		// deque that blocks on the 501st pending packet.
		int bufferSize = proxyConfig != null && proxyConfig.getBufferSize() > 0
				? proxyConfig.getBufferSize()
				: Integer.MAX_VALUE;
		// Config gives seconds; for example 30 becomes 30000 ms.
		long settingsResultLifetime = TimeUnit.SECONDS
				.toMillis(proxyConfig != null ? proxyConfig.getSettingsResultLifetime()
						: ProxyConfig.DEFAULT_SETTINGS_RESULT_LIFETIME);
		settings = new SettingsManager(CommonResources.getInstance().getHostResolver(), settingsResultLifetime, this);
		modeManager = new ModeManager(proxyConfig, settings);
		physicQueue = new LinkedBlockingDeque<>(bufferSize);
		this.physicalConnector = physicalConnector;
		this.virtualConnector = virtualConnector;
		this.logMark = logMark;
		this.printerSerialNumber = printerSerialNumber;
		imagePackageReader = ImagePackageReader.getInstance();
		hardwareChecker = new HardwareChecker(physicalConnector.getPortName(), this);
	}

	public ReentrantLock getComThreadReadyLock() {
		return comThreadReadyLock;
	}

	public Condition getDataAvailable() {
		return dataAvailable;
	}

	public ReentrantLock getVirtualThreadReadyLock() {
		return virtualThreadReadyLock;
	}

	public Condition getVirtualDataAvailable() {
		return virtualDataAvailable;
	}

	/**
	 * signalAll is called while holding the lock, as Condition requires, otherwise it throws
	 * IllegalMonitorStateException.
	 */
	public void signalVirtual() {
		virtualThreadReadyLock.lock();
		try {
			virtualDataAvailable.signalAll();
		} finally {
			virtualThreadReadyLock.unlock();
		}
	}

	public void signalPhysical() {
		comThreadReadyLock.lock();
		try {
			dataAvailable.signalAll();
		} finally {
			comThreadReadyLock.unlock();
		}
	}

	public ModeManager getModeManager() {
		return modeManager;
	}

	/**
	 * Every command restarts the 2-second timer; only non-status commands restart the 5-second
	 * one.
	 */
	public void onNewVirtualCommand(String packetCommand) {
		lastCommandTimer.restart();
		if (isNotStatusCommand(packetCommand)) {
			lastNonStatusCommandTimer.restart();
		}
	}

	/**
	 * Only "81" and "04" count as status commands; null counts as non-status.
	 */
	public boolean isNotStatusCommand(String packetCommand) {
		return !"81".equals(packetCommand) && !"04".equals(packetCommand);
	}

	/**
	 * Null packet or null command gives false; command "02" qualifies only with value "027".
	 */
	public boolean isFnSafeCommand(ComPacket packet) {
		if (packet == null) {
			return false;
		}
		final String packetCommand = packet.getPacketCommand();
		if (packetCommand == null) {
			return false;
		}
		if (PiritCommands.FN_SAFE_COMMANDS.contains(packetCommand)) {
			return true;
		}

		if ("02".equals(packetCommand)
				&& "027".equals(packet.getPacketValue())) {
			return true;
		}
		return false;
	}

	/**
	 * True when no command came for 2 seconds, or only status commands came for 5 seconds.
	 */
	public boolean isNoTcpModeTimeoutOrStatusOnlyExpired() {
		return isNoTcpModeTimeoutExpired() || lastNonStatusCommandTimer.isExpired();
	}

	public boolean isNoTcpModeTimeoutExpired() {		
		return lastCommandTimer.isExpired();
	}

	public boolean isStopAgentTechProcess() {
		return stopAgentTechProcess.get();
	}

	public void setStopAgentTechProcess(boolean stopAgentTechProcess) {
		this.stopAgentTechProcess.set(stopAgentTechProcess);
	}

	public int getInstanceNumber() {
		return instanceNumber;
	}

	public void setInstanceNumber(int instanceNumber) {
		this.instanceNumber = instanceNumber;
	}

	public String getPrinterSerialNumber() {
		return printerSerialNumber;
	}

	public HardwareChecker getHardwareChecker() {
		return hardwareChecker;
	}

	public void setPosVirtualConnector(ComConnector posVirtualConnector) {
		this.posVirtualConnector = posVirtualConnector;
	}

	/**
	 * Returns null while the version is unknown, so callers can tell "unknown" from "unsupported".
	 * Example: 564 gives false and 565 gives true.
	 */
	public Boolean isAgentSupportedByKkt() {
		if (settings.getKktVersion() == null) {
			return null;
		}
		return settings.getKktVersion() >= PiritAgentVersionBarrier;
	}

	public boolean isAutoAnswerMode() {		
		return autoAnswer.get();
	}

	public void setAutoAnswerMode(boolean autoAnswer) {		
		// compareAndSet(!v, v) succeeds only when the value actually changes, so the log line
		// appears once per transition. The same pattern is used for the other flags.
		if (this.autoAnswer.compareAndSet(!autoAnswer, autoAnswer)) {
			log.debug("autoAnswer set to {}", autoAnswer);
		}
	}

	public boolean isImageModeExpired() {
		return imgModeTimer.isExpired();
	}

	public boolean isCheckMarkModeExpired() {
		return checkMarkTimer.isExpired();
	}

	public boolean isFnKeyModeExpired() {
		return fnKeyTimer.isExpired();
	}

	public String getLogMark() {
		return logMark;
	}

	public int getDeviceStatus() {
		return deviceStatus;
	}

	public void setDeviceStatus(int deviceStatus) {
		this.deviceStatus = deviceStatus;
	}

	public int getCashDrawerStatus() {
		return cashDrawerStatus;
	}

	public void setCashDrawerStatus(int cashDrawerStatus) {
		this.cashDrawerStatus = cashDrawerStatus;
	}

	public Integer getKktVersion() {
		return settings.getKktVersion();
	}

	public ComConnector getPhysicalConnector() {
		return physicalConnector;
	}

	public ComConnector getVirtualConnector() {
		return virtualConnector;
	}

	public ComConnector getPosVirtualConnector() {
		return posVirtualConnector;
	}

	/**
	 * If the mode already has the requested value, nothing changes, so a repeated enable neither
	 * replaces the stored id nor restarts the timer.
	 */
	public void setCheckMarkMode(boolean mode, Integer packetId) {
		if (!checkMarkMode.compareAndSet(!mode, mode)) {
			return;
		}
		log.debug("Set checkMarkMode to {}", mode);
		checkMarkCommandPacketId.set(packetId);
		if (mode) {
			resetCheckMarkTimeout();
		}
	}

	public boolean isCheckMarkCommand(ComPacket packet) {
		return "79".equals(packet.getPacketCommand())
				&& "791".equals(packet.getPacketValue());
	}

	/**
	 * When no id is stored, equals(null) yields false, so nothing matches.
	 */
	public boolean isCheckMarkResponse(ComPacket packet) {
		return "79".equals(packet.getPacketCommand())
				&& packet.getPacketId().equals(checkMarkCommandPacketId.get());
	}

	public boolean isCheckMarkMode() {
		return checkMarkMode.get();
	}

	/**
	 * A null packet leaves the previously stored command and id in place.
	 */
	public void setFnKeyMode(boolean mode, ComPacket packet) {
		if (!fnKeyMode.compareAndSet(!mode, mode)) {
			return;
		}
		log.debug("Set fn key mode to {}", mode);
		if (packet != null) {
			fnKeyCommand.set(packet.getPacketCommand());
			fnKeyPacketId.set(packet.getPacketId());
		}
		if (mode) {
			resetFnKeyTimeOut();
		}
	}

	/**
	 * True for command "23", a shift-opening document, or command "79" with value "7953".
	 */
	public boolean isFnKeyModeCommand(ComPacket packet) {
		final String cmd = packet.getPacketCommand();
		return "23".equals(cmd) || isShiftOpenerDocument(packet)
				|| "79".equals(cmd) && "7953".equals(packet.getPacketValue());
	}

	/**
	 * Always false once the shift is open. For command 30, the first value after the command is
	 * parsed as a decimal integer and its low four bits give the document type, e.g. "3018" gives
	 * "18", which is 0x12, type 2. A
	 * non-numeric value makes parseInt throw.
	 */
	public boolean isShiftOpenerDocument(ComPacket packet) {
		if (getSettings().isShiftOpened()) {
			return false;
		}
		final String cmd = packet.getPacketCommand();
		if (cmd == null) {
			return false;
		}
		if (cmd.equals("58")) {
			return true;
		}
		if (cmd.equals("30")) {
			int docType = Integer.parseInt(packet.getPacketValueByIndex(0).substring(2)) & 0x0F;
			return (docType == 2 || docType == 3 || docType == 6 || docType == 7);
		}
		return false;
	}

	/**
	 * Requires a non-null command on the packet; both command and id must equal those of the
	 * packet that enabled the mode.
	 */
	public boolean isFnKeyResponse(ComPacket packet) {
		return packet.getPacketCommand()
				.equals(fnKeyCommand.get())
				&& packet.getPacketId().equals(fnKeyPacketId.get());
	}

	public boolean isFnKeyMode() {
		return fnKeyMode.get();
	}

	public boolean isSendImageMode() {
		return sendImageMode.get();
	}

	/**
	 * The agent is kept off the device while an image is sent or an exclusive mode is on.
	 */
	public boolean isAvailableToAgent() {
		return !isSendImageMode() && !isExclusiveModeActive();
	}

	/**
	 * Disabling always clears the image buffer and the ready flag, even when the mode was already
	 * off; the timer restarts only on a real switch to on.
	 */
	public void setSendImageMode(boolean sendImageMode) {
		if (!sendImageMode) {
			imagePackageReader.getImageBuffer().clear();
			setFrReadyForImage(false);
		}
		if (!this.sendImageMode.compareAndSet(!sendImageMode, sendImageMode)) {
			return;
		}
		log.debug("Set sendImageMode to {}", sendImageMode);
		if (sendImageMode) {
			resetImageModeTimeOut();
		}
	}

	public AtomicInteger getRestImageSize() {
		return restImageSize;
	}

	public boolean isFrReadyForImage() {
		return frReadyForImage.get();
	}

	public void setFrReadyForImage(boolean frReadyForImage) {
		if (this.frReadyForImage.compareAndSet(!frReadyForImage, frReadyForImage)) {
			log.debug("Set frReadyForImage to {}", frReadyForImage);
		}
	}

	public void resetImageModeTimeOut() {		
		imgModeTimer.restart();
	}

	public void resetFnKeyTimeOut() {		
		fnKeyTimer.restart();
	}

	public void resetCheckMarkTimeout() {		
		checkMarkTimer.restart();
	}

	public BlockingQueue<ByteArray> getImageBuffer() {
		return imagePackageReader.getImageBuffer();
	}

	/**
	 * Returns null when the buffer is empty.
	 */
	public ByteArray pollImageBuffer() {
		log.debug("PollImageBuffer size: {}" , imagePackageReader.getImageBuffer().size());
		return imagePackageReader.getImageBuffer().poll();
	}

	public boolean isStartAgent() {
		return startAgent;
	}

	public void setStartAgent(boolean startAgent) {
		this.startAgent = startAgent;
	}

	public void responseTCP(ComPacket packet) {
		tcpResponseQueue.add(packet);
		signalPhysical();
	}

	/**
	 * TCP mode is forced off unless the command timers allow it and nothing is pending for the
	 * device. Example: status polls every second keep the 2-second timer fresh, but after 5
	 * seconds with no other command the second timer expires and the switch can proceed.
	 */
	public void trySwitchToTCPMode() {
		if (!isNoTcpModeTimeoutOrStatusOnlyExpired()) {
			setTcpMode(false);
			log.info("TCP mode off because last command timer not expired");
			return;
		}

		if (!physicQueue.isEmpty()) {
			setTcpMode(false);
			log.info("TCP mode off because physicQueue isn`t empty: {}", physicQueue.peek());
			return;
		}		
		
		setAutoAnswerMode(true);
		setTcpMode(true);
	}

	/**
	 * Queues the DC3 packet at the tail, clears both flags, drops unread TCP responses, then
	 * pauses 100 ms. On interrupt the interrupt flag is restored.
	 */
	public void turnOffTcpReadMode() {
		log.debug("turnOffTcpReadMode");
		sendStopTcp();
		setTcpMode(false);
		setAutoAnswerMode(false);

		if (!tcpResponseQueue.isEmpty()) {
			log.debug("tcpResponseQueue cleared {}" , tcpResponseQueue.size());
			tcpResponseQueue.clear();
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException ex) {
			log.error("", ex);
			Thread.currentThread().interrupt();
		}
	}

	private void setTcpMode(boolean newValue) {
		if (tcpMode.compareAndSet(!newValue, newValue)) {
			log.debug("tcpMode set to {}", newValue);
		}
	}

	/**
	 * An interrupt during put restores the interrupt flag and is rethrown as an unchecked
	 * IllegalStateException.
	 */
	public void sendCommandToPhysical(ComPacket packet) {
		comThreadReadyLock.lock();
		try {
			physicQueue.put(packet);
			dataAvailable.signalAll();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		} finally {
			comThreadReadyLock.unlock();
		}
	}

	public void sendStopTcp() {
		log.debug("SendStopTcp");
		sendCommandToPhysical(ComPacket.DC3_PACKET);
	}

	/**
	 * Inserted at the head, so it is sent before anything already queued.
	 */
	public void sendFirstStopTcp(String reason) {
		log.debug("Ignore new TCP requests: {}", reason);
		sendFirstCommandToPhysical(ComPacket.DC3_PACKET);
	}

	public void sendFirstCommandToPhysical(ComPacket packet, String message) {
		log.debug("Send first to physical ({}): {}", message, packet);
		sendFirstCommandToPhysical(packet);
	}

	public void sendFirstCommandToPhysical(ComPacket packet) {
		comThreadReadyLock.lock();
		try {
			physicQueue.putFirst(packet);
			dataAvailable.signalAll();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		} finally {
			comThreadReadyLock.unlock();
		}
	}

	public void sendCommandToVirtual(ComPacket packet) {
		virtualQueue.add(packet);
		signalVirtual();
	}

	/**
	 * No signal is raised; the consumer has to poll.
	 */
	public void sendCommandToPos(byte[] packet) {
		posQueue.add(packet);
	}

	public void sendCommandToIPCashTcp(byte[] packet) {
		posTcpQueue.add(packet);
	}

	public void sendCommandToTCP(ComPacket packet) {
		tcpRequestQueue.add(packet);
	}

	public void addPacketToAgent(ComPacket packet) {
		toAgentQueue.add(packet);
	}

	public int getQueueToAgentSize() {
		return toAgentQueue.size();
	}

	public ComPacket getPacketToAgent() {
		return toAgentQueue.poll();
	}

	public void addPacketFromAgent(ComPacket packet) {
		comThreadReadyLock.lock();
		try {
			fromAgentQueue.add(packet);
			dataAvailable.signalAll();
		} finally {
			comThreadReadyLock.unlock();
		}
	}

	public boolean hasFromAgent() {
		return !fromAgentQueue.isEmpty();
	}

	public ComPacket getPacketFromAgent() {
		return fromAgentQueue.poll();
	}

	public ComPacket pollPacketToPhysic() {
		return physicQueue.poll();
	}

	public boolean hasPacketToPhysic() {
		return !physicQueue.isEmpty();
	}

	public ComPacket getPacketToVirtual() {
		return virtualQueue.poll();
	}

	public boolean hasPacketToVirtual() {		
		return !virtualQueue.isEmpty();
	}

	public byte[] getCommandToPos() {
		return posQueue.poll();
	}
	public byte[] getCommandToIPCashTcp() {
		return posTcpQueue.poll();
	}

	public ComPacket getTcpResponsePacket() {
		return tcpResponseQueue.poll();
	}

	/**
	 * Returns null if no request arrives within one minute.
	 */
	public ComPacket getPacketToTcp() throws InterruptedException {
		return tcpRequestQueue.poll(1, TimeUnit.MINUTES);
	}

	public boolean isTcpReadMode() {		
		return tcpMode.get();
	}

	/**
	 * Created lazily on first use and then reused.
	 */
	private static ComPacket errorComPacket = null;
	private static ComPacket checkKKTVerisonPacket = null;

	/**
	 * Frame layout: STX (2), "PIRI", low byte of packetId, command as two hex digits, parameters
	 * joined with 0x1C, ETX, then the CRC of everything before it. Example: command 2, id 5, param
	 * "2" gives 02 "PIRI" 05 "02" "2" 03 + CRC. Command 0x84 becomes "84".
	 */
	public static ComPacket makeCommand(int command, int packetId, ComPacket.STATUS status, String... params) {
		try {
			String commandString = String.format("%02X", command);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(2);
			writePrefix(baos);

			baos.write(packetId & 0xff);
			baos.write(commandString.getBytes());

			if (params != null && params.length > 0) {
				StringBuilder sb = new StringBuilder();
				for (String param : params) {
					if (sb.length() > 0) {
						sb.append('\u001c');
					}
					sb.append(param);
				}
				baos.write(sb.toString().getBytes());
			}

			// 03 is an octal literal equal to 3, the ETX byte.
			baos.write(03);
			baos.write(ComUtils.createCrc(baos.toByteArray()).getBytes());
			return new ComPacket(baos.toByteArray(), status, packetId, commandString);
		} catch (IOException ex) {
			throw new IllegalStateException("Unexpected IO exception on ByteArrayOutputStream", ex);
		}
	}

	private static void writePrefix(OutputStream os) throws IOException {
		os.write("PIRI".getBytes());
	}

	/**
	 * The version packet is built once and cached; the device-info packet is rebuilt on every
	 * call.
	 */
	public void sendCheckKKTVersion() {
		if (checkKKTVerisonPacket == null) {
			checkKKTVerisonPacket = makeGetVersionComPacket();
		}
		sendCommandToPhysical(checkKKTVerisonPacket);
		//Device info
		sendCommandToPhysical(makeGetDevInfoComPacket());
	}

	private ComPacket makeGetVersionComPacket() {
		return makeCommand(2, SettingsManager.INTERNAL_GET_VERSION_PACKET_ID, ComPacket.STATUS.END, "2");
	}

	public static ComPacket makeGetDevInfoComPacket() {
		return makeCommand(0, SettingsManager.INTERNAL_STATUS_PACKET_ID, ComPacket.STATUS.END);
	}

	private static ComPacket makeOFDErrorComPacket() {
		return makeCommand(0x84, SettingsManager.INTERNAL_TCP_RESULT_PACKET_ID, ComPacket.STATUS.TCP, "0");
	}

	/**
	 * No error packet is sent during an exclusive mode or outside TCP read mode.
	 */
	public void sendFailTcpCommandToPhysic() {
		if (isCheckMarkMode() || isFnKeyMode() || !isTcpReadMode()) {
			return;
		}

		sendCommandToPhysical(getTcpErrorPacket());
	}

	private static ComPacket getTcpErrorPacket() {
		if (errorComPacket == null) {
			errorComPacket = makeOFDErrorComPacket();
		}
		return errorComPacket;
	}

	public void tcpSendInProcess(boolean value) {
		isTcpSendInProcess.set(value);
	}

	public boolean isTcpSendInProcess() {
		return isTcpSendInProcess.get();
	}

	public void setLogMarkMdc() {
		MDC.put("MARK", logMark);
	}

	public void setLogMarkMdc(String suffix) {
		MDC.put("MARK", logMark + suffix);
	}

	/**
	 * Polls every 200 ms with no upper limit; only an interrupt ends the wait early.
	 */
	public void waitForFRConnected() throws InterruptedException {
		if (getHardwareChecker().isFiscalPrinterConnected()) {
			return;
		}
		log.debug("Wait for device connected... ");
		while (!getHardwareChecker().isFiscalPrinterConnected()) {
			Thread.sleep(200);
		}
		log.debug("Device connected");
	}

	public void setTcpService(TCPService tcpService) {
		this.tcpService = tcpService;
	}

	public TCPService getTcpService() {
		return tcpService;
	}

	/**
	 * At most one mode is cleared per call; fn-key expiry is checked only when check-mark mode was
	 * not cleared.
	 */
	public void deactivateExpiredModes() {
		if (isCheckMarkMode() && isCheckMarkModeExpired()) {
			log.debug("checkMarkMode expired");
			setCheckMarkMode(false, null);
			return;
		}
		if (isFnKeyMode() && isFnKeyModeExpired()) {
			log.debug("fn key mode expired");
			setFnKeyMode(false, null);
		}
	}

	public boolean isExclusiveModeActive() {
		return isCheckMarkMode() || isFnKeyMode();
	}

	/**
	 * Returns true when this response closed an exclusive mode.
	 */
	public boolean processResponseOnExclusiveMode(ComPacket result) {
		if (isCheckMarkMode() && isCheckMarkResponse(result)) {
			setCheckMarkMode(false, null);
			return true;
		}
		if (isFnKeyMode() && isFnKeyResponse(result)) {
			setFnKeyMode(false, null);
			return true;
		}
		return false;
	}

	public SettingsManager getSettings() {
		return settings;
	}

	public void setQuateRixApi(SingleQuateRixApiImpl quateRixApi) {
		this.quateRixApi = quateRixApi;
	}

	public SingleQuateRixApiImpl getQuateRixApi() {
		return quateRixApi;
	}

	public void resetKktAnswerTimeout() {
		lastCommandResponseTimer.restart();
	}

	/**
	 * A start time of 0 is treated as never started and gives false. Example: answer 1 s, command
	 * window 3 s, response at t=0, command at t=2 s, now t=4 s: the gap is 2 s (at least 1), the
	 * command is 2 s old (at most 3) and the response is 4 s old (at least 3), so the result is
	 * true.
	 */
	public boolean isKktAnswerExpired(long answerTimeoutNs, long lastCommandTimeoutNs) {
		long lastResponse = lastCommandResponseTimer.getStartNanos();
		long lastCommand = lastCommandTimer.getStartNanos();
		if (lastResponse == 0 || lastCommand == 0) {
			return false;
		}
		long lastDifference = lastCommand - lastResponse;
		return lastDifference >= answerTimeoutNs
				&& System.nanoTime() - lastCommand <= lastCommandTimeoutNs
				&& System.nanoTime() - lastResponse >= lastCommandTimeoutNs;
	}

}
