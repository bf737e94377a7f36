/*
 * Runs a Newave-framed flash bootloader session over a real or simulated serial port. open parses
 * the port string, builds the frame codec and opens the port, and incoming bytes are decoded in
 * serialPortInputParser and pushed onto msgInBuffer. Each launch method marks the shared
 * processStatus as running (-1) and starts one PrimitiveThread subclass. That thread sends its
 * queued frame, retries or times out, consumes decoded replies, and ends by writing 0, 1 or
 * TIMEOUT_ERROR_CODE into processStatus and notifying waiters. pThread holds only the most
 * recently launched task, which is the one close halts.
 */
package meldatro.c2oooprog.extras;

import meldatro.c2oooprog.ProgramLoaderBase;
import meldatro.c2oooprog.sim.NewaveProtocolFrame;
import meldatro.c2oooprog.sim.SimNewaveTarget;
import meldatro.serial.ManagedSerialPort;
import meldatro.serial.SerialPortClient;
import meldatro.serial.SerialPortManager;
import meldatro.simlink.SimSerialPort;
import meldatro.tools.AppIO;
import meldatro.tools.ApplicationOutput;
import meldatro.tools.RingBuffer;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewaveProgramLoader extends ProgramLoaderBase  implements SerialPortClient {
	AppIO app; 	
	PrimitiveThread pThread;
	/**
	 * Pause between passes of a task loop; with 10 attempts, a frame is resent about every second
	 * and the task times out after roughly ten seconds without an answer.
	 */
	final int TASK_PACE_MS = 1000;
	/**
	 * Used as the erase task's pause, so each sector erase gets about ten seconds to answer before
	 * the task times out.
	 */
	final int ERASE_RESPONSE_MS = 10000;
	/**
	 * Keys are decimal address strings and values are data words; linesMap1 feeds
	 * launchDownloadTask and linesMap2 feeds launchProgramTask.
	 */
	Map<String, int[]> linesMap1, linesMap2;
	/**
	 * Sum of both maps' sizes, used as the progress denominator in updateLinesSent.
	 */
	int totalLines = 0;
	int	linesSent = 0;
	int [] keys;
	/**
	 * Bit i selects sector i for erasing; 0 makes launchEraseTask report success without sending
	 * anything.
	 */
	int sectorMask = 0;
	Long baddress = null;	
	SimNewaveTarget simBootloader;
	
	/** The serial port in use */
	public ManagedSerialPort			serialPort;
	/**
	 * Hands decoded frames from the input parser to the running task thread, and its monitor is
	 * what the task thread waits on.
	 */
	RingBuffer msgInBuffer = new RingBuffer();	
	
	/**
	 * Created in open, so open must succeed before any task is launched, because every task
	 * constructor encodes frames through it.
	 */
	private NewaveProtocolFrame npf;
	/**
	 * Raw bytes of the frame being received, kept only for the log; bytes past 250 are left out of
	 * the log copy but still decoded.
	 */
	byte []	rawIn = new byte[250];
	int		rawInIndex = 0;	
	
	// DEBUG
	long baseTime = -1;
	FileWriter logFile = null;
	
	// Commands
	private static final int ffDownload = 32; 
	private static final int ffEndSession = 35;
	
	/**
	 * Command codes placed in request frames; replies are matched against them through getCmd.
	 */
	public static final int GET_CHIP_ID_CMD		= 0x2000;
	public static final int UNLOCK_FLASH_CMD	= 0x2001;
	public static final int PROGRAM_CMD			= 0x2002;
	public static final int BRANCH_CMD			= 0x2003;
	public static final int GET_FLASH_API_VER_CMD = 0x2004;
	public static final int ERASE_FLASH_CMD 	= 0x2005;
	
	public static final int RESET_CMD			= 0x2306;	
	
	final boolean VERBOSE_MODE = false;
	
	/**
	 * The task thread is halted and joined before the port is closed, so it does not write to a
	 * closed or null port.
	 */
	public void close() {
		this.stop();
		if( pThread != null ) pThread.halt();
		if (simBootloader != null) simBootloader.close();
		if (serialPort != null) {
			try {
				serialPort.close();
				serialPort = null;
			} catch (IOException e) { e.printStackTrace(); }
		}
		if(logFile != null) { try { logFile.close(); } catch (IOException e1) { } }		
	}	
	
	/**
	 * params may be null, in which case there are no keys, every one of the 16 low sectors is
	 * erased (0xFFFF) and baddress is null. Always returns true once start has been called.
	 */
	public boolean program(Map<String, Object> params, final AppIO _app) {
		app = _app;
		int [] _keys = null;
		Integer _sectorMask = null;
		
		if (params != null) {
			_keys = (int[]) params.get("keys");
			_sectorMask = (Integer)params.get("sectormask");
			baddress = (Long)params.get("baddr");
		}
			
		if (_keys == null) _keys = new int[0];
		
		int _secMask = 0xFFFF;
		if(_sectorMask != null) _secMask = _sectorMask.intValue();
		
		app = _app;		
		keys = _keys;
		sectorMask = _secMask;		
		this.start();					
		
		return true;
	}
	
	/**
	 * Example: "COM3:1:9600" opens COM3 at 9600 baud with frame address 1. The baudrate and
	 * serialDataLen arguments are not used; the speed comes from initParam. Returns false on a
	 * malformed string, a non-numeric field, an unknown port or an open failure.
	 */
	public boolean open(String initParam, int baudrate, int serialDataLen) {
		
		String portName = "";
		
		// initParam format: "port:address:baudrate"
		Pattern pattern = Pattern.compile("([^:]*):([^:]*):([^:]*)");
		Matcher m = pattern.matcher(initParam);
		if (!m.find()) return false;
		
		portName = m.group(1);		
		int address, portBaudrate;
		try {
			address = Integer.parseInt(m.group(2), 10);
			portBaudrate = Integer.parseInt(m.group(3), 10);
		} catch (NumberFormatException e) {
			return false;
		}		
		logFile = null;
		try {
			// If this file cannot be created, logFile stays null and debugWriteLn writes nothing.
			logFile = new FileWriter("newavetest.txt", false);
		} catch (IOException e1) { }		
		
		npf = new NewaveProtocolFrame(address);
		
		// "sim" pairs a simulated port with a simulated target that uses the same frame address.
		if (portName.equals("sim")) {
			serialPort = SimSerialPort.getPort("SimPortClient");
			simBootloader = new SimNewaveTarget(address);
			simBootloader.open();
		} else serialPort = SerialPortManager.getPort(portName);
			
		if(serialPort == null) return false;
		
		try {	
			// Registers this loader as the client, so received bytes arrive through
			// serialPortInputParser.
			serialPort.open(portBaudrate, 8, 1, 0, this);
		}catch( IOException e) {				
			e.printStackTrace();
			ApplicationOutput.println("Could not open port because " +e.getMessage());
			return false;
		}
		
		return true;		
	}
	
	/**
	 * Reopens the existing port at a new speed. Connect1Thread uses this to move to 115200 after
	 * the first acknowledgement.
	 */
	public boolean changeBaudrate(int _baudrate) {
		try {	
			serialPort.open(_baudrate, 8, 1, 0, this);
		} catch( IOException e) {				
			e.printStackTrace();
			ApplicationOutput.println("Could not open port because " +e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * _dataMap2 must not be null, because its size is read. A null _dataMap1 makes the download
	 * step succeed immediately.
	 */
	public void loadData(Map<String, int[]> _dataMap1, Map<String, int[]> _dataMap2) {
		linesMap2 = _dataMap2;
		if (_dataMap1 != null) {
			linesMap1 = _dataMap1;
			totalLines = linesMap1.size() + linesMap2.size();
		} else {
			linesMap1 = null;
			totalLines = linesMap2.size();
		}
	}

	public void configureTiming(int componentPaceMillis, int millisBeforeTimeout) {	}
	
	public void statusWrite(String status) { app.statusWrite(status); }
	public void signal(String signal) { app.signal(signal); }
	
	/**
	 * Example: after the 3rd acknowledged line out of 12, the progress is 0.25.
	 */
	public void updateLinesSent() {
		linesSent++;
		double d = (double)linesSent/(double)totalLines;
		app.updateProcess(d);
	}

	/**
	 * Each entry is stamped with seconds since the first entry, for example "   1.500" for 1.5 s.
	 */
	public void debugWriteLn(String s) {
		if(logFile != null) {
			try {
				if (baseTime < 0) baseTime = System.currentTimeMillis();
				double t = (System.currentTimeMillis() - baseTime)/1000.0;
				logFile.write(String.format("%8.3f \t",t) + s + "\n");
				logFile.flush();
				
			} catch (IOException e) {}
		}		
	}
		
	public void performConnect1Action() { }
	public void launchConnect1Task() {
		// The status is set to -1 and waiters are notified inside the lock, so a waiter never sees
		// the previous task's result as the new task's outcome.
		synchronized(processStatus) {
			processStatus.status = -1;
			pThread = new Connect1Thread(processStatus, TASK_PACE_MS);
			pThread.start();
			processStatus.notifyAll();
		}
	}

	public void launchUnlockTask() {
		synchronized(processStatus) {
			processStatus.status = -1;
			pThread = new UnlockThread(processStatus, TASK_PACE_MS);
			pThread.start();
			processStatus.notifyAll();
		}
	}

	/**
	 * Clears the old message; with no first line set, the step reports 0 at once and no thread
	 * runs.
	 */
	public void launchDownloadTask() {
		synchronized(processStatus) {
			processStatus.message  = "";
			if( linesMap1 != null ) {
				processStatus.status = -1;
				pThread = new DownloadThread(processStatus, TASK_PACE_MS, linesMap1);
				pThread.start();				
			} else  processStatus.status = 0;
			processStatus.notifyAll();				
		}	
	}

	public void launchConnect2Task() {
		synchronized(processStatus) {
			processStatus.status = -1;
			// Tells the task whether a download happened, which decides whether it branches before
			// asking for the API version.
			pThread = new Connect2Thread(processStatus, TASK_PACE_MS, (linesMap1 != null));
			pThread.start();
			processStatus.notifyAll();
		}
	}

	public void launchEraseTask() {	
		synchronized(processStatus) {
			processStatus.message  = "";
			if(sectorMask != 0) {
				processStatus.status = -1;
				pThread = new EraseThread(processStatus, ERASE_RESPONSE_MS, sectorMask);
				pThread.start();				
			} else  processStatus.status = 0;
			processStatus.notifyAll();				
		}	
	}

	public void launchProgramTask() {
		synchronized(processStatus) {			
			processStatus.message  = "";
			if (linesMap2 != null) {
				processStatus.status = -1;
				pThread = new DownloadThread(processStatus, TASK_PACE_MS, linesMap2);
				pThread.start();				
			} else processStatus.status = 0;
			processStatus.notifyAll();				
		}					
	}

	public void launchResetTask() {
		synchronized(processStatus) {
			processStatus.status = -1;
			pThread = new ResetThread(processStatus, TASK_PACE_MS);
			pThread.start();
			processStatus.notifyAll();
		}
	}
	
	/**
	 * Returns true only on the byte that completes a frame; the raw byte log is reset at that
	 * point.
	 */
	public boolean serialPortInputParser(int data) {
		if(rawInIndex < rawIn.length) {
			rawIn[rawInIndex] = (byte)data;
			rawInIndex++;
		}
		NewaveProtocolFrame.DecodedMessage m = npf.decoderIn((byte) data);		
		if ( m != null) {
			byte[] s = new byte[rawInIndex];
			System.arraycopy(rawIn, 0, s, 0, s.length);
			rawInIndex = 0;
			debugWriteLn(new String(s) + " Received");
			msgInBuffer.push(m);			
		}
			
		return m != null;
	}	
	
	/**
	 * Each loop pass drains all decoded messages, then sends or counts down the queued frame, then
	 * sleeps up to pauseTime unless a message is already waiting. A handleMessage result of true
	 * ends the loop.
	 */
	protected class PrimitiveThread extends Thread {
		protected String lm;
		protected boolean forceStop = false;
		protected int remainingAttempts = 0;
		protected int remainingDelay = 0;
		protected long pauseTime;			
		protected ProcessStatus pStatus;
		boolean stopRequest = false;
		
		public PrimitiveThread(ProcessStatus pStatus, long pauseTime) {
			this.pStatus = pStatus;
			this.pauseTime = pauseTime;
		}

		/**
		 * The notify wakes a thread sleeping in run so it sees stopRequest at once; join blocks
		 * until run has returned.
		 */
		public void halt() {
			stopRequest = true;
			synchronized(msgInBuffer) {
				msgInBuffer.notifyAll();
			}
			try { join(); } catch (InterruptedException e) { e.printStackTrace(); }
		}
		
		public boolean handleMessage(NewaveProtocolFrame.DecodedMessage m) { return true; }
		
		/**
		 * Replaces any pending frame. delay counts loop passes to skip before sending, and
		 * attempts is the number of sends allowed before a timeout.
		 */
		public void queue(String line, int delay, int attempts) {
			lm = line;
			remainingDelay = delay;
			remainingAttempts = attempts;			
		}
				
		/**
		 * A write failure sets status 1 and stops the task. run does not use up an attempt for a
		 * failed send.
		 */
		public boolean tryToSend() {		
			try{
				serialPort.write(lm.getBytes());
				debugWriteLn(lm + " Sent");
			} catch(IOException e){
				e.printStackTrace();
				synchronized(processStatus) {
					processStatus.status = 1;
					processStatus.message = "Write error: " + e.getMessage();
					processStatus.notifyAll();
				}
				stopRequest = true;
				return false;
			}		
			return true;
		}
				
		public void run(){		
			try {
				while (!stopRequest && !forceStop) {
					while(true) {
						if(msgInBuffer.available() > 0) {
							NewaveProtocolFrame.DecodedMessage m = (NewaveProtocolFrame.DecodedMessage)msgInBuffer.pop();
														
							// Requests from the target are only printed and do not change the task
							// state.
							if( m.isRequest() ) System.out.print("Unexpected REQUEST received!");
							else if( m.isAckn() ) {	
								// Acknowledgement code 1 is positive and goes to the subclass
								// handler; any other code fails the task with that code in the
								// message.
								if (m.getAckn() == 1) {
									stopRequest = handleMessage(m);
								} else {
									synchronized(processStatus) {
										processStatus.status = 1;
										processStatus.message = "NA received: " + m.getAckn();
										processStatus.notifyAll();
									}
									stopRequest = true;																		
								}																
							} else {
								// A frame that is neither a request nor an acknowledgement is
								// treated as a response, and a body that fails to decode fails the
								// task.
								if (!m.decodeProgResponse()) {
									synchronized(processStatus) {
										processStatus.status = 1;
										processStatus.message = "Invalid Response contents";
										processStatus.notifyAll();
									}
									stopRequest = true;																		
								} else {
									stopRequest = handleMessage(m);
								}								
							}				
						}
						
						Thread.yield();
						if( msgInBuffer.available() <= 0 || stopRequest) break;
					}

					//Send & Wait
					if(!stopRequest && lm != null) {
						if(remainingDelay > 0) {
							remainingDelay--;	//Wait
						} else {
							if(remainingAttempts > 0) {
								boolean sendOk = tryToSend();
								if(sendOk) remainingAttempts--;
							} else {
								synchronized(pStatus) {
									pStatus.status = TIMEOUT_ERROR_CODE;
									pStatus.message = "no response";
									pStatus.notifyAll();
								}
								stopRequest = true;		
							}
						}
					}
					
					//Sleep
					synchronized(msgInBuffer) {
						// This wait is skipped when a message is already queued, so pending
						// replies are handled without delay.
						if( msgInBuffer.available() == 0 && !stopRequest) {
							msgInBuffer.wait(pauseTime);
						}
					}
					
				}
			} catch (InterruptedException e) { }		
		}
	}	
	
	/**
	 * Sends the reset as a command frame up to 10 times; the first positive acknowledgement
	 * completes the task with status 0.
	 */
	private class ResetThread extends PrimitiveThread {
		public ResetThread(ProcessStatus pStatus, long pauseTime) {
			super(pStatus, pauseTime);
			queue(new String(npf.encodeProgCommand(RESET_CMD, new int[0])), 0, 10);
		}
		
		public boolean handleMessage(NewaveProtocolFrame.DecodedMessage m) {
			if(!m.isAckn()) return false;
			else {
				System.out.println("RESET RESPONSE RECEIVED!");
				synchronized(processStatus) {
					processStatus.status = 0;
					processStatus.message = "";
					processStatus.notifyAll();
				}
				return true;
			}			
		}		
	}	
	
	private class DownloadThread extends PrimitiveThread   {
		Iterator<String> iterator;
		Map<String, String> map;
		long lineAddress;
		
		/**
		 * Splits each address into high and low 16-bit words ahead of the data. For example, key
		 * "557056" (0x88000) gives 0x8 and 0x8000. The HashMap does not keep address order, which
		 * works because replies are matched by address.
		 */
		public Map<String, String> createLinesMap(Map<String, int[]> map) {			
			Map<String, String> lMap = new HashMap<String, String>();

			int k = 1;
			for(String key : map.keySet()) {
				k++;
				int [] data = map.get(key);
				long address = Long.parseLong(key);
				int [] param = new int[2 + data.length];
				param[0] = (int)(address >> 16);
				param[1] = (int)(address & 0xFFFF);
				System.arraycopy(data, 0, param, 2, data.length);
				lMap.put(key, new String(npf.encodeProgRequest(PROGRAM_CMD, param)));
			}			
			return lMap;
		}		

		public DownloadThread(ProcessStatus pStatus, long pauseTime, Map<String, int[]> linesMap) {
			super(pStatus, pauseTime);
			
			map = createLinesMap(linesMap);
			iterator = map.keySet().iterator();			
			// The map must not be empty; next() on an empty key set throws.
			String firstKey = iterator.next();
			lineAddress = Long.parseLong(firstKey);
			queue(map.get(firstKey), 0, 1);		
		}
		
		/**
		 * Acknowledgements are ignored here. A reply for another address is only logged, and with
		 * one attempt per line the task then times out. A nonzero code fails the task with the hex
		 * address, for example "write error: 3 @ 88000".
		 */
		public boolean handleMessage(NewaveProtocolFrame.DecodedMessage m) {
			if(!m.isResponse()) return false;
			else {
				long addr;
				m.decodeProgResponse();
									
				switch(m.getCmd()) {				
				case PROGRAM_CMD:
					addr = (m.getData()[0] << 16) + m.getData()[1];
					int programRetCode = m.getData()[2];  // Newave error code
					
					if( programRetCode == 0) {
						if (addr == lineAddress) {
							updateLinesSent();
							if (iterator.hasNext()) {
								String k = iterator.next();
								lineAddress = Long.parseLong(k);
								queue(map.get(k) , 0, 1);
							} else {
								synchronized(pStatus) {
									pStatus.status = 0;									
									pStatus.notifyAll();
								}
								return true;
							}
						} else debugWriteLn("Address mismatch!");
					} else {
						synchronized(pStatus) {
							pStatus.message = "write error: " + programRetCode + " @ " + Long.toHexString(addr);
							pStatus.status = 1;
							pStatus.notifyAll();
						}
						return true;
					}
					
					break;	
				}
			}

			return false;
		}
	}

	/**
	 * Erases the selected sectors one at a time, lowest bit first, sending one request per sector.
	 */
	private class EraseThread extends PrimitiveThread   {
		int mask;
		int currentSectorMask;
		int currentSector;
		
		/**
		 * mask must be nonzero, or the scan never finds a set bit; both callers ensure this.
		 * Example: with mask 0b0110, bit 0 is skipped, sector mask 2 is sent and "B" is shown;
		 * afterwards mask is 0b01, currentSectorMask is 4 and currentSector is 2.
		 */
		public void nextSector() {
			while(true) {
				if((mask & 0x01) != 0) break;
				mask >>= 1;
				currentSectorMask <<= 1;
				currentSector++;
			}
			
			int [] addr = new int[1];
			addr[0] = currentSectorMask;
			queue(new String(npf.encodeProgRequest(ERASE_FLASH_CMD, addr)), 0, 1);
			// Shows the sector as a letter: sector 0 is 'A', sector 1 is 'B', and so on.
			statusWrite(Character.toString((char)(currentSector +0x41)));				

			mask >>= 1;
			currentSectorMask <<= 1;
			currentSector++;					
		}

		
		public EraseThread(ProcessStatus pStatus, long pauseTime, int sectorMask) {
			super(pStatus, pauseTime);
			mask = sectorMask; currentSectorMask = 1; currentSector = 0;
			nextSector();			
		}

		public boolean handleMessage(NewaveProtocolFrame.DecodedMessage m) {
			if(!m.isResponse()) return false;
			else {

				m.decodeProgResponse();
				switch(m.getCmd()) {
				case ERASE_FLASH_CMD:
					int retCode = m.getData()[0];
					
					if(retCode == 0) {
						// A nonzero mask still holds selected sectors, so the next one is
						// requested; otherwise every selected sector is erased.
						if (mask != 0) {
							nextSector();
						} else {
							synchronized(pStatus) {
								pStatus.status = 0;
								pStatus.notifyAll();
							}
							return true;
						}		
					} else {
						synchronized(pStatus) {
							pStatus.message = "error: " + retCode;
							pStatus.status = 1;
							pStatus.notifyAll();
						}
						return true;
					}					
					
					break;
				}
				
			}
			return false;
		}		
	}
				
	/**
	 * After a download, it first branches to word pair 0x0000/0x8000, then asks for the flash API
	 * version; otherwise it asks for the version directly. The version reply completes the task
	 * with status 0.
	 */
	private class Connect2Thread extends PrimitiveThread   {
		public Connect2Thread(final ProcessStatus pStatus, final long pauseTime, boolean downloadPerformed) {
			super(pStatus, pauseTime);
			if (!downloadPerformed) queue(new String(npf.encodeProgRequest(GET_FLASH_API_VER_CMD, new int[0])), 0, 1);			
			else queue(new String(npf.encodeProgRequest(BRANCH_CMD, new int[] {0x0000, 0x8000})), 0, 1);						
		}
		
		public boolean handleMessage(NewaveProtocolFrame.DecodedMessage m) {
			if(!m.isResponse()) return false;
			else {		
				
				m.decodeProgResponse();
				switch(m.getCmd()) {
					case BRANCH_CMD:
						queue(new String(npf.encodeProgRequest(GET_FLASH_API_VER_CMD, new int[0])), 0, 1);					
						System.out.println("BRANCH RECEIVED!");
						break;
					case GET_FLASH_API_VER_CMD:
						statusWrite("\n-Flash API version: " + Integer.toHexString(m.getData()[0]) + "\n");
						synchronized(pStatus) {
							pStatus.status = 0;
							pStatus.notifyAll();
						}
										
						System.out.println("FLASH API VERSION RECEIVED!");
						synchronized(processStatus) {
							processStatus.status = 0;
							processStatus.message = "";
							processStatus.notifyAll();
						}	
						
						return true;
				}
			}
			return false;
		}				
	}
		
	/**
	 * Sends the unlock keys once. A zero result gives status 0, anything else gives "wrong key",
	 * and either reply ends the task.
	 */
	private class UnlockThread extends PrimitiveThread   {
		public UnlockThread(ProcessStatus pStatus, long pauseTime) {
			super(pStatus, pauseTime);
			queue(new String(npf.encodeProgRequest(UNLOCK_FLASH_CMD, keys)), 0, 1);
		}
		
		public boolean handleMessage(NewaveProtocolFrame.DecodedMessage m) {
			if(!m.isResponse()) return false;
			else {
				m.decodeProgResponse();
				switch(m.getCmd()) {
					case UNLOCK_FLASH_CMD:
						if(m.getData()[0] == 0) {
							synchronized(pStatus) {
								pStatus.status = 0;
								pStatus.notifyAll();
							}	
						}	else {
							synchronized(pStatus) {
								pStatus.status = 1;
								pStatus.message = "wrong key";
								pStatus.notifyAll();
							}								
						}
						
						return true;
				}
			}
			return false;
		}				
	}
	
	/**
	 * Asks for the chip ID up to 10 times at the opening speed. The first positive acknowledgement
	 * switches the port to 115200 and queues a single new request. The response prints the ID and
	 * revision as two-digit hex and completes the task.
	 */
	private class Connect1Thread extends PrimitiveThread   {
		public Connect1Thread(ProcessStatus pStatus, long pauseTime) {
			super(pStatus, pauseTime);
			queue(new String(npf.encodeProgRequest(GET_CHIP_ID_CMD, new int[0])), 0, 10);
		}
		
		public boolean handleMessage(NewaveProtocolFrame.DecodedMessage m) {
			if(!m.isResponse()) {
				if (m.isAckn()) {
					if (!changeBaudrate(115200)) {
						synchronized(pStatus) {
							pStatus.status = 1;
							pStatus.message = "unable to change baudrate";
							pStatus.notifyAll();
						}					
						return true;							
					}
					queue(new String(npf.encodeProgRequest(GET_CHIP_ID_CMD, new int[0])), 0, 1);							
				}				
				return false;
			}
			else {		
				
				m.decodeProgResponse();
				switch(m.getCmd()) {						
					case GET_CHIP_ID_CMD:
						statusWrite(String.format("\n-Chip ID: 0x%02X", m.getData()[0]));
						statusWrite(String.format("\n-Chip Rev: 0x%02X", m.getData()[1]));
						statusWrite("\n");
										
						synchronized(processStatus) {
							processStatus.status = 0;
							processStatus.message = "";
							processStatus.notifyAll();
						}	
						return true;
				}
			}
			return false;
		}				
	}
}
