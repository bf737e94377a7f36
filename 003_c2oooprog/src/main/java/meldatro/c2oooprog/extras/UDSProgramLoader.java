/*
 * Drives a CAN-connected UDS bootloader through unlocking, sector erase, image download and reset.
 * open parses a connection string, opens one CAN driver (or a simulated bus with a bootloader
 * simulator), starts a thread that reports CAN status changes, and builds the UDSClient and
 * message factory. program stores the security keys and sector mask and calls start(). Each launch
 * method sets processStatus to -1 and starts one PrimitiveThread subclass, which exchanges
 * requests and responses until it writes a final status and notifies waiters. loadData must run
 * before the download task, because that task reads the image fields it fills.
 */
package meldatro.c2oooprog.extras;

import meldatro.c2oooprog.ProgramLoaderBase;
import meldatro.can.CANDriver;
import meldatro.can.CANSimDriver;
import meldatro.can.CANStatusRecord;
import meldatro.can.JKvaser;
import meldatro.can.JLawicel;
import meldatro.can.JLawicelNative;
import meldatro.test.UDSBootloaderSim;
import meldatro.tools.AppIO;
import meldatro.tools.CRC16;
import meldatro.tools.IntelHexReader;
import meldatro.tools.RingBuffer;
import meldatro.tools.TaskThread;
import meldatro.tools.XTEA;
import meldatro.uds.SDU;
import meldatro.uds.SDUPair;
import meldatro.uds.UDSClient;
import meldatro.uds.UDSMessage;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UDSProgramLoader extends ProgramLoaderBase {

	/**
	 * Upper limit on the payload bytes per transfer-data request; larger values reported by the
	 * bootloader are cut down to this.
	 */
	final int MAX_BLOCK_LEN=4093;
	
	AppIO app;
	private CANDriver driver;
	private CANStatusRecord canStatusRecord;
	private StatusThread statusThread;
	private UDSBootloaderSim blsim;
	private int udsReqID;
	private int udsRxID;
	
	UDSClient udsClient; 
	UDSMessage messageFactory;
	/**
	 * Inbound buffer of request/response pairs taken from udsClient; the task threads drain it and
	 * also use it as the monitor they wait on.
	 */
	private RingBuffer sduInBuffer;
	
	/**
	 * Eight 16-bit halves of the four 32-bit XTEA key words used by calculateKey(int[]); set only
	 * by program.
	 */
	int keys[];
	int sectorMask=0;

	Long baddress=null;
	
	/**
	 * The task thread most recently started by a launch method; close halts only this one.
	 */
	PrimitiveThread pThread;
	final int TASK_PACE_MS=1000;
	
/**
 * Constructor
 */
public UDSProgramLoader() {
	super();
}

	/**
	 * Shutdown order: the procedure and task thread stop first, so nothing is still queuing
	 * requests when the driver and client close.
	 */
	public void close() {
		stop();
		if (pThread!=null) {
			pThread.halt();
		}
		if (statusThread!=null) {
			statusThread.halt();
		}
		if (driver!=null) {
			driver.close();
		}
		if (udsClient!=null) {
			udsClient.close();
		}
		if (blsim!=null) {
			blsim.close();
		}
		System.out.println("Closed UDS Program Loader");
	}
/**
 * Program Interface.
 * @param options Map containing the options
 * @param app Application interface
 */
public boolean program(Map<String, Object> options, AppIO app) {
	// Returns false without starting anything when options is null or lacks "keys"; a missing
	// "sectormask" falls back to 0xFFFF, which makes the erase task request sixteen sectors.
	this.app = app;
	int[] keys = null;
	Integer sectorMask = null;

	/* Process options */
	if (options != null) {	
		keys = (int[]) options.get("keys");
		sectorMask = (Integer) options.get("sectormask");	
		baddress = (Long) options.get("baddr");
	}
	
	if (keys == null) {
		System.out.println("Keys required!");
		return false;
	}
	
	if (sectorMask == null) {
		sectorMask = Integer.parseInt("0000ffff", 16);
	}
	this.app = app;
	this.keys = keys;
	this.sectorMask = sectorMask; 
	
	// Keys and mask are stored before this call because the task threads read them.
	start();  //Starts procedure thread
	
	return true;
}

public boolean open(String param, int baudrate, int timeout) {
	String driverID = "";
	String hwID = "";
	Matcher matcher;
	// Five colon-separated fields; for example "can:sim:7E0:7E8:500" gives driver "can", hardware
	// "sim", request ID 0x7E0, response ID 0x7E8 and rate 500 (the rate is parsed as decimal).
	Pattern pattern = Pattern.compile("([^:]*):([^:]*):([^:]*):([^:]*):([^:]*)");
	udsRxID = 0x0;
	int rateID;
	
	matcher = pattern.matcher(param);
	//Format: driver:hardware:requestID(hex):responseID(hex):rate
	
	if (matcher.find() == false) {
		return false;
	}
	
	driverID = matcher.group(1);
	hwID = matcher.group(2);
	
	
	try {
		udsReqID = Integer.parseInt(matcher.group(3), 16);		
		udsRxID = Integer.parseInt(matcher.group(4), 16);
		rateID = Integer.parseInt(matcher.group(5), 10);
	}
	catch (NumberFormatException e) {
		return false;
	}
	

	
	
	// Each branch assigns driver only after its open succeeded; an unknown driver or hardware
	// string returns false with driver unset.
	if (driverID.equals("canusb")) {
		JLawicel port = JLawicel.getPort(hwID);
		if (port == null) {
			return false;
		}
		
		// This driver takes the response ID shifted left by five bits as its filter value, while
		// the other drivers take the plain ID with mask 0x7FF.
		if (!port.open(rateID, 0, udsRxID << 5, 0, 0)) {   //Use proxy filter mask
			return false;
		}
		driver = port;
	}
	else if (driverID.equals("canlw")) {
		if (hwID.equals("0") == false) {
			return false;
		}
		JLawicelNative port = new JLawicelNative();
		if (port == null) {
			return false;
		}
		if (!port.open(rateID, udsRxID, 0x7FF, false)) {   //Use proxy filter mask
			return false;
		}	
		driver = port;				
	}
	else if (driverID.equals("cankv")) {
		try {
			JKvaser port = JKvaser.getPort(hwID);
			if (port == null) {
				return false;
			}
			if (!port.open(rateID, udsRxID, 0x7FF, false)) {   //Use proxy filter mask
				return false;
			}
			driver = port;
		}  catch (NumberFormatException e) {
			return false;
		}
	}
	else if (driverID.equals("can")) {
		// The simulated bus also starts a bootloader simulator that answers on the same request
		// and response IDs.
		if (hwID.equals("sim")) {	
			CANSimDriver port = CANSimDriver.getPort("Client");		
			port.open();
			driver = port;
			
			blsim = new UDSBootloaderSim();
			blsim.open(udsReqID, udsRxID );
		}
		
		else {
			return false;
		}
	}
	else {
		return false;
	}
	
	// Status thread and UDS client are created only once the bus is on; a failure here returns
	// false with the driver still open.
	if (driver.goBusOn() ==  false) {
		return false;
	}
	
	canStatusRecord = driver.getCANStatusRecord();
	statusThread = new StatusThread();
	statusThread.start();
	
	
	udsClient = new UDSClient();

	FileWriter fwriter = null;
	
	try {
		fwriter = new FileWriter("udstest.txt", false);
	} catch (IOException e) {
		fwriter = null;
	} 

	
	sduInBuffer = udsClient.getInBuffer();
	// P2CAN is set before open so the client uses a 5000 ms response timeout.
	udsClient.setP2CAN(5000);
	// The response ID is passed as the client's receive ID and the request ID as its transmit ID;
	// the optional FileWriter is handed over as a log sink, or null if it could not be created.
	udsClient.open(driver, udsRxID, udsReqID, 10, 0, fwriter); //10 ms tick timer
	
	messageFactory = new UDSMessage(udsReqID, udsRxID);

	
	return true;
}

	/**
	 * Flattens the hex image into one contiguous block and turns its 16-bit words into a byte
	 * stream, records the byte CRC and word count for the download task, and notes the start time.
	 */
	private void loadData(Map<String, int[]> hexData) {
		IntelHexReader hr = new IntelHexReader();
		IntelHexReader.MemData block=hr.getContiguousArray(hexData);
		System.out.println("UDSLoader Address: "+Long.toHexString(block.address));
		System.out.println("UDSLoader Length: "+Integer.toHexString(block.data.length));
		
		baseAddress=block.address;
		// Each word yields two bytes, high byte first: word 0x1234 becomes 0x12, 0x34.
		programmingData=new int[block.data.length*2];
		
		for (int i=0;i<block.data.length;i++) {
			programmingData[2*i]=(block.data[i]>>8)&0xff;
			programmingData[2*i+1]=(block.data[i])&0xff;
		}
		
		// CRC16 runs over the byte stream, the same bytes the download sends, so the bootloader's
		// exit checksum can be compared directly.
		dataCRC=CRC16.calcCRC(programmingData);
		System.out.println("Precalculated Checksum: "+Integer.toHexString(dataCRC));
		// Counts words, not bytes; the bandwidth figure is therefore in words per second.
		dataLen=block.data.length;
		
		downloadStart=System.currentTimeMillis();
		System.out.println("Start time [ms]: "+downloadStart);
	}
	
	public void loadData(Map<String, int[]> userOptions, Map<String, int[]> hexData) {
		loadData(hexData);
	}

	public void configureTiming(int connectTimeout, int transferTimeout) {
		//TODO map the timeouts
	}

	@Override
	public void statusWrite(String s) {
		if (app!=null) {
			app.statusWrite(s);
		}
	}
	
	@Override
	public void signal(String s) {
		app.signal(s);
	}

	public void debugWriteLn(String s) {
		app.debugWriteLn(s);
	}

	public void performConnect1Action() {
	}

	/**
	 * Plain bitwise inversion: seed 0x0F gives ...FFF0.
	 */
	public long calculateKey(long seed) {
		return ~seed;
	}

/**
 * Derives the 8-byte security key from an 8-byte seed: the seed is packed big-endian into two
 * ints, XTEA-decoded with 32 rounds, all bits inverted, XTEA-encoded again, then unpacked
 * big-endian.
 */
public int[] calculateKey(int seed[]) {
	int key[] = new int[8];
	int internalKeys[] = new int[4];
		

	// Two 16-bit halves form one key word: keys[0]=0x1234, keys[1]=0x5678 give 0x12345678.
	internalKeys[0] = ((keys[0] << 16) + keys[1]);
	internalKeys[1]= ((keys[2] << 16) + keys[3]);
	internalKeys[2]= ((keys[4] << 16) + keys[5]);
	internalKeys[3]= ((keys[6] << 16) + keys[7]);
	
	
	int[] block = new int[2];
	
	// Seed bytes 01 02 03 04 pack into block[0]=0x01020304.
	block[0]  = 0;
	for (int i=0; i<4; i++) {
		block[0] = (block[0] << 8) + seed[i];
	}
	block[1]  = 0;
	for (int i=4; i<8; i++) {
		block[1] = (block[1] << 8) + seed[i];
	}
	
	XTEA.decode(block, internalKeys, 32);
	
	block[0] = block[0] ^ 0xFFFFFFFF;
	block[1] = block[1] ^ 0xFFFFFFFF;
			

	XTEA.encode(block, internalKeys, 32);
	

	// The & 0xff mask makes the sign-extending shift harmless; block[0]=0x01020304 fills key[0..3]
	// with 01 02 03 04.
	for (int i=0; i<4; i++) {
		key[3-i] = block[0] & 0xff;   // 32 bit key [k1 11 12 13 ]
		block[0] = block[0] >> 8;           								 
	}
	for (int i=0; i<4; i++) {    					// 32 bit key [k2 21 22 23]
		key[7-i] = block[1] & 0xff;
		block[1] = block[1] >> 8;									
	}						
	return key;
}

	@Override
	public void launchUnlockTask() {
		// Status -1 marks the task as running; the lock is held across thread start so a waiter
		// sees the new status together with the new task.
		synchronized (processStatus) {
			processStatus.status=-1;

			UnlockThread pThread=new UnlockThread(processStatus,TASK_PACE_MS);
			this.pThread=pThread;
			pThread.start();
			processStatus.notifyAll();
		}	
	}

	@Override
	public void launchEraseTask() {
		synchronized (processStatus) {
			processStatus.message="";
			// A zero mask starts no thread and reports success (status 0) at once.
			if (sectorMask!=0) {
				processStatus.status=-1;
				EraseThread pThread=new EraseThread(processStatus,TASK_PACE_MS);
				this.pThread=pThread;
				pThread.configure(sectorMask);
				pThread.start();
			} else {
				processStatus.status=0;
			}
			processStatus.notifyAll();
		}		
	}

	@Override
	public void launchProgramTask() {
		synchronized (processStatus) {
			processStatus.status=-1;

			DownloadThread pThread=new DownloadThread(processStatus,TASK_PACE_MS);
			this.pThread=pThread;
			pThread.start();
			processStatus.notifyAll();
		}		
	}

	@Override
	public void launchResetTask() {
		synchronized (processStatus) {
			processStatus.status=-1;

			ResetThread pThread=new ResetThread(processStatus,TASK_PACE_MS);
			this.pThread=pThread;
			pThread.start();
			processStatus.notifyAll();
		}		
	}	

	/**
	 * Polls the CAN status record and writes to the status output only when the status differs
	 * from the last one seen; UNKNOWN is the starting value, so the first real status is always
	 * reported.
	 */
	private class StatusThread extends TaskThread {

		private CANStatusRecord.Status status=CANStatusRecord.Status.UNKNOWN;
		public StatusThread() {
			super(canStatusRecord, 0);
		}

		public void task() {
			if (canStatusRecord.getStatus()!=status) {
				status=canStatusRecord.getStatus();
				statusWrite("\nCAN Status: "+status+"\n");
			}
		}				
	}
	
	/**
	 * Skeleton handler: every response, including 0x7F, returns false.
	 */
	private class TemplateThread extends PrimitiveThread {
		SDU pendingSdu;
		
		public TemplateThread(ProcessStatus pStatus, long pauseTime) {
			super(pStatus, pauseTime);
		}

		@Override
		public boolean handleMessage(SDU reqSDU, SDU respSDU) {
			switch (respSDU.getData()[0]) {
				case 0x7F: //yeah ...we've got a negative acknowledge
					break;
			}
			return false;
		}
	}

	// A thread designed for basic requests-response exchanges
	protected class PrimitiveThread extends Thread {

		/**
		 * Longest time, in milliseconds, one loop pass waits for a response; one "tick" of delay
		 * in queue equals one pass.
		 */
		long pauseTime;
		boolean forceStop=false;
		ProcessStatus pStatus;
		
		/**
		 * Remaining sends of pendingSdu and passes to skip before sending; both are reset by
		 * queue.
		 */
		int remainingAttempts=0;
		int remainingDelay=0;
		
		boolean stopRequest=false;
		
		SDU pendingSdu;
	
		public PrimitiveThread(ProcessStatus pStatus, long pauseTime) {
			this.pStatus=pStatus;
			this.pauseTime=pauseTime;
		}

		/**
		 * Sets the stop flag, wakes the run loop out of its wait on sduInBuffer, then blocks until
		 * the thread has finished.
		 */
		public void halt() {
			stopRequest=true;
			
			synchronized (sduInBuffer) {
				sduInBuffer.notifyAll();
			}
			
			try {
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		public boolean handleMessage(SDU reqSDU, SDU respSDU) {
			return true;
		}
		
		//delay is measured in ticks
		public void queue(SDU m,int delay,int retryCtr) {
			// A new request replaces any pending one. After its attempts are used up, the next
			// pass without a matching response reports a timeout, so each handler must queue the
			// follow-up request or return true.
			pendingSdu=m;
			remainingDelay=delay;
			remainingAttempts=retryCtr;			
		}
		
		/**
		 * Sends only when the client's outbound buffer is empty, so at most one request is in
		 * flight; otherwise the attempt is not counted and is retried next pass.
		 */
		public boolean tryToSend() {
			if (udsClient.getOutBuffer().available()!=0) return false;
			udsClient.queue(pendingSdu);
			return true;
		}
				
		@Override
		public void run() {
			try {
				
				// Each pass drains all buffered responses, then sends or times out, then waits up
				// to pauseTime if nothing arrived.
				while (!stopRequest && !forceStop) {
					
					//first process the pending requests
					do {				
						// A pair with a null response is dropped without any status change.
						if (sduInBuffer.available()>0) {
							SDUPair p=(SDUPair)sduInBuffer.pop();						
							
							SDU respSDU=p.respSDU;
							SDU reqSDU=p.reqSDU;
							
							if (respSDU!=null) {
								switch (respSDU.getData()[0]) {
									case 0x7F: //yeah ...we've got a negative acknowledge
										
										int reqSID=respSDU.getData()[1]; 
										int msg=respSDU.getData()[2];
										
										// Negative response code 0x21 is not reported as a
										// failure; the task waits one more tick and sends the request again.
										if (msg==0x21) {
											remainingDelay=1;
											remainingAttempts++;
											break;
										}
										
										System.out.println("Negative acknowledge for service "+Integer.toHexString(reqSID)+": "+UDSMessage.decodeNegativeAcknowledge(msg));
										
										synchronized (processStatus) {
											processStatus.status=1;
											processStatus.message="Negative acknowledge [0x"+Integer.toHexString(reqSID)+"/0x"+Integer.toHexString(msg)+"]";
											processStatus.notifyAll();
										}
										stopRequest=true;
										break;
										
									default:
										stopRequest=handleMessage(reqSDU, respSDU);
								} //end switch
							} 
						}
						Thread.yield();
				
					} while (sduInBuffer.available()>0 && !stopRequest);

					//try to send the request	
					if (!stopRequest && pendingSdu!=null) {
						// Sequence: delay ticks run down first, then the remaining attempts are
						// sent. Once both are zero and the outbound buffer is empty, no response
						// has come back, so the task ends with TIMEOUT_ERROR_CODE.
						if (remainingDelay>0) {
							remainingDelay--;									
						} else if (remainingAttempts>0) {
							if (tryToSend()) {
								remainingAttempts--;
							}
						} else {
							if (udsClient.getOutBuffer().available()==0) {
								synchronized (pStatus) {
									pStatus.status=TIMEOUT_ERROR_CODE;
									pStatus.message="no response";
									pStatus.notifyAll();
								}
								stopRequest=true;
							}
						}					
					}
					// Waiting only when the buffer is empty avoids sleeping on a response that
					// arrived during the send step; notifyAll from halt wakes it early.
					synchronized (sduInBuffer) {					
						if (sduInBuffer.available()==0 && !stopRequest) {
							sduInBuffer.wait(pauseTime);
						}
					}
					
				} //end while

			} catch (InterruptedException e) {

			}
		} 
	}

	/**
	 * Sends one tester-present request and succeeds on the positive response 0x7E.
	 */
	private class Connect1Thread extends PrimitiveThread {
		public Connect1Thread(ProcessStatus pStatus, long pauseTime) {
			super(pStatus, pauseTime);
	
			queue(messageFactory.createTPRequest(false),0,1);
		}
		
		@Override
		public boolean handleMessage(SDU reqSDU, SDU respSDU) {
			switch (respSDU.getData()[0]) {
				case 0x7E:
					
					synchronized (processStatus) {
						processStatus.status=0;
						processStatus.message="";
						processStatus.notifyAll();
					}
	
					return true;
			}
			return false;
		}	
	}
/**
 * Unlock sequence: open diagnostic session 0x02, request a seed, answer it with the computed key.
 * stage is set but not read in this class.
 */
private class UnlockThread extends PrimitiveThread {
	int stage = 0;

	
	public UnlockThread(ProcessStatus pStatus, long t) {
		super(pStatus, t);
		queue(messageFactory.createDiagRequest(0x02), 0, 1);
	}
	
	@Override
	public boolean handleMessage(SDU req, SDU resp) {
		UDSMessage.DiagResponseRecord recordDiagResponse;
		UDSMessage.SecurityResponseRecord recordSecurityResponse;
		int key[] = null;
		
		switch (resp.getData()[0]) {
		
		case (0x50): //Diagnostic session response
			recordDiagResponse = messageFactory.parseDiagResponse(resp);
			System.out.println("Entered diag session: " + recordDiagResponse.session);	
			System.out.println("P2CAN_Client: " + recordDiagResponse.P2CAN);	
			System.out.println("P2*CAN_Client: " + recordDiagResponse.P2EnhancedCAN);	
			// A session other than 2 in the response ends the task with an error.
			if (recordDiagResponse.session != 2) {
				synchronized(processStatus) {
					processStatus.status = 1; //error
					processStatus.message = "Programming session denied!";
					processStatus.notifyAll();
				}
				return true;
			}
			stage = 1;
			queue(messageFactory.createSecuritySeedRequest(), 0, 1);
			break;
			
						
		case (0x67): //Security access response
			recordSecurityResponse = messageFactory.parseSecurityResponse(resp);
		
			if (recordSecurityResponse.level == 1) {			
				// An empty seed at level 1 is taken as already unlocked and ends successfully
				// without sending a key.
				if (recordSecurityResponse.seed.length == 0) {
					synchronized(processStatus) {
						processStatus.status = 0; //successfull
						processStatus.message = "";
						processStatus.notifyAll();
					}				
					return true;
				}
				
				// The key request is queued with one attempt; its level-2 response below completes
				// the unlock.
				key = calculateKey(recordSecurityResponse.seed);
				queue(messageFactory.createSecurityKeyRequest(key), 0, 1);
				break;
			}
			else if (recordSecurityResponse.level == 2) {
				synchronized(processStatus) {
					processStatus.status = 0; //successfull
					processStatus.message = "";
					processStatus.notifyAll();
				}				
				return true;
			}
			break;
		
		default:
			return false;
		}
		
		return false;
	}


}
/**
 * Reset sequence: remote service 0x0304 type 0x01, then type 0x03 polled with up to five attempts,
 * then ECU reset type 0x01 if the bootloader reports a valid application.
 */
private class ResetThread extends PrimitiveThread {
	
	public ResetThread(ProcessStatus pStatus, long t) {
		super(pStatus, t);
		queue(messageFactory.createRemoteServiceRequest(0x0304, 0x01, new int[0]), 0, 1);
	}

	@Override
	public boolean handleMessage(SDU req, SDU resp) {

		UDSMessage.RemoteServiceResponseRecord record;
		
		switch (resp.getData()[0]) {
			case(0x71): //Remote service response
				record = messageFactory.parseRemoteServiceResponse(resp);
					
				// A response to any other service ID fails the task, whatever its type.
				if (record.id != 0x0304) {
					synchronized(processStatus) {
						processStatus.status = 1; //Failed
						processStatus.message = "Invalid response to remote service request";
						processStatus.notifyAll();
					}				
					return true;
				}
				else  if (record.type == 0x01) {
					queue(messageFactory.createRemoteServiceRequest(0x0304, 0x03, new int[0]), 0, 5);	
					break;
				}
				else if (record.type == 0x03) {
					// status[1]==0x02 is the only value accepted as a valid application; any other
					// value fails the task.
					if (record.status[1] == 0x02) {  //Valid application
						queue(messageFactory.createResetRequest(0x01, false), 0, 1);
						break;
					}
					else {
						synchronized(processStatus) {
							processStatus.status = 1; //Failed
							processStatus.message = "Invalid application reported";
							processStatus.notifyAll();
						}				
						return true;
					}
				}
				break;
			

			case(0x51): //ECU Reset response
				// Reset response type 0x01 means success; any other type fails.
				if (messageFactory.parseResetResponse(resp).type == 0x01) {
					synchronized(processStatus) {
						processStatus.status = 0; //Successfull
						processStatus.message = "";
						processStatus.notifyAll();
					}				
					return true;
				}
				else {
					synchronized(processStatus) {
						processStatus.status = 1; //Failed
						processStatus.message = "Invalid response to ECU reset request";
						processStatus.notifyAll();
					}				
					return true;
				}
				
			default:
				return false;
		}
	
		return false;
	}

	
}


	/**
	 * Erases one sector per request: each set bit of mask, from bit 0 upward, sends remote service
	 * 0xFF00 with that bit's single-bit mask as its option, and the next sector is sent only after
	 * the previous response.
	 */
	private class EraseThread extends PrimitiveThread {
		int mask;
		int currentSectorMask;
		int currentSector;
		
		public EraseThread(ProcessStatus pStatus, long pauseTime) {
			super(pStatus, pauseTime);
		}

		/**
		 * Returns null once mask has no bits left. Example with mask 0b0101: the first call sends
		 * sector A with option 1; the second skips bit 1 and sends sector C with option 4; the
		 * third returns null.
		 */
		public SDU nextSector() {
			if (mask==0) {
				return null;
			}
			// Skips clear bits while keeping currentSectorMask and currentSector aligned with the
			// bit being tested; mask is nonzero here, so a set bit is always reached.
			while ((mask&1)==0) {
				mask>>=1;
				currentSectorMask<<=1;
				currentSector++;
			}
			statusWrite(Character.toString((char)(('A'+currentSector))));
			
			int opt[]=new int[1];
			opt[0]=currentSectorMask;
			
			// Consumes the bit just sent so the next call starts at the following sector.
			mask>>=1;
			currentSectorMask<<=1;
			currentSector++;
			
			return messageFactory.createRemoteServiceRequest(0xFF00, 1, opt);
		}
		
		/**
		 * Must run before the thread starts, as it queues the first sector request.
		 */
		public void configure(int mask) {
			this.mask=mask;
			currentSectorMask=1;
			currentSector=0;
			
			SDU sdu=nextSector();
			queue(sdu,0,1);
		}
		
		@Override
		public boolean handleMessage(SDU reqSDU, SDU respSDU) {
			switch (respSDU.getData()[0]) {
				case 0x71:
					
					// Parsed result is not checked; any 0x71 response moves on to the next sector,
					// and after the last one the task succeeds.
					messageFactory.parseRemoteServiceResponse(respSDU);					
				
					SDU nextSDU=nextSector();
					
					if (nextSDU!=null) {
						queue(nextSDU,0,1);
					} else {
						synchronized (processStatus) {
							processStatus.status=0;
							processStatus.message="";
							processStatus.notifyAll();
						}
						return true;
					}							
					break;
			}
			return false;
		}
	}
/**
 * Download sequence: request download for the whole byte image, send it in blocks of at most
 * maxNumberOfBlockLength, then request transfer exit and compare its checksum with dataCRC. stage
 * guards each response type so only the expected one is acted on.
 */
private class DownloadThread extends PrimitiveThread {
	final static int REQUEST_TRANSFER = 0;
	final static int START_TRANSFER = 1;
	final static int EXIT_TRANSFER = 2;

	int maxNumberOfBlockLength;
	int lastBlockReceived;
	int lastBlockSent;
	int dataIndex;
	int reportedCRC;
	int stage;
	
	
	public DownloadThread(ProcessStatus pStatus, long t) {
		super(pStatus, t);
		// Reads baseAddress and programmingData at construction, so loadData must already have
		// run; the length is in bytes.
		queue(messageFactory.createRequestDownloadRequest(baseAddress, programmingData.length), 0, 1);
		stage = 0;
		lastBlockSent = 0;
		lastBlockReceived = -1;
		dataIndex = 0;
	}
	
	
	SDU getNextDataTransferMessage() {
		int[] data;
		
		// When all bytes are sent the next request is transfer exit. Example: 10000 bytes with
		// 4093-byte blocks send 4093, 4093 and 1814 bytes, then exit.
		int blockLen = programmingData.length - dataIndex;
		if (blockLen == 0) {
			stage = EXIT_TRANSFER;
			reportedCRC = -1;
			return messageFactory.createRequestTransferExitRequest();
		}
		if (blockLen > maxNumberOfBlockLength) {
			blockLen = maxNumberOfBlockLength;
		}
		
		data = new int[blockLen];

		for  (int i=0; i<blockLen; i++) {
			data[i] = programmingData[dataIndex];			
			dataIndex++;
		}
		// Block counter runs 1, 2, ... 0xFF, then wraps to 0.
		lastBlockSent = (lastBlockSent + 1) & 0xff;
		return messageFactory.createTransferDataRequest(lastBlockSent, data);
	}
	
	@Override
	public boolean handleMessage(SDU req, SDU resp) {
		UDSMessage.TransferDataResponseRecord transRecord;
		UDSMessage.RequestTransferExitRecord reqTransExtResponse;
		
		switch (resp.getData()[0]) {
				
			case (0x74): //Request download response
				if (stage == REQUEST_TRANSFER) {
					// Two is subtracted from the reported length, and the result is capped at
					// MAX_BLOCK_LEN: 4098 reported gives 4096, which is then cut to 4093.
					maxNumberOfBlockLength  = messageFactory.parseDownloadRequestResponse(resp).maxNumberOfBlockLength - 2;
					System.out.println("Received maxNumberOfBlockLength: " + maxNumberOfBlockLength);
					if (maxNumberOfBlockLength > MAX_BLOCK_LEN) {
						maxNumberOfBlockLength = MAX_BLOCK_LEN;
						System.out.println("Reduced block length to " + MAX_BLOCK_LEN);
					}
					lastBlockReceived = 0;
					
					System.out.println("Req download acknowledged!!!");
					stage = START_TRANSFER;
					queue(getNextDataTransferMessage(), 0, 1);
				}
				break;
				
			case (0x76): //Transfer data response
				if (stage == START_TRANSFER) {
					transRecord = messageFactory.parseTransferDataResponse(resp);
					lastBlockReceived = transRecord.blockSequenceCtr;
					
					// The response must echo the block counter just sent; otherwise the task fails
					// with a sequence error instead of resending.
					if (lastBlockSent == lastBlockReceived) {
						app.updateProcess((double)dataIndex / programmingData.length);
						queue(getNextDataTransferMessage(), 0, 1);
					}
					else {
						synchronized(processStatus) {
							processStatus.status = 1; //error
							processStatus.message = 
									String.format("Block sequence missmatch (%02X vs. %02X", 
											transRecord.blockSequenceCtr, lastBlockSent);
									processStatus.notifyAll();
						}
						return true;
					}	
				}
				break;	
				
			case (0x77): //Request transfer exit response
				if(stage == EXIT_TRANSFER) {
					reqTransExtResponse = messageFactory.parseRequestTransferExitResponse(resp);
					System.out.println("Checksum:" + Integer.toHexString(reqTransExtResponse.checksum));					
					reportedCRC = reqTransExtResponse.checksum;
					
					// Success only if the bootloader's checksum equals the CRC16 computed by
					// loadData over the same bytes.
					if (dataCRC == reportedCRC) {
						synchronized(processStatus) {
							processStatus.status = 0; //successfull
							processStatus.message = "";
							processStatus.notifyAll();
						}			
					}
					else {
						synchronized(processStatus) {
							processStatus.status = 1; //error
							processStatus.message = "Invalid checksum!";
							processStatus.notifyAll();
						}				
					}
					
					System.out.println("Finish time [ms]: " + System.currentTimeMillis());
					long time = System.currentTimeMillis() - downloadStart;
					// Math.max keeps the divisor at least 1 ms when the elapsed time rounds to
					// zero.
					float bw = (float) dataLen * 1000 / Math.max(time, 1);
					System.out.println("Bandwith: " + bw + " [words/sec]");	
					
					return true;
				}
				break;
				
		default:
			return false;
		}
		
		return false;
	}

}

	/**
	 * Image state written by loadData and read by DownloadThread: start address, bytes to send,
	 * their CRC16, word count and start time.
	 */
	long baseAddress;
	int programmingData[];
	int dataCRC;		
	long dataLen;		
	long downloadStart;
}
