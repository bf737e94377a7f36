package meldatro.c2oooprog;

import meldatro.c2oooprog.sim.SimCLTarget;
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
 * Drives the bootloader through one worker thread per step. Each launch method sets
 * processStatus.status to -1 while the step runs. The worker sets 0 on success, 1 on a
 * target-reported error, or 99 with "no response" when its attempts run out, and always calls
 * notifyAll on processStatus.
 */
public class CL232ProgramLoader extends ProgramLoaderBase implements SerialPortClient {
	AppIO app;
	
	//Configuration parameters		
	int PING_DELAY_MS 			= 100;
	int UNLOCK_REPONSE_MS 		= 100;
	int ERASE_RESPONSE_MS 		= 10000;
	int CONNECT2_RESPONSE_MS 	= 100;
	int DOWNLOAD_RESPONSE_TIMEOUT_MS 	= 500;
	int BRANCH_REPONSE_MS = 100;
	int txPauseMS;
	int stepTimeoutMS;
	int pingAttempts;	
	Map<String, int[]> linesMap1, linesMap2;
	int totalLines = 0;
	int linesSent = 0;
	
	int[] keys;
	int sectorMask = 0;
	Long baddress = null;

	SimCLTarget     simBootloader; 
	public ManagedSerialPort serialPort;
	MessageReceiveThread rxThread;
	public PrimitiveThread pThread;
	private CLMessageCodec rlInCodec = new CLMessageCodec();
	Object notifier = new Object();

	public static final int REMOTE_ECHO_CMD			= 0xD0;
	public static final int REMOTE_ERASE_FLASH_CMD 	= 0xD1;
	public static final int REMOTE_PROGR_FLASH_CMD 	= 0xD2;
	public static final int REMOTE_BRANCH_CMD      	= 0xD3;
	public static final int REMOTE_UNLOCK_FLASH_CMD = 0xD4;
	public static final int REMOTE_PROGR_FLASH32_CMD= 0xD5;
	public static final int REMOTE_GET_CHIP_ID     	= 0xD6;
	public static final int REMOTE_GET_FLASH_API_VER= 0xD7;
	public static final int REMOTE_RESET_CMD    	= 0xD8;
	
	public static final int REMOTE_CRC_ERROR  		= 0xFD;
	public static final int REMOTE_OVERFLOW_ERROR	= 0xFC;

	public static final int REMOTE_NEGATIVE_ACKNOWLEDGE = 0x7F;
	   
	final boolean VERBOSE_MODE = false;
	
	/**
	 * The worker thread is stopped before the receive thread. notifyAll wakes it from its wait on
	 * notifier, so join does not have to sit out a whole pauseTime (up to 10 s during erase).
	 */
	public void close() {
		stop();
		if(pThread!=null) {
			pThread.forceStop = true;
			try {
				synchronized (notifier){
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
		if(simBootloader!=null) simBootloader.close();
		if(serialPort!=null)
			try {
				serialPort.close();
				serialPort = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	
	/**
	 * With no "keys", the unlock message has no arguments. With no "sectormask", all sixteen low
	 * sectors (0xFFFF) are erased, and a mask of 0 skips erase. baddress is only replaced when opt
	 * is non-null.
	 */
	public boolean program(Map<String, Object> opt, AppIO app) {
		this.app = app;
	    int[] keys = null;
	    Integer sectorMask = null;
	    if(opt!=null) {
	    	keys = (int[])opt.get("keys");
	    	sectorMask = (Integer)opt.get("sectormask");
	    	baddress = (Long) opt.get("baddr");
	    }
	    if(keys==null)
	    	keys = new int[0];
	    int sect = 0xFFFF;
	    if(sectorMask!=null)
	    	sect = sectorMask;
	    
	    
	    this.app = app;
	    this.keys = keys;
	    this.sectorMask = sect;

		start();
		return true;
	}


	public boolean open(String port, int baudRate, int connectTimeoutMS) {
		this.stepTimeoutMS = connectTimeoutMS;
		// Integer division: a 2000 ms timeout gives 20 pings. A timeout under PING_DELAY_MS gives
		// 0 attempts, so the first idle pass reports "no response".
		pingAttempts = connectTimeoutMS / PING_DELAY_MS;
		if(port.equals("sim")) {
			serialPort = SimSerialPort.getPort("SimPortClient");
			simBootloader = new SimCLTarget();
			simBootloader.open();
		} else
			serialPort = SerialPortManager.getPort(port);
		
		if(serialPort==null)
			return false;
		
		try {
			serialPort.open(baudRate, 8, 1, 0, this);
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
	 * dataToDownload2 must not be null. totalLines counts the encoded lines of both maps and is
	 * the denominator for progress.
	 */
	public void loadData(Map<String, int[]> dataToDownload1, Map<String, int[]> dataToDownload2) {
		linesMap2 = createLinesMap(dataToDownload2);
		if(dataToDownload1!=null) {
			linesMap1 = createLinesMap(dataToDownload1);
			totalLines = linesMap1.size()+linesMap2.size();
		} else {
			linesMap1 = null;
			totalLines = linesMap2.size();
		}
	}


	public void configureTiming(int transactionTimeoutMS, int txPauseMS) {
		this.txPauseMS = txPauseMS;
	}
	
	
	public void statusWrite(String string) {
		app.statusWrite(string);
	}

	
	public void signal(String string) {
		app.signal(string);
	}

	
	public void updateLinesSent() {
		linesSent++;
		// For example, the 3rd of 12 lines reports 0.25.
		app.updateProcess((double)linesSent/ totalLines);
	}

	
	public void debugWriteLn(String string) {
		app.debugWriteLn(string);
	}

	
	public void performConnect1Action() {}


	@Override
	public void launchConnect1Task() {
		performConnect1Action();
		synchronized(processStatus) {
			
			processStatus.status = -1;
			Connect1Thread tmp = new Connect1Thread(processStatus, PING_DELAY_MS);
			pThread = tmp;
			tmp.configure(this.pingAttempts);
			tmp.start();
			processStatus.notifyAll();
		}
	}


	@Override
	public void launchUnlockTask() {
		synchronized(processStatus) {
			processStatus.status = -1;
			UnlockThread tmp = new UnlockThread(processStatus, UNLOCK_REPONSE_MS);
			pThread = tmp;			
			tmp.start();
			processStatus.notifyAll();
		}
		
	}


	@Override
	public void launchDownloadTask() {
		synchronized(processStatus) {
		processStatus.message = "";
		
		// Without a first data map, this step reports success at once.
		if(linesMap1!=null) {
			processStatus.status = -1;
			DownloadThread tmp = new DownloadThread(processStatus, DOWNLOAD_RESPONSE_TIMEOUT_MS);
			pThread = tmp;
			tmp.configure(linesMap1);
			tmp.start();
		}
		else
			processStatus.status = 0;	
		processStatus.notifyAll();
		}
	}


	@Override
	public void launchConnect2Task() {
		synchronized(processStatus) {
		processStatus.status = -1;
		Connect2Thread tmp = new Connect2Thread(processStatus, CONNECT2_RESPONSE_MS);
		pThread = tmp;
		tmp.start();
		processStatus.notifyAll();
		}
	}


	@Override
	public void launchEraseTask() {
		synchronized(processStatus) {
		processStatus.message = "";

		if(sectorMask!=0) {
			processStatus.status = -1;
			EraseThread tmp = new EraseThread(processStatus, ERASE_RESPONSE_MS);
			pThread = tmp;
			tmp.configure(this.sectorMask);			
			tmp.start();
		}
		else
			processStatus.status = 0;	
		processStatus.notifyAll();
		}
	}


	@Override
	public void launchProgramTask() {
		synchronized(processStatus) {
		
		processStatus.message = "";
		processStatus.status = -1;			
		DownloadThread tmp = new DownloadThread(processStatus, DOWNLOAD_RESPONSE_TIMEOUT_MS);
		pThread = tmp;
		tmp.configure(linesMap2);
		tmp.start();

		processStatus.notifyAll();
		}
	}
	
	
	@Override
	public boolean resetViaLinkImplemented() {		
		// Reset over the link is only possible when a branch address was supplied.
		return baddress!=null;
	}
	
	
	@Override
	public void launchResetTask() {
		if(baddress!=null) {
			statusWrite("(branch to 0x"+Long.toHexString(baddress)+")");
			synchronized(processStatus) {
				processStatus.status = -1;			 
				BranchThread tmp = new BranchThread(processStatus, BRANCH_REPONSE_MS);
				pThread = tmp;
				tmp.start();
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
	 * Keys are decimal address strings. Addresses above 0xFFFF are split into 16-bit halves:
	 * 0x12345 becomes args 0x0001, 0x2345, followed by the data words. A line that fails to encode
	 * is left out of the result and is not counted in totalLines.
	 */
	public Map<String, int[]> createLinesMap(Map<String, int[]> dataToDownload) {
		CLMessage lm;
		Map<String, int[]> result = new HashMap<String, int[]>();
		int i = 1;
		
		for(String s : dataToDownload.keySet()) {
			i++;
			int[] data = dataToDownload.get(s);
			long address = Long.parseLong(s);
			if(address>0xFFFF) {
				//Use FLASH32 command
				lm = new CLMessage(data.length+2, REMOTE_PROGR_FLASH32_CMD);
				lm.setArg(0,(int)(address>>16));
				lm.setArg(1,(int)(address&0xFFFF));
				for(int j = 0; j<data.length; j++) 
					lm.setArg(j+2,(int)data[j]);
			} else {
				//use legacy FLASH command
				lm = new CLMessage(data.length+1, REMOTE_PROGR_FLASH_CMD);
				lm.setArg(0,(int)address);
				for(int j = 0; j<data.length; j++) 
					lm.setArg(j+1,(int)data[j]);
			}
			try {
				result.put(s, CLMessageCodec.encodeMessage(lm));
			} catch (CLExceptions.ValueOutOfRangeException | CLExceptions.BufferOverflowException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	
	public boolean serialPortInputParser(int data) {
		boolean result = false;
		try {
			// The cast and mask keep the value in 0..255 whichever sign the byte had.
			result = rlInCodec.dataIn((byte)data & 0xff);
		} catch (CLExceptions.ValueOutOfRangeException e) {
			e.printStackTrace();
					}
		return result;
	}
	
	
	private synchronized void pause(long millis) {		
		try {
			this.wait(millis);
		} catch (InterruptedException e) {
		}
	}
		
	
	/**
	 * The pause comes before every byte, including the first. At 2 ms, a 10-byte message takes at
	 * least 20 ms. Write errors are only logged, and a lost message is recovered by the next
	 * heartBeat.
	 */
	protected  void sendSpacedMessage(CLMessage lm) {
		try {
			int[] m = CLMessageCodec.encodeMessage(lm);
			for(int b = 0; b<m.length; b++) {
				if(txPauseMS>0) pause(txPauseMS);
				serialPort.write(m[b]);
			}
		} catch(IOException ex) {
        	ApplicationOutput.println("OutputStream write error: "+ex);
        } catch (CLExceptions.ValueOutOfRangeException e) {
			e.printStackTrace();
		} catch (CLExceptions.BufferOverflowException e) {
			e.printStackTrace();
		} 
	}
	
	
	private CLMessage createBranchMessage() {
		CLMessage result = new CLMessage(2, REMOTE_BRANCH_CMD);
		result.setArg(0,(int)(baddress>>16));
		result.setArg(1,(int)(baddress&0xFFFF));
		return result;	
	}
	
	
	/**
	 * Polls the codec every 5 ms and wakes the waiting worker as soon as a message is buffered.
	 * Without it, the worker would only look again after pauseTime.
	 */
	class MessageReceiveThread extends Thread {
		private boolean stopRequest = false;
		
		public void requestStop() {
			stopRequest = true;
		}
		
		public void run() {
			stopRequest = false;
			try {
				while(!stopRequest) {
					if(rlInCodec.available()>0)
						synchronized(notifier) {
							notifier.notifyAll();							
						}
					Thread.sleep( 5 );
				}
			} catch (InterruptedException e) { 
				e.printStackTrace();
			}
		}
	}
	
	public class PrimitiveThread extends Thread {
		boolean forceStop = false;
		protected int remainingAttempts = 3;
		boolean stopRequest = false;
		long pauseTime;
		protected ProcessStatus pStatus;

		public PrimitiveThread(ProcessStatus pStatus, long pauseTime) {
			super();
			this.pStatus = pStatus;
			this.pauseTime = pauseTime;
		}

		/**
		 * This function is overridden to handle particular needs. Needs to return true ONLY when final 
		 * answer has been received <strong>properly</strong>.
		 */
		public boolean handleMessage(CLMessage lm) {			
			return true;
		}

		/**
		 * This function is overridden to stimulus responses from target. Return true is should STOP (i.e.
		 * no response but timeout). 
		 */
		public boolean heartBeat() {
			return true;
		}

		
		/**
		 * Each pass drains every buffered message. When nothing is buffered, it spends one attempt
		 * on heartBeat, and once attempts reach 0 it reports "no response". NAK, overflow and CRC
		 * replies are only logged: they neither stop the step nor restore attempts.
		 */
		public void run() {
			try {
				while(!stopRequest & !forceStop) {
					do {
					CLMessage lm = null;
					if(rlInCodec.available()>0) {
						lm = rlInCodec.getMessage();
					
						switch(lm.getCmd()) {
							case REMOTE_NEGATIVE_ACKNOWLEDGE:
								app.debugWriteLn("Target Reports Negative Acknowledge");
								break;
					
							case REMOTE_OVERFLOW_ERROR:
								app.debugWriteLn("Target Reports Overflow");
								break;
					
							case REMOTE_CRC_ERROR:
								app.debugWriteLn("Target Reports CRC Error");
								break;
								
							default:
								stopRequest = handleMessage(lm);
						}
					}
					else if(remainingAttempts>0) {
						remainingAttempts--;
						stopRequest = heartBeat();
					} else {
						synchronized(pStatus) {
							pStatus.status = 99;
							pStatus.message = "no response";
							pStatus.notifyAll();
						}
						stopRequest = true;
					}
					yield();
					} while(rlInCodec.available()>0 & !stopRequest); //read until no more messages
					synchronized (notifier){
						// pauseTime bounds the wait for a reply between retries.
						notifier.wait(pauseTime);
					}
				}
			} catch(InterruptedException e) {
			}
		}
	}

	public class Connect1Thread extends PrimitiveThread {

		public Connect1Thread(ProcessStatus pStatus, long pauseTime) {
			super(pStatus, pauseTime);
		}

		CLMessage lm = new CLMessage(0, REMOTE_ECHO_CMD);

		public void configure(int pingAttempts) {
			remainingAttempts = pingAttempts;
		}
		
		public boolean handleMessage(CLMessage lm) {		
			switch(lm.getCmd()) {
			// A ping reply switches the heartbeat message to the chip ID request with 3 fresh
			// attempts.
			case REMOTE_ECHO_CMD: //if first ping response valid, use second command for id
					this.lm = new CLMessage(0, REMOTE_GET_CHIP_ID);
					remainingAttempts = 3;
					sendSpacedMessage(this.lm);
				break;

			case REMOTE_GET_CHIP_ID:
				try {
					statusWrite(String.format("\n-Chip ID: 0x%02X", lm.getArg(0)));
					statusWrite(String.format("\n-Chip Rev: 0x%02X", lm.getArg(1)));
					statusWrite("\n");
					// success
					synchronized(pStatus) {
						pStatus.status = 0;
						pStatus.notifyAll();
					}					
					return true;
				} catch (CLExceptions.ArgIndexOutOfBoundsException e) {
					System.out.println("Communication error.");
				}
				break;
				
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

	private class UnlockThread extends PrimitiveThread {
		CLMessage lm;

		public UnlockThread(ProcessStatus pStatus,	long pauseTime) {
			super(pStatus, pauseTime);
			// Built at construction from keys, so program() must have set keys before this step is
			// launched.
			this.lm = createUnlockMessage();
		}
		
		public boolean handleMessage(CLMessage lm) {			
			switch(lm.getCmd()) {
			case REMOTE_UNLOCK_FLASH_CMD:
				try {
					// A first argument of 0 means the key was accepted.
					if(lm.getArg(0)==0) {
						//application replies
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
					return true;
				} catch (CLExceptions.ArgIndexOutOfBoundsException e) {
					System.out.println("Communication error.");
				}
				break;
			default:
				break;
			}
			return false;
		}
		
		private CLMessage createUnlockMessage() {
			CLMessage result = new CLMessage(keys.length, REMOTE_UNLOCK_FLASH_CMD);
			for(int i = 0; i<keys.length; i++)
				result.setArg(i, keys[i]);
			return result;
		}
		
		
		@Override
		public boolean heartBeat() {
			sendSpacedMessage(lm);
			return false;
		}
		
	}
	
	private class EraseThread extends PrimitiveThread {
		
		final int ERASE_ATTEMPTS = 2;
		CLMessage lm = new CLMessage(1, REMOTE_ERASE_FLASH_CMD);
		int mask; 
		int currentSectorMask;
		int currentSector;
		
		public EraseThread(ProcessStatus pStatus, long pauseTime) {
			super(pStatus, pauseTime);
		}

		/**
		 * Skips clear bits, sends a one-bit mask for the next set bit, and prints its sector
		 * letter. With mask 0b0101, sector A is sent as 0x1, then C as 0x4, and the step ends when
		 * mask reaches 0. It must not be entered with mask 0, because the skip loop only ends on a
		 * set bit.
		 */
		public void nextSector() {
			while((mask&1) == 0) {
				mask = mask>>1;
				currentSectorMask = currentSectorMask<<1;
				currentSector++;
			}
			lm.setArg(0, currentSectorMask);
			statusWrite(Character.toString((char)('A'+currentSector)));
			mask = mask>>1;
			currentSectorMask = currentSectorMask<<1;
			currentSector++;
			// Each sector gets its own two attempts, each waiting up to ERASE_RESPONSE_MS.
			this.remainingAttempts = ERASE_ATTEMPTS;
		}
		
		public void configure(int mask) {
			this.mask = mask;
			currentSectorMask = 1;
			currentSector = 0;
			nextSector();
		}
		
		
		public boolean handleMessage(CLMessage lm) {
			switch(lm.getCmd()) {
				case REMOTE_ERASE_FLASH_CMD:
					try {
						int result = lm.getArg(0);
						if ((result !=0)) {
							synchronized(pStatus) {
								pStatus.message = "error: "+result;
								pStatus.status = 1;
								pStatus.notifyAll();
							}
							return true;
						}
						if(mask!=0) {
							nextSector();
							sendSpacedMessage(this.lm);
						} else {
							synchronized(pStatus) {
								pStatus.status = 0;
								pStatus.notifyAll();
							}					
							return true;
						}						
					} catch (CLExceptions.ArgIndexOutOfBoundsException e) {
						System.out.println("Communication error.");
					}
					break;
				
				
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
	
	private class Connect2Thread extends PrimitiveThread {
		
		CLMessage lm = new CLMessage(0, REMOTE_GET_FLASH_API_VER);
		
		public Connect2Thread(ProcessStatus pStatus, long pauseTime) {
			super(pStatus, pauseTime);
		}
		
		public boolean handleMessage(CLMessage lm) {			
			switch(lm.getCmd()) {
				case REMOTE_GET_FLASH_API_VER:
					try {
						statusWrite("\n-Flash API version: "+Integer.toHexString(lm.getArg(0))+"\n");
						// success
						synchronized(pStatus) {
							pStatus.status = 0;
							pStatus.notifyAll();
						}					
						return true;
					} catch (CLExceptions.ArgIndexOutOfBoundsException e) {
						System.out.println("Communication error.");
					}
					break;
					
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
	
	private class DownloadThread extends PrimitiveThread {

		final int TX_ATTEMPS = 3;
		Map<String, int[]> map;
		Iterator<String> iterator;
		boolean firstSend;
		int[] lineData;
		long lineAddress;
		
		public DownloadThread(ProcessStatus pStatus, long pauseTime) {
			super(pStatus, pauseTime);
		}
		
		/**
		 * The map must not be empty, because the first line is taken here. Lines go out in the
		 * map's iteration order, which is not necessarily ascending address order.
		 */
		public void configure(Map<String, int[]> map) {
			this.map = map;
			iterator = map.keySet().iterator();
			String key = iterator.next();
			lineData = map.get(key);
			lineAddress = Long.parseLong(key);
			firstSend = true;
			remainingAttempts = TX_ATTEMPS;
		}
		
		/**
		 * Sends the pre-encoded line in one write, without the txPauseMS spacing.
		 */
		public void sendLine(int[] data) {
        	try {        		
        		byte[] data2 = new byte[data.length];
        		for(int i = 0; i<data.length; i++)
        			data2[i] = (byte)data[i];
            	serialPort.write(data2);
        	} catch(IOException ex) {
            	ApplicationOutput.println("OutputStream write error: "+ex);
            }
		}
		
		
		
		@Override
		public boolean handleMessage(CLMessage lm) {
			int result;
			try {
				switch(lm.getCmd()) {
					case REMOTE_PROGR_FLASH_CMD:
					case REMOTE_PROGR_FLASH32_CMD:
						long address = lm.getArg(0);
						if(lm.getCmd()==REMOTE_PROGR_FLASH32_CMD) {
							// Rebuilds the full address: 0x0001 and 0x2345 give 0x12345.
							address = (address << 16)+lm.getArg(1);
							result = lm.getArg(2);
						} else
							result = lm.getArg(1);
						
						if((result == 0)) { //address check
							//last address programmed OK - make sure it as expected
							if(address==(lineAddress)) {	
								updateLinesSent();								
								if(iterator.hasNext()) {
									String key = iterator.next();
									lineData = map.get(key);
									lineAddress = Long.parseLong(key);
									remainingAttempts = TX_ATTEMPS;
									sendLine(lineData);
									return false;
								}
								synchronized(pStatus) {
									pStatus.status = 0;
									pStatus.notifyAll();
								}					
								return true;
							} else
								debugWriteLn("Address mismatch!");								
							} else {
								synchronized(pStatus) {
									pStatus.message = "write error: "+result+" @ "+Long.toHexString(address);
									pStatus.status = 1;
									pStatus.notifyAll();
								}
							return true;
						}
						break;

					default:
					break;
				}
			} catch (CLExceptions.ArgIndexOutOfBoundsException e) {
				e.printStackTrace();
				statusWrite("Communication Error.");
			}
			return false;
		}

		@Override
		public boolean heartBeat() {
			// The first call is the initial send, and only later calls are logged as resends.
			if(firstSend)
				firstSend = false;
			else
				System.out.println("Resending "+Long.toHexString(lineAddress));
			sendLine(lineData);
			return false;
		}
		
	}
	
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
				// Any branch reply counts as success, and its arguments are not read.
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
