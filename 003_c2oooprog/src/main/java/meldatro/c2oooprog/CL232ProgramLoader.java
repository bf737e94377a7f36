/*
 * Runs a bootloader programming session over a real or simulated serial link. Hex lines are first
 * encoded into program-flash messages keyed by address. Each step (echo/chip ID, unlock, erase,
 * Cortex download, flash API version, C28x program, branch) then runs as a PrimitiveThread
 * subclass. Launch methods share processStatus: they either set status -1 and start a worker, or
 * set 0 at once when the step has nothing to do, then notify waiters; the worker later stores 0, 1
 * or TIMEOUT_ERROR_CODE. Received bytes go into rlInCodec, and MessageReceiveThread wakes the
 * worker through notifier when messages are queued. open and loadData must run before program.
 */
package meldatro.c2oooprog;

import meldatro.c2oooprog.sim.SimCLTarget;
import meldatro.codelink.CLExceptions;
import meldatro.codelink.CLExceptions.ArgIndexOutOfBoundsException;
import meldatro.codelink.CLExceptions.BufferOverflowException;
import meldatro.codelink.CLExceptions.ValueOutOfRangeException;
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

public class CL232ProgramLoader extends ProgramLoaderBase implements SerialPortClient {

	AppIO app;
	/**
	 * Also sets the echo retry count: open divides the step timeout by it, e.g. 2000 ms / 100
	 * gives 20 ping attempts. Connect1Thread uses it as its wait between pings.
	 */
	int PING_DELAY_MS = 100;
	/**
	 * These response times are passed as each worker's pauseTime, the longest wait between
	 * heartbeats, so a step times out after roughly pauseTime × attempts, e.g. 500 ms × 3 for one
	 * download line.
	 */
	int UNLOCK_REPONSE_MS = 100;
	int ERASE_RESPONSE_MS = 10000;
	int CONNECT2_RESPONSE_MS = 100;
	int DOWNLOAD_RESPONSE_TIMEOUT_MS = 500;
	int BRANCH_REPONSE_MS = 100;
	/**
	 * Gap before every byte written by sendSpacedMessage; 0 or less sends bytes back to back.
	 */
	int txPauseMS;
	int stepTimeoutMS;
	int pingAttempts;
	
	/**
	 * Encoded Cortex lines sent by the download step; null when loadData got no Cortex data, which
	 * makes that step finish at once.
	 */
	Map<String, int[]>linesMap1;
	/**
	 * Encoded C28x lines, always sent by the program step.
	 */
	Map<String, int[]>linesMap2;
	/**
	 * Denominator for progress; counts only lines that encoded successfully.
	 */
	int totalLines = 0;
	int unencodedLines = 0; // lines createLinesMap could not encode
	int linesSent = 0;
	int[] keys;
	/**
	 * Bit n selects erase sector n; 0 skips the erase step.
	 */
	int sectorMask = 0;
	/**
	 * Branch target; null means no reset through the link.
	 */
	Long baddress = null;

	SimCLTarget simBootloader;
	public ManagedSerialPort serialPort;
	MessageReceiveThread rxThread;
	public PrimitiveThread pThread;
	
	private CLMessageCodec rlInCodec = new CLMessageCodec();
	/**
	 * Monitor that workers wait on between heartbeats; MessageReceiveThread and close notify it to
	 * wake them early.
	 */
	Object notifier = new Object();
	
	public static final int REMOTE_ECHO_CMD = 0xD0;
	public static final int REMOTE_ERASE_FLASH_CMD = 0xD1;
	public static final int REMOTE_PROGR_FLASH_CMD = 0xD2;
	public static final int REMOTE_BRANCH_CMD = 0xD3;
	public static final int REMOTE_UNLOCK_FLASH_CMD = 0xD4;
	public static final int REMOTE_PROGR_FLASH32_CMD = 0xD5;
	public static final int REMOTE_GET_CHIP_ID = 0xD6;
	public static final int REMOTE_GET_FLASH_API_VER = 0xD7;
	public static final int REMOTE_RESET_CMD = 0xD8;

	public static final int REMOTE_CRC_ERROR = 0xFD;
	public static final int REMOTE_OVERFLOW_ERROR = 0xFC;
	public static final int REMOTE_NEGATIVE_ACKNOWLEDGE = 0x7F;
	
	final boolean VERBOSE_MODE = false;
	
	
	
	public CL232ProgramLoader() {
		
	}

	/**
	 * Order matters: the worker is flagged and woken so it leaves its notifier wait without
	 * sitting out its full pauseTime, and is joined before the receive thread and the port shut
	 * down.
	 */
	public void close() {
		stop();
		if(pThread!=null) {
			pThread.forceStop = true;

			try {
				synchronized(notifier) {
					notifier.notifyAll();
				}			
				
				pThread.join();
			} catch (InterruptedException e) {
			}
		}
		
		if(rxThread!=null) {
			rxThread.requestStop();
			try {
				rxThread.join();
			} catch (InterruptedException e) {
			}
		}
		
		if(simBootloader!=null)
			simBootloader.close();
		
		if(serialPort!=null) {
			try {
				serialPort.close();
				serialPort = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads "keys" (int[]), "sectormask" (Integer) and "baddr" (Long). With no keys the unlock
	 * message has zero arguments; with no sectormask all 16 low sectors are erased. Returns false
	 * without starting if loadData dropped any line.
	 */
	public boolean program(Map<String, Object> options, AppIO app) {
		
		this.app = app;

		int[]keys = null;
		int sectorMask = 0xFFFF;
		
		Integer sectorMaskOption;
		
		if(options!=null) {
			keys = (int[])options.get("keys");
			sectorMaskOption = (Integer) options.get("sectormask");
			baddress = (Long) options.get("baddr");

			if(sectorMaskOption!=null) {
				sectorMask = sectorMaskOption.intValue();
			}
		}
		
		if(keys==null) keys = new int[0];
		
		this.app = app;
		this.keys = keys;
		this.sectorMask = sectorMask;
		
		if(unencodedLines > 0) {
			statusWrite(unencodedLines + " hex lines could not be encoded!\n");
			signal("DOWNLD_PROGRAM_ERROR");
			return false;
		}
		start();
		
		return true;
	}
	
	/**
	 * The name "sim" selects a simulated port and starts the simulated target. pingAttempts uses
	 * integer division, so a 250 ms step timeout gives 2 pings. The receive thread starts only
	 * once the port is open.
	 */
	public boolean open(String portName, int taudrate, int stepTimeoutMS) {
		this.stepTimeoutMS = stepTimeoutMS;
		this.pingAttempts = stepTimeoutMS/PING_DELAY_MS;
		
		if(portName.equals("sim")) {
			serialPort = SimSerialPort.getPort("SimPortClient");
			simBootloader = new SimCLTarget();
			simBootloader.open();
		} else {
			serialPort = SerialPortManager.getPort(portName);
		}
		
		if( serialPort==null) {
			return false;
		}
		
		try {
			serialPort.open(taudrate, 8, 1, 0, this);
			rxThread = new MessageReceiveThread();
			rxThread.start();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			ApplicationOutput.println("Could not open port because "+e.getMessage());
			return false;
		}

	}
	
	
	
	/**
	 * commandLinesC28x must be non-null. Keys are decimal address strings. Lines that fail to
	 * encode are left out of both maps and of totalLines.
	 */
	public void loadData(Map<String, int[]>commandLinesCortex, Map<String, int[]>commandLinesC28x) {
		
		// C28x Kernel
		linesMap2 = createLinesMap(commandLinesC28x);
		
		if(commandLinesCortex!=null) {
			linesMap1 = createLinesMap(commandLinesCortex);
			totalLines = linesMap1.size() + linesMap2.size(); 
		} else {
			linesMap1 = null;
			totalLines = linesMap2.size();
		}
	}
	
	/**
	 * Only the per-byte transmit gap is stored.
	 */
	public void configureTiming(int retryTime, int txPauseMS) {
		this.txPauseMS = txPauseMS;
	}
	
	@Override
	public void statusWrite(String message) {
		app.statusWrite(message);
	}
	
	@Override
	public void signal(String signal) {
		app.signal(signal);
	}
	
	/**
	 * progress runs once from 0 to 1 across both maps, because linesSent keeps counting from the
	 * download step into the program step, e.g. 150 of 200 lines gives 0.75.
	 */
	public void updateLinesSent() {
		linesSent++;
		double progress = (double)linesSent/(double)totalLines;
		app.updateProcess(progress);
	}
	
	public void debugWriteLn(String message) {
		app.debugWriteLn(message);
	}
	
	// Connect1 methods implementation
	public void performConnect1Action() {
		// Do nothing
	}

	/**
	 * The worker pings with echo messages up to pingAttempts times before timing out.
	 */
	@Override
	public void launchConnect1Task() {
		performConnect1Action();
		
		synchronized(processStatus) {
			processStatus.status = -1;
			Connect1Thread sendThread = new Connect1Thread(processStatus, PING_DELAY_MS);
			pThread = sendThread;
			sendThread.configure(pingAttempts);
			sendThread.start();
			// Notify waiters of the new status
			processStatus.notifyAll();
		}
	}
	
	@Override
	public void launchUnlockTask() {
		synchronized(processStatus) {
			processStatus.status = -1;
			UnlockThread sendThread = new UnlockThread(processStatus, UNLOCK_REPONSE_MS);
			pThread = sendThread;
			sendThread.start();
			// Notify waiters of the new status
			processStatus.notifyAll();
		}
	}

	
	/**
	 * With no Cortex lines, status 0 is set directly so the step completes without a worker.
	 */
	@Override
	public void launchDownloadTask() {
		
		synchronized(processStatus) {
			processStatus.message = "";
			if(linesMap1!=null) {
				processStatus.status = -1;
				DownloadThread sendThread = new DownloadThread(processStatus, DOWNLOAD_RESPONSE_TIMEOUT_MS);
				pThread = sendThread;
				sendThread.configure(linesMap1);
				sendThread.start();
			} else {
				processStatus.status = 0;
			}
			// Notify waiters of the new status
			processStatus.notifyAll();
		}
	}
	
	@Override
	public void launchConnect2Task() {
		synchronized(processStatus) {
			processStatus.status = -1;
			Connect2Thread sendThread = new Connect2Thread(processStatus, CONNECT2_RESPONSE_MS);
			pThread = sendThread;
			sendThread.start();
			// Notify waiters of the new status
			processStatus.notifyAll();
		}
	}
	
	@Override
	public void launchEraseTask() {
		synchronized(processStatus) {
			processStatus.message = "";
			// An all-zero mask would leave EraseThread.nextSector looping forever, so the step is
			// completed here instead.
			if(sectorMask!=0x0) {
				processStatus.status = -1;
				EraseThread sendThread = new EraseThread(processStatus, ERASE_RESPONSE_MS);
				pThread = sendThread;
				sendThread.configure(sectorMask);
				sendThread.start();
			} else {
				processStatus.status = 0;
			}
			// Notify waiters of the new status
			processStatus.notifyAll();
		}
	}
	
	@Override
	public void launchProgramTask() {
		synchronized(processStatus) {
			processStatus.message = "";
			processStatus.status = -1;
			DownloadThread sendThread = new DownloadThread(processStatus, DOWNLOAD_RESPONSE_TIMEOUT_MS);
			pThread = sendThread;
			sendThread.configure(linesMap2);
			sendThread.start();
			// Notify waiters of the new status
			processStatus.notifyAll();
		}
	}
	
	@Override
	public boolean resetViaLinkImplemented() {		
		return baddress!=null;
	}
	
	
	/**
	 * Without baddress the step reports success at once and leaves the target alone.
	 */
	@Override
	public void launchResetTask() {
		if(baddress!=null) {
			statusWrite("(branch to 0x"+Long.toHexString(baddress)+")");
			synchronized(processStatus) {
				processStatus.status = -1;			 
				pThread = new BranchThread(processStatus, BRANCH_REPONSE_MS);
				pThread.start();
				processStatus.notifyAll();
			}
		} else {
			synchronized(processStatus) {
				processStatus.status = 0;
				processStatus.message = "";
				processStatus.notifyAll();
			}
		}		
	}
	
	
	/**
	 * Toggles DTR, then RTS, then DTR with 400 ms between changes, about 1.2 s in all; wait on
	 * this releases its monitor during each gap.
	 */
	@Override
	public void directReset() {
		try {
			synchronized(this) {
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
	}

	/**
	 * Addresses above 0xFFFF use the 32-bit command with high and low halves first. For example,
	 * key "4259840" (0x410000) gives arguments 0x41 and 0x0000 followed by the data. Key "32768"
	 * (0x8000) gives the 16-bit command with 0x8000 as its single address argument.
	 */
	public Map<String, int[]> createLinesMap(Map<String, int[]> srcLines) {
		
		Map<String, int[]> cmdLines = new HashMap<String, int[]>();

		int sectors = 1;
		CLMessage lMessage;
		
		
		// Create messages and encode them into a map of encoded arrays keyed by their target address
		Iterator<String> iterator = srcLines.keySet().iterator();
		String key;
		int[] valuesArray;
		while(iterator.hasNext()) {
			sectors++;
			key = iterator.next();
			valuesArray = srcLines.get(key);
			long longKey = Long.parseLong(key);
			
			if(longKey>0x0000FFFF) {
				lMessage = new CLMessage(valuesArray.length+2, REMOTE_PROGR_FLASH32_CMD);
				lMessage.setArg(0, (int)(longKey>>16));
				lMessage.setArg(1, (int)(longKey & 0x0000FFFF));
				for(int i=0; i<valuesArray.length; i++) {
					lMessage.setArg(i+2, valuesArray[i]);
				}
			} else {
				lMessage = new CLMessage(valuesArray.length+1, REMOTE_PROGR_FLASH_CMD);
				lMessage.setArg(0, (int)longKey);
				for(int i=0; i<valuesArray.length; i++) {
					lMessage.setArg(i+1, valuesArray[i]);
				}				
			}
			
			// A line that fails to encode is left out of the map and counted in unencodedLines,
			// which program() reports as a programming error.
			try {
				// HashMap keeps no address order, so lines are later sent in hash order rather
				// than ascending address order.
				cmdLines.put(key, CLMessageCodec.encodeMessage(lMessage));
			} catch (ValueOutOfRangeException e) {
				e.printStackTrace();
				unencodedLines++;
			} catch (BufferOverflowException e) {
				e.printStackTrace();
				unencodedLines++;
			}
		}
		
		return cmdLines;
	}	

	/**
	 * Feeds one received byte, masked to 0..255, into the codec and returns the codec's result.
	 * Complete messages are read from it later by the worker threads.
	 */
	public boolean serialPortInputParser(int aByte) {
		boolean result = false;

        try {
			result = rlInCodec.dataIn(((byte)aByte)&0xFF);
		} catch (ValueOutOfRangeException e) {
			e.printStackTrace();
		}

        return result;
	}
	
	
	/**
	 * Stop-and-wait sender: one line is outstanding at a time. It advances only when the target
	 * acknowledges that line's address with status 0.
	 */
	private class DownloadThread extends PrimitiveThread {
		
		final int TX_ATTEMPS = 3;
		
		Map<String, int[]>map;
		Iterator<String> iterator;
		boolean firstSend;
		
		int[] lineData;
		long lineAddress;

		public DownloadThread(ProcessStatus pStatus, long responseTimeoutMS) {
			super(pStatus, responseTimeoutMS);
		}
		
		/**
		 * The map must not be empty, since the first key is taken right away. Each line gets three
		 * send attempts.
		 */
		public void configure(Map<String, int[]>map) {
			this.map = map;
			
			iterator = map.keySet().iterator();
			
			String address;
			address = iterator.next();
			lineData = map.get(address);
			lineAddress = Long.parseLong(address);
			
			firstSend = true;
			remainingAttempts = TX_ATTEMPS;
		}
		
		public void sendLine(int[] lineBytes) {
			try {
				byte[]byteArray = new byte[lineBytes.length];
				for(int i=0; i<lineBytes.length; i++) {
					int value = lineBytes[i];
					byteArray[i] = (byte)value;
				}
				serialPort.write(byteArray);
			} catch (IOException e) {
				ApplicationOutput.println("OutputStream write error: " + e);
			}
		}
		
		/**
		 * For 32-bit replies the address is rebuilt as (arg0 << 16) + arg1, with status in arg2;
		 * 16-bit replies carry status in arg1. A reply for another address is ignored, so the
		 * current line is resent on the next heartbeat. Returning true ends the worker.
		 */
		@Override
		public boolean handleMessage(CLMessage message) {
			
			boolean result = false;
			
			try {
				switch(message.getCmd()) {
					
				case REMOTE_PROGR_FLASH_CMD:
				case REMOTE_PROGR_FLASH32_CMD:
					long address = message.getArg(0);
					int status;
					
					if(message.getCmd()==REMOTE_PROGR_FLASH32_CMD) {
						address = (address<<16) + message.getArg(1);
						status = message.getArg(2);
					} else {
						status = message.getArg(1);
					}
					if(status==0) {
						if(address==lineAddress) {

							updateLinesSent(); 

							if(iterator.hasNext()) {
								String key;
								
								key = iterator.next();
								lineData = map.get(key);
								lineAddress = Long.parseLong(key);
								// Reset attempts for the new line
								remainingAttempts = TX_ATTEMPS;
								
								sendLine(lineData);
							} else {
								//finish
								synchronized(pStatus) {
									pStatus.status = 0;
									pStatus.notifyAll();
								}
								result = true;
							}
						} else {
							CL232ProgramLoader.this.debugWriteLn("Address mismatch!");
						}
					} else {
						synchronized(pStatus) {
							pStatus.message = "write error: " + status + " @ " + Long.toHexString(address);
							pStatus.status = 1;
							pStatus.notifyAll();
						}
						result = true;
					}
					break;
				}
			} catch (ArgIndexOutOfBoundsException e) {
				e.printStackTrace();
				CL232ProgramLoader.this.statusWrite("Communication Error.");
			}
			
			return result;
		}
		
		/**
		 * The first call is the initial send; later calls come only after a pauseTime with no
		 * acknowledgement. run decrements remainingAttempts before each call, so three unanswered
		 * sends lead to a timeout on the next empty poll.
		 */
		@Override
		public boolean heartBeat() {
			
			if(firstSend) {
				firstSend = false;
			} else {
				System.out.println("Resending "+Long.toHexString(lineAddress));
			}
			sendLine(lineData);			
			
			return false;
		}
	}
			
	
	/**
	 * Erases one sector per request. lm is a single message whose argument is the current sector's
	 * one-hot mask, so heartBeat resends the current sector. For mask 0b101: configure selects
	 * sector A with argument 1. The first ack skips bit 1 and sends C with argument 4. The second
	 * ack finds mask 0 and reports success.
	 */
	private class EraseThread extends PrimitiveThread {
		
		final int ERASE_ATTEMPTS = 2;
		int mask, currentSectorMask, currentSector;
		CLMessage lm;
		
		public EraseThread(ProcessStatus pStatus, long responseTimeoutMS) {
			super(pStatus, responseTimeoutMS);
			lm = new CLMessage(1, REMOTE_ERASE_FLASH_CMD);
		}

		/**
		 * Must only run while mask has a set bit, otherwise the skip loop never ends. It also
		 * prints the sector letter and leaves mask shifted past the chosen bit.
		 */
		public void nextSector() {
			
			while((mask&1)==0) {
				mask >>= 1;
				currentSectorMask <<= 1;
				currentSector++;
			}			
		
			lm.setArg(0, currentSectorMask);
			CL232ProgramLoader.this.statusWrite(Character.toString((char) ('A'+currentSector)));
			
			mask >>= 1;
			currentSectorMask <<= 1;
			currentSector++;
			remainingAttempts = ERASE_ATTEMPTS;
		}
		
		public void configure(int sectorMask) {
			this.mask = sectorMask;
			currentSectorMask = 1;
			currentSector = 0;
		
			nextSector();
		}
		
		@Override
		public boolean handleMessage(CLMessage message) {
			boolean result = false;
			
			switch(message.getCmd()) {
			case REMOTE_ERASE_FLASH_CMD:
				try {
					int arg = message.getArg(0);
					if(arg==0) {
						if(mask!=0) {
							nextSector();
							sendSpacedMessage(lm);
						} else {
							synchronized(pStatus) {
								pStatus.status = 0;
								pStatus.notifyAll();
							}
							result = true;
						}
					} else {
						synchronized(pStatus) {
							pStatus.message = "error: "+arg;
							pStatus.status = 1;
							pStatus.notifyAll();
						}
						result = true;
					}
				} catch (ArgIndexOutOfBoundsException e) {
					System.out.println("Communication error.");
				}
				break;
			}
			return result;
		}
		
		
		@Override
		public boolean heartBeat() {			
			sendSpacedMessage(lm);
			return false;
		}
	}
	
	
	/**
	 * Asks for the flash API version and reports it in hex; the worker keeps the default three
	 * attempts.
	 */
	private class Connect2Thread extends PrimitiveThread {
		
		CLMessage lm;
		
		public Connect2Thread(ProcessStatus pStatus, long responseTimeoutMS) {
			super(pStatus, responseTimeoutMS);
			lm = new CLMessage(0, REMOTE_GET_FLASH_API_VER);
		}
		
		@Override
		public boolean handleMessage(CLMessage message) {
			boolean result = false;
			
			switch(message.getCmd()) {
			case REMOTE_GET_FLASH_API_VER:
				try {
					CL232ProgramLoader.this.statusWrite("\n-Flash API version: "+Integer.toHexString(message.getArg(0))+"\n");
					
					synchronized(pStatus) {
						pStatus.status = 0;
						pStatus.notifyAll();
					}
					result = true;
				} catch (ArgIndexOutOfBoundsException e) {
					System.out.println("Communication error.");
				}
				break;
			}
			return result;
		}
		
		
		@Override
		public boolean heartBeat() {			
			sendSpacedMessage(lm);
			return false;
		}
	}
	
	
	private class UnlockThread extends PrimitiveThread {

		CLMessage lm;
		
		/**
		 * One argument per key, in the order given.
		 */
		private CLMessage createUnlockMessage() {
			// Unlock command
			CLMessage lm = new CLMessage(keys.length, REMOTE_UNLOCK_FLASH_CMD);
			for(int i=0; i<keys.length; i++) {
				lm.setArg(i, keys[i]);
			}
			return lm;
		}
		
		
		public UnlockThread(ProcessStatus pStatus, long responseTimeoutMS) {
			super(pStatus, responseTimeoutMS);
			lm = createUnlockMessage();
		}

		/**
		 * Any unlock reply ends the step: argument 0 means accepted, anything else fails with
		 * "wrong key".
		 */
		@Override
		public boolean handleMessage(CLMessage message) {
			boolean result = false;
			
			switch(message.getCmd()) {
			case REMOTE_UNLOCK_FLASH_CMD:
				try {
					int keystatus = message.getArg(0);
					
					if(keystatus==0) {
						synchronized(pStatus) {
							pStatus.status = 0;
							pStatus.notifyAll();
						}
					} else {
						synchronized(pStatus) {
							pStatus.status = 1;
							pStatus.message = "wrong key";
							pStatus.notifyAll();
						}
					}
		
					result = true;
				} catch (ArgIndexOutOfBoundsException e) {
					System.out.println("Communication error.");
				}
				break;
			}
			
			return result;
		}
		
		@Override
		public boolean heartBeat() {			
			sendSpacedMessage(lm);
			return false;
		}
	}
	
	
	/**
	 * Synchronized on the loader so wait can be used; the monitor is released while waiting.
	 */
	private synchronized void pause(long pauseTime) {
		if(txPauseMS>0) {
			try {
				wait(pauseTime);
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Writes the frame one byte at a time with txPauseMS before each byte, e.g. a 10-byte frame
	 * with a 2 ms gap takes about 20 ms. Encoding errors are thrown before any byte is written, so
	 * nothing is sent.
	 */
	protected void sendSpacedMessage(CLMessage _lm) {
		try {
			int[] encodedBytes = CLMessageCodec.encodeMessage(_lm);
			
			for(int i=0; i<encodedBytes.length; i++) {
				pause(txPauseMS);
				serialPort.write(encodedBytes[i]);
			}
		} catch (IOException e) {
			ApplicationOutput.println("OutputStream write error: "+e);
		} catch (ValueOutOfRangeException e) {
			e.printStackTrace();
		} catch (BufferOverflowException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Pings with echo. The first echo reply switches lm to a chip-ID request with three attempts
	 * and sends it at once; later heartbeats resend that request. The chip-ID reply carries the ID
	 * in arg0 and the revision in arg1.
	 */
	public class Connect1Thread extends PrimitiveThread {
		
		CLMessage lm;

		public Connect1Thread(ProcessStatus pStatus, long responseTimeoutMS) {
			super(pStatus, responseTimeoutMS);
			lm = new CLMessage(0, REMOTE_ECHO_CMD);
		}
		
		public void configure(int attempts) {
			remainingAttempts = attempts;
		}
		
		@Override
		public boolean handleMessage(CLMessage message) {
			
			boolean result = false;
			
			switch(message.getCmd()) {
			case REMOTE_ECHO_CMD:
				// Send Bootloader identification message
				lm = new CLMessage(0, REMOTE_GET_CHIP_ID);
				remainingAttempts = 3;
				sendSpacedMessage(lm);
				break;
				
			case REMOTE_GET_CHIP_ID:
				try {
					CL232ProgramLoader.this.statusWrite("\n-Chip ID: 0x" + Integer.toHexString(message.getArg(0)));
					CL232ProgramLoader.this.statusWrite("\n-Chip Rev: 0x" + Integer.toHexString(message.getArg(1)));
					CL232ProgramLoader.this.statusWrite("\n");
					
					synchronized(pStatus) {
						pStatus.status = 0;
						pStatus.notifyAll();
					}
					result = true;
				} catch (ArgIndexOutOfBoundsException e) {
					System.out.println("Communication error.");
				}
				break;
			}
			return result;
		}
		
		@Override
		public boolean heartBeat() {			
			sendSpacedMessage(lm);
			return false;
		}
	}
	
	/**
	 * Splits baddress into a high and a low 16-bit argument, e.g. 0x3F0000 gives 0x3F and 0x0000.
	 */
	private CLMessage createBranchMessage() {
		CLMessage rMessage = new CLMessage(2, REMOTE_BRANCH_CMD);
		rMessage.setArg(0, (int)(baddress>>16));
		rMessage.setArg(1, (int)(baddress&0xFFFF));

        return rMessage;
	}

	
	/**
	 * Common worker loop. It drains every queued message: CRC, overflow and negative-acknowledge
	 * reports are only logged, and any other message goes to handleMessage, whose true ends the
	 * worker. With nothing queued it spends one attempt on heartBeat, or reports a timeout when
	 * none remain. It then waits on notifier up to pauseTime. The base hooks return true, which
	 * ends the worker at once.
	 */
	public class PrimitiveThread extends Thread {
		
		boolean forceStop = false;
		protected int remainingAttempts = 3;
		boolean stopRequest = false;
		long pauseTime;
		protected ProcessStatus pStatus;

		public PrimitiveThread(ProcessStatus pStatus, long pauseTime){
			this.pStatus = pStatus;
			this.pauseTime = pauseTime;
		}
		
		public boolean handleMessage(CLMessage message) {
			return true;
		}
		
		public boolean heartBeat() {
			return true;
		}
		
		@Override
		public void run() {
			
			try {
				while(!stopRequest && !forceStop) {
					do {
						CLMessage message = null;
						if(rlInCodec.available()>0) {
							message = rlInCodec.getMessage();
							switch(message.getCmd()) {
							case REMOTE_CRC_ERROR:
								CL232ProgramLoader.this.app.debugWriteLn("Target Reports CRC Error");
								break;
							case REMOTE_OVERFLOW_ERROR:
								CL232ProgramLoader.this.app.debugWriteLn("Target Reports Overflow");
								break;
							case REMOTE_NEGATIVE_ACKNOWLEDGE:
								CL232ProgramLoader.this.app.debugWriteLn("Target Reports Negative Acknowledge");
								break;
								
							default:
								stopRequest = handleMessage(message);
								break;
							}
						} else {
							// We have not received any message
							if(remainingAttempts>0) {
								remainingAttempts--;
								stopRequest = heartBeat();
							} else {
								// Reached only after every attempt has passed unanswered, roughly
								// remainingAttempts × pauseTime after the last reply.
								synchronized(pStatus) {
									pStatus.status = TIMEOUT_ERROR_CODE;
									pStatus.message = "no response";
									pStatus.notifyAll();
								}
								stopRequest = true;
							}
						}
						yield();
					} while(rlInCodec.available()>0 && !stopRequest);

					// Woken early by MessageReceiveThread when data arrives, or by close.
					synchronized(notifier) {
						notifier.wait(pauseTime);
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Does not read messages; it checks the codec every 5 ms and wakes the waiting worker while
	 * any are queued.
	 */
	class MessageReceiveThread extends Thread {

		private boolean stopRequest = false;

	    public void requestStop() {
	        stopRequest = true;
	    }

	    @Override
	    public void run() {

	        stopRequest = false;
	        try {
				while(!stopRequest) {
					if(rlInCodec.available()>0) {
						synchronized(notifier) {
							notifier.notifyAll();						
						}
					}
			        // Wait before re-checking       
			        sleep(5);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    }
	}


	
	/**
	 * Sends the branch request until a branch reply arrives; other replies are ignored and do not
	 * end the step.
	 */
	private class BranchThread extends PrimitiveThread{
		CLMessage lm;
		
		private CLMessage createBranchMessage() {
			CLMessage result = new CLMessage(2, REMOTE_BRANCH_CMD);
			result.setArg(0,(int)(baddress>>16));
			result.setArg(1,(int)(baddress&0xFFFF));
			return result;	
		}
		
		public BranchThread(ProcessStatus pStatus, long pauseTime) {
			super(pStatus, pauseTime);
			lm = createBranchMessage();
		}
		
		public boolean handleMessage(CLMessage lm) {
			switch(lm.getCmd()) {
				case REMOTE_BRANCH_CMD:
					synchronized(pStatus) {
						pStatus.status = 0;
						pStatus.notifyAll();
					}
					return true;
					
				default:
					break;			
			}
			return false;
		}
		
		@Override
		public boolean heartBeat() {
			sendSpacedMessage(lm);
			return false;
		}
		
	}

}
