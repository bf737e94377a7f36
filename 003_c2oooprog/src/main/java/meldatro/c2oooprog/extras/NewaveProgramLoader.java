package meldatro.c2oooprog.extras;

import meldatro.c2oooprog.ProgramLoaderBase;
import meldatro.c2oooprog.sim.SimNewaveTarget;
import meldatro.codelink.CLExceptions;
import meldatro.codelink.CLMessage;
import meldatro.codelink.CLMessageCodec;
import meldatro.serial.ManagedSerialPort;
import meldatro.serial.SerialPortClient;
import meldatro.serial.SerialPortManager;
import meldatro.simlink.SimSerialPort;
import meldatro.tools.AppIO;
import meldatro.tools.ApplicationOutput;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Program/erase loader for targets running the Newave bootloader firmware,
 * talking to the target over a serial port.
 */

public class NewaveProgramLoader extends ProgramLoaderBase implements
		SerialPortClient {

	AppIO app;
	int PING_DELAY_MS = 100;
	int UNLOCK_REPONSE_MS = 100;
	int ERASE_RESPONSE_MS = 10000;
	int CONNECT2_RESPONSE_MS = 100;
	int DOWNLOAD_RESPONSE_TIMEOUT_MS = 500;

	int txPauseMS;
	int stepTimeoutMS;
	int pingAttempts;
	Map<String, int[]> linesMap1;
	Map<String, int[]> linesMap2;
	int totalLines = 0;
	int linesSent = 0;
	int keys[];
	int sectorMask = 0;
	Long baddress = null;
	
	SimNewaveTarget simBootloader;
	
	/** Port for serial communications */
	public ManagedSerialPort serialPort;

	/** Receive thread */
	MessageReceiveThread rxThread;

	/** Counts attempts and provides timing to connect to bootloader */
	public PrimitiveThread pThread;

	/** Serial port input datagram assembly */
	private CLMessageCodec rlInCodec = new CLMessageCodec();

	/** Whenever this object is notified a message has been received */
	Object notifier = new Object();

	/* Commands */
	public static final int REMOTE_ECHO_CMD = 0xD0;
	public static final int REMOTE_ERASE_FLASH_CMD = 0xD1;
	public static final int REMOTE_PROGR_FLASH_CMD = 0xD2;
	public static final int REMOTE_BRANCH_CMD = 0xD3;
	public static final int REMOTE_UNLOCK_FLASH_CMD = 0xD4;
	public static final int REMOTE_PROGR_FLASH32_CMD = 0xD5;
	public static final int REMOTE_GET_CHIP_ID = 0xd6;
	public static final int REMOTE_GET_FLASH_API_VER = 0xd7;
	public static final int REMOTE_RESET_CMD = 0xd8;

	public static final int REMOTE_CRC_ERROR = 0xFD;
	public static final int REMOTE_OVERFLOW_ERROR = 0xFC;
	public static final int REMOTE_NEGATIVE_ACKNOWLEDGE = 0x7F;

	final boolean VERBOSE_MODE = false;

	public NewaveProgramLoader() {

	}

	/*
	 * Stop the running task and threads, and release the serial port.
	 */
	public void close() {
		stop();

		if (pThread != null) {
			// Setting forceStop alone would leave the thread asleep for up to pauseTime, up to 10
			// s while erasing. The notify wakes it so join() returns promptly.
			pThread.forceStop = true;
			try {
				synchronized (notifier) {
					notifier.notifyAll();
				}
				pThread.join();
			} catch (InterruptedException e) {
			}
		}

		if (rxThread != null) {
			rxThread.stopRequest = true;
			try {
				rxThread.join();
			} catch (InterruptedException e) {
			}
		}

		if (simBootloader != null)
			simBootloader.close();

		// The port is closed last, after both threads have ended, so neither touches it once
		// closed.
		if (serialPort != null) {
			try {
				serialPort.close();
				serialPort = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * Open this object to facilitate communications with the serial port. You
	 * will need to close this object before exiting your application by
	 * calling close(). This is is only required to be called once, after which
	 * the program loader can be used arbitrarily.
	 */
	public boolean open(String portName, int baudRate, int stepTimeoutMS) {
		this.stepTimeoutMS = stepTimeoutMS;
		// One ping is sent per PING_DELAY_MS wait, so the attempt count spreads the step timeout
		// over pings: 2000 ms gives 20 pings. A timeout below 100 ms gives 0, and the connect step
		// then reports "no response" on its first idle pass.
		pingAttempts = stepTimeoutMS / PING_DELAY_MS;

		/*
		 * Retrieve the singleton instance of requested port. Different options
		 * for different platforms
		 */
		if (portName.equals("sim")) {
			// "sim" selects a simulated port and starts a simulated target to answer it.
			serialPort = SimSerialPort.getPort("SimPortClient");
			simBootloader = new SimNewaveTarget();
			simBootloader.open();
		} else {
			serialPort = SerialPortManager.getPort(portName);
		}

		if (serialPort == null)
			return false;

		try {
			serialPort.open(baudRate, 8, 1, 0, this);
			rxThread = new MessageReceiveThread();
			rxThread.start();
			return true;

		} catch (IOException e) {
			e.printStackTrace();
			ApplicationOutput.println("Could not open port because "
					+ e.getMessage());
			return false;
		}
	}

	/* ProgramLoaderBase.program() for details. */
	public boolean program(Map<String, Object> map, AppIO appIO) {
		int[] k = null;
		Integer m = null;

		if (map != null) {
			// Entries must have these types ("keys" int[], "sectormask" Integer, "baddr" Long) or
			// the casts throw.
			k = (int[]) map.get("keys");
			m = (Integer) map.get("sectormask");
			this.baddress = (Long)map.get("baddr");
		}
		if (k == null)
			k = new int[0];
		// Without a "sectormask" entry all 16 low sectors are erased.
		int km = 0xffff;
		if (m != null)
			km = (int) m;

		app = appIO;
		keys = k;
		sectorMask = km;

		start();

		return true;
	}

	/*
	 * Supply the linesets to the conditioner. Must be called prior to calling
	 * start().
	 */
	public void loadData(Map<String, int[]> phase1Data,
			Map<String, int[]> phase2Data) {
		linesMap2 = createLinesMap(phase2Data);

		if (phase1Data != null) {
			linesMap1 = createLinesMap(phase1Data);
			// totalLines is the denominator for the progress fraction in updateLinesSent().
			totalLines = linesMap1.size() + linesMap2.size();
		} else {
			linesMap1 = null;
			totalLines = linesMap2.size();
		}
	}

	/* Configure the conditioner's timing. */
	public void configureTiming(int modifyTimeMS, int txTimeMS) {
		txPauseMS = txTimeMS;
	}

	/* Handle the output a status message */
	public void statusWrite(String str) {
		app.statusWrite(str);
	}

	/* Error messages */
	public void signal(String msg) {

		app.signal(msg);

	}

	/* Update progress display */
	public void updateLinesSent() {
		linesSent++;

		app.updateProcess(((double) linesSent) / totalLines);
	}

	/* Debug messages */
	public void debugWriteLn(String msg) {
		app.debugWriteLn(msg);
	}

	/*
	 * Hook for a preparation step prior to connecting.
	 */
	public void performConnect1Action() {

	}

	/*
	 * Attempt to connect to the bootloader and read the chip ID.
	 */
	public void launchConnect1Task() {
		performConnect1Action();
		synchronized (processStatus) {
			// Status -1 marks a step in progress. The threads end it with 0 for success, 1 for a
			// target-reported error or 99 for no response.
			processStatus.status = -1;
			Connect1Thread ct1 = new Connect1Thread(processStatus,
					PING_DELAY_MS);
			// Kept so close() can stop and join whichever step thread is current.
			pThread = ct1;
			ct1.configure(pingAttempts);
			ct1.start();
			processStatus.notifyAll();
		}
	}

	/*
	 * Send the unlock keys and check that the target accepts them.
	 */
	public void launchUnlockTask() {
		synchronized (processStatus) {
			processStatus.status = -1;
			UnlockThread ut = new UnlockThread(processStatus,
					UNLOCK_REPONSE_MS);
			pThread = ut;
			ut.start();
			processStatus.notifyAll();
		}
	}

	/* Download data the lower segment(s) of memory */
	public void launchDownloadTask() {
		synchronized (processStatus) {
			processStatus.message = "";
			// Without phase-1 data this step succeeds at once with status 0.
			if (linesMap1 != null) {
				processStatus.status = -1;
				DownloadThread dt = new DownloadThread(processStatus,
						DOWNLOAD_RESPONSE_TIMEOUT_MS);
				pThread = dt;
				DownloadThread dt1 = dt;
				dt1.configure(linesMap1);
				dt1.start();
			} else {
				processStatus.status = 0;
			}
			processStatus.notifyAll();
		}
	}

	/* Obtain API Version */
	public void launchConnect2Task() {

		synchronized (processStatus) {
			processStatus.status = -1;
			Connect2Thread ct2 = new Connect2Thread(processStatus,
					CONNECT2_RESPONSE_MS);
			pThread = ct2;
			ct2.start();
			processStatus.notifyAll();
		}
	}

	/*
	 * Erase the sectors selected by the sector mask.
	 */
	public void launchEraseTask() {
		synchronized (processStatus) {
			processStatus.message = "";
			// A zero sector mask skips erasing and reports success.
			if (sectorMask != 0) {
				processStatus.status = -1;
				EraseThread et = new EraseThread(processStatus,
						ERASE_RESPONSE_MS);
				pThread = et;
				EraseThread et1 = et;
				et1.configure(sectorMask);
				et1.start();
			} else {
				processStatus.status = 0;
			}
			processStatus.notifyAll();
		}
	}

	/* Download data the upper segment(s) of memory */
	public void launchProgramTask() {
		synchronized (processStatus) {
			processStatus.message = "";
			processStatus.status = -1;
			DownloadThread dt = new DownloadThread(processStatus,
					DOWNLOAD_RESPONSE_TIMEOUT_MS);
			pThread = dt;
			DownloadThread dt1 = dt;
			dt1.configure(linesMap2);
			dt1.start();
			processStatus.notifyAll();
		}
	}

	/*
	 * Reset the module with a DTR/RTS pulse sequence.
	 */
	public void launchResetTask() {

		try {
			// Holding this monitor is required for wait(), which here serves only as a 400 ms
			// delay between line changes, about 1.2 s in all.
			synchronized (this) {
				serialPort.setDTR(true);
				this.wait(400);
				serialPort.setRTS(false);
				this.wait(400);
				serialPort.setDTR(false);

				this.wait(400);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// The reset step reports success even when a line change failed.
		synchronized (processStatus) {
			processStatus.status = 0;
			processStatus.message = "";
			processStatus.notifyAll();
		}

	}

	/*
	 * Depending on program address, create a message and encode the message,
	 * returning a map of integer arrays.
	 */
	public Map<String, int[]> createLinesMap(Map<String, int[]> linesMap) {
		// A HashMap, so lines are later sent in its iteration order, not in address order.
		Map<String, int[]> linesMap_ = new HashMap<String, int[]>();

		int cc = 1;
		CLMessage clm;
		for (String bc : linesMap.keySet()) {
			cc++;
			int[] data = linesMap.get(bc);

			long baddr = Long.parseLong(bc);

			// Addresses above 16 bits use the 32-bit command with the address split into two
			// words. 0x12345 becomes arg0 0x1 and arg1 0x2345, followed by the data words.
			if (baddr > 0xffff) {
				// Create new 32 bit Command:
				clm = new CLMessage(2 + data.length, REMOTE_PROGR_FLASH32_CMD);
				clm.setArg(0, (int) (baddr >> 16));
				clm.setArg(1, (int) (baddr & 0xffff));
				for (int i = 0; i < data.length; i++) {
					clm.setArg(i + 2, data[i]);
				}
			} else {
				// Create new 16 bit command:
				clm = new CLMessage(1 + data.length, REMOTE_PROGR_FLASH_CMD);
				clm.setArg(0, (int) baddr);
				for (int i = 0; i < data.length; i++) {
					clm.setArg(i + 1, data[i]);
				}
			}

			// Encode message and store in return value:
			try {
				// A line that fails to encode is left out of the map. It is then neither sent nor
				// counted in totalLines.
				linesMap_.put(bc, CLMessageCodec.encodeMessage(clm));
			} catch (CLExceptions.ValueOutOfRangeException e) {
				e.printStackTrace();
			} catch (CLExceptions.BufferOverflowException e) {
				e.printStackTrace();
			}
		}
		return linesMap_;
	}

	/*
	 * Serial Port Data Event Handler; feeds received bytes to the message
	 * codec.
	 */
	public boolean serialPortInputParser(int inData) {
		boolean signalDataReceived = false;

		try {
			// Keeps only the low 8 bits of the received value.
			signalDataReceived = rlInCodec.dataIn(inData & 0xff);
		} catch (CLExceptions.ValueOutOfRangeException e) {
			e.printStackTrace();
		}

		return signalDataReceived;
	}

	/*
	 * Suspend the calling thread for a set time.
	 * Used between sending data bytes.
	 */
	private synchronized void pause(long milliseconds) {
		try {
			this.wait(milliseconds);
		} catch (InterruptedException e) {
		}
	}

	/*
	 * Send a message with a timed delay between each byte.
	 */
	protected void sendSpacedMessage(CLMessage remoteOutMsg) {

		try {
			int[] remoteTxByte = CLMessageCodec.encodeMessage(remoteOutMsg);
			for (int i = 0; i < remoteTxByte.length; i++) {
				// The pause comes before every byte, including the first.
				if (txPauseMS > 0)
					pause(txPauseMS);
				serialPort.write(remoteTxByte[i]);
			}
		} catch (IOException e) {
			ApplicationOutput.println("OutputStream write error: " + e);
		} catch (CLExceptions.ValueOutOfRangeException e) {
			e.printStackTrace();
		} catch (CLExceptions.BufferOverflowException e) {
			e.printStackTrace();
		}
	}

	/* Creates a branch to start message */
	private CLMessage createBranchMessage() {
		CLMessage clm = new CLMessage(2, REMOTE_BRANCH_CMD);
		// baddress must have been set from "baddr", since unboxing null throws. Split as in
		// createLinesMap: 0x12345 gives 0x1 and 0x2345.
		clm.setArg(0, (int) (baddress >> 16));
		clm.setArg(1, (int) (baddress & 0xffff));
		return clm;
	}

	/* Receiver thread to read messages and set off notification */
	class MessageReceiveThread extends Thread {

		private boolean stopRequest = false;

		public void requestStop() {
			stopRequest = true;
		}

		public void run() {
			stopRequest = false;

			try {
				while (!stopRequest) {

					/*
					 * Wake up listener threads if bytes are available to read
					 */
					if (rlInCodec.available() > 0) {
						// Polls every 5 ms and wakes the step thread as soon as a decoded reply is
						// waiting, cutting its wait short.
						synchronized (notifier) {
							notifier.notifyAll();
						}
					}

					Thread.sleep(5);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	/* Primitive Thread */
	public class PrimitiveThread extends Thread {

		boolean forceStop = false;
		protected int remainingAttempts = 3;
		boolean stopRequest = false;
		protected ProcessStatus pStatus;
		long pauseTime;

		public PrimitiveThread(ProcessStatus pStatus, long pauseTime) {
			this.pStatus = pStatus;
			this.pauseTime = pauseTime;

		}

		public boolean handleMessage(CLMessage message) {
			return true;
		}

		public boolean heartBeat() {
			return true;
		}

		public void run() {

			try {
				// Each pass drains every decoded reply. If none is waiting, it spends one attempt
				// and calls heartBeat() to resend. Once attempts reach 0 it posts status 99 "no
				// response". The notifier wait below doubles as the per-attempt timeout, so
				// silence ends after about attempts × pauseTime.
				while (!stopRequest && !forceStop) {

					CLMessage message = null;
					do {
						if (rlInCodec.available() > 0) {
							message = rlInCodec.getMessage();

							switch (message.getCmd()) {
							// CRC, overflow and negative-acknowledge replies are only logged. They
							// neither stop the task nor reset attempts, so the next idle pass
							// resends.
							case REMOTE_CRC_ERROR:
								app.debugWriteLn("Target Reports CRC Error");
								break;

							case REMOTE_OVERFLOW_ERROR:
								app.debugWriteLn("Target Reports Overflow");
								break;

							case REMOTE_NEGATIVE_ACKNOWLEDGE:
								app.debugWriteLn("Target Reports Negative Acknowledge");
								break;

							default:
								// A true return ends the task. The base hooks return true, so a
								// subclass must override both hooks to keep running.
								stopRequest = handleMessage(message);

								break;

							} // switch
						} else {
							if (remainingAttempts > 0) {
								remainingAttempts--;
								stopRequest = heartBeat();
							} else {
								synchronized (pStatus) {
									pStatus.status = 99;
									pStatus.message = "no response";
									pStatus.notifyAll();
								}
								stopRequest = true;
							}
						}

						Thread.yield();
					} while (rlInCodec.available() > 0 && !stopRequest);

					synchronized (notifier) {
						notifier.wait(pauseTime);

					}
				}
			} catch (InterruptedException e) {
			}
		}

	}

	/* Implement connect thread 1 */
	public class Connect1Thread extends PrimitiveThread {

		CLMessage lm = new CLMessage(0, REMOTE_ECHO_CMD);

		public Connect1Thread(ProcessStatus pStatus, long sleepTime) {
			super(pStatus, sleepTime);
		}

		public void configure(int retries) {
			remainingAttempts = retries;
		}

		public boolean handleMessage(CLMessage message) {
			boolean exit = false;

			switch (message.getCmd()) {

			case REMOTE_ECHO_CMD:
				lm = new CLMessage(0, REMOTE_GET_CHIP_ID);
				// Progress after the echo: later heartbeats ask for the chip ID instead of
				// pinging, with a fresh attempt budget.
				remainingAttempts = 3;
				sendSpacedMessage(lm);
				break;

			case REMOTE_GET_CHIP_ID:
				try {
					statusWrite("\n-Chip ID: 0x"
							+ Integer.toHexString(message.getArg(0)));
					statusWrite("\n-Chip Rev: 0x"
							+ Integer.toHexString(message.getArg(1)));
					statusWrite("\n");
					exit = true;
					synchronized (pStatus) {
						pStatus.status = 0;
						pStatus.notifyAll();
					}
				} catch (CLExceptions.ArgIndexOutOfBoundsException e) {
					System.out.println("Communication error.");
				}
				break;
			}
			return exit;
		}

		public boolean heartBeat() {
			sendSpacedMessage(lm);
			return false;
		}
	}

	/* Implement Unlock Thread */
	private class UnlockThread extends PrimitiveThread {

		/**
		 * Built when the thread is created, so keys must already be set by program() before
		 * launchUnlockTask().
		 */
		CLMessage lm = createUnlockMessage();

		private CLMessage createUnlockMessage() {

			// The unlock message
			CLMessage clm = new CLMessage(keys.length, REMOTE_UNLOCK_FLASH_CMD);

			// One argument per key
			for (int i = 0; i < keys.length; i++) {
				clm.setArg(i, keys[i]);
			}

			return clm;
		}

		public UnlockThread(ProcessStatus pStatus, long sleepMs) {
			super(pStatus, sleepMs);
		}

		public boolean handleMessage(CLMessage message) {
			boolean exit = false;

			switch (message.getCmd()) {
			case REMOTE_UNLOCK_FLASH_CMD:
				try {
					int errorCode = message.getArg(0);
					// Only error code 0 unlocks. Any other value ends the step with status 1.
					if (errorCode == 0) {
						synchronized (pStatus) {
							pStatus.status = 0;
							pStatus.notifyAll();
						}
					} else {
						synchronized (pStatus) {
							pStatus.status = 1;
							pStatus.message = "wrong key";
							pStatus.notifyAll();
						}
					}
					exit = true;

				} catch (CLExceptions.ArgIndexOutOfBoundsException e) {
					System.out.println("Communication error.");
				}
				break;
			}

			return exit;
		}

		public boolean heartBeat() {
			sendSpacedMessage(lm);
			return false;
		}
	}

	/* Implement erase thread */
	private class EraseThread extends PrimitiveThread {
		final int ERASE_ATTEMPTS = 2;

		int mask;
		int currentSectorMask;
		int currentSector;
		CLMessage lm = new CLMessage(1, REMOTE_ERASE_FLASH_CMD);

		public EraseThread(ProcessStatus pStatus, long pauseTime) {
			super(pStatus, pauseTime);
		}

		public void nextSector() {
			while ((mask & 1) == 0) {
				mask = mask >> 1;
				currentSectorMask = currentSectorMask << 1;
				// Skips clear bits to the next selected sector. The mask must be nonzero here or
				// this never ends, which is why launchEraseTask skips the step when sectorMask is
				// 0.
				currentSector++;
			}
			lm.setArg(0, currentSectorMask);
			// Announces sectors as letters from 'A'. Mask 0b0110 erases 'B' (arg 0x2), then 'C'
			// (arg 0x4), and then the mask is 0, so the next success ends the task.
			statusWrite(Character.toString((char) (currentSector + 65)));
			mask = mask >> 1;
			currentSectorMask = currentSectorMask << 1;
			currentSector++;
			remainingAttempts = ERASE_ATTEMPTS;
		}

		public void configure(int mask_) {
			mask = mask_;
			currentSectorMask = 1;
			currentSector = 0;
			nextSector();
		}

		public boolean handleMessage(CLMessage message) {
			boolean exit = false;

			switch (message.getCmd()) {
			case REMOTE_ERASE_FLASH_CMD:
				try {
					int errorCode = message.getArg(0);

					if (errorCode == 0) {
						if (mask != 0) {
							nextSector();
							sendSpacedMessage(lm);
						} else {
							synchronized (pStatus) {
								pStatus.status = 0;
								pStatus.notifyAll();
							}
							exit = true;
						}
					} else {
						synchronized (pStatus) {
							pStatus.message = "error: " + errorCode;
							pStatus.status = 1;
							pStatus.notifyAll();
						}
						exit = true;
					}
				} catch (CLExceptions.ArgIndexOutOfBoundsException e) {
					System.out.println("Communication error.");
				}
				break;
			}

			return exit;
		}

		public boolean heartBeat() {
			sendSpacedMessage(lm);
			return false;
		}
	}

	/* Implement Connect2Thread */
	private class Connect2Thread extends PrimitiveThread {

		CLMessage lm = new CLMessage(0, REMOTE_GET_FLASH_API_VER);

		public Connect2Thread(ProcessStatus pStatus, long sleepTime) {
			super(pStatus, sleepTime);
		}

		public boolean handleMessage(CLMessage message) {
			boolean exit = false;

			switch (message.getCmd()) {

			case REMOTE_GET_FLASH_API_VER:
				try {
					int lockStatus = message.getArg(0);
					statusWrite("\n-Flash API version: "
							+ Integer.toHexString(lockStatus) + "\n");
					synchronized (pStatus) {
						pStatus.status = 0;
						pStatus.notifyAll();
					}
					exit = true;
				} catch (CLExceptions.ArgIndexOutOfBoundsException e) {
					System.out.println("Communication error.");
				}
				break;
			}
			return exit;
		}

		public boolean heartBeat() {
			sendSpacedMessage(lm);
			return false;
		}

	}

	/* Implement download thread */
	private class DownloadThread extends PrimitiveThread {
		final int TX_ATTEMPS = 3;

		Iterator<String> iterator;
		Map<String, int[]> map;
		long lineAddress;
		int[] lineData;
		boolean firstSend;

		public DownloadThread(ProcessStatus pStatus, long sleepTime) {
			super(pStatus, sleepTime);
		}

		public void configure(Map<String, int[]> map_) {
			map = map_;
			iterator = map.keySet().iterator();
			// The map must hold at least one line, since next() on an empty key set throws.
			String key = iterator.next();
			lineData = map.get(key);
			lineAddress = Long.parseLong(key);
			firstSend = true;
			remainingAttempts = TX_ATTEMPS;
		}

		/*
		 * Directly send a line of encoded data.
		 */
		public void sendLine(int[] remoteTxByte) {

			try {
				byte[] datagram = new byte[remoteTxByte.length];
				for (int i = 0; i < remoteTxByte.length; i++) {

					datagram[i] = (byte) remoteTxByte[i];
				}
				// Writes the whole pre-encoded datagram at once, without the txPauseMS spacing
				// used by sendSpacedMessage().
				serialPort.write(datagram);
			} catch (IOException e) {
				ApplicationOutput.println("OutputStream write error: " + e);
			}
		}

		public boolean handleMessage(CLMessage message) {
			boolean exit = false;
			try {
				long rxAddress;
				int errorCode;
				switch (message.getCmd()) {
				case REMOTE_PROGR_FLASH_CMD:
				case REMOTE_PROGR_FLASH32_CMD:
					rxAddress = message.getArg(0);
					if (message.getCmd() == REMOTE_PROGR_FLASH32_CMD) {
						// 32-bit replies carry the address as high word, low word, then the error
						// code. 0x1 and 0x2345 recombine to 0x12345.
						rxAddress = (rxAddress << 16) + message.getArg(1);
						errorCode = message.getArg(2);
					} else {
						errorCode = message.getArg(1);
					}

					if (errorCode == 0) {
						// A reply for another address is ignored. The current line stays pending
						// and is resent by heartBeat() while attempts remain.
						if (rxAddress == lineAddress) {
							updateLinesSent();

							if (iterator.hasNext()) {
								String key = iterator.next();
								lineData = map.get(key);
								lineAddress = Long.parseLong(key);
								// Fresh attempts for each line. This line is sent at once, so
								// heartBeat() only ever resends it.
								remainingAttempts = TX_ATTEMPS;
								sendLine(lineData);
							} else {
								synchronized (pStatus) {
									pStatus.status = 0;
									pStatus.notifyAll();
									exit = true;
								}
							}
						} else
							debugWriteLn("Address mismatch!");
					} else {
						synchronized (pStatus) {
							pStatus.message = "write error: " + errorCode
									+ " @ " + Long.toHexString(rxAddress);
							pStatus.status = 1;
							pStatus.notifyAll();
						}
						exit = true;
					}
					break;
				}

			} catch (CLExceptions.ArgIndexOutOfBoundsException e) {
				e.printStackTrace();
				statusWrite("Communication Error.");
			}

			return exit;

		}

		public boolean heartBeat() {
			// The first heartBeat() is the initial send. With 3 attempts the first line gets one
			// send and two resends before "no response".
			if (firstSend) {
				firstSend = false;
			} else {
				System.out.println("Resending " + Long.toHexString(lineAddress));
			}
			sendLine(lineData);
			return false;
		}
	}

}
