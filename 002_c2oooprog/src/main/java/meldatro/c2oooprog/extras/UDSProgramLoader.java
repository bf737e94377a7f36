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

/**
 * Drives the UDS bootloader through unlock, erase, download and reset. Each step runs on its own
 * worker thread and reports through processStatus: -1 running, 0 success, 1 error, 99 no response.
 */
public class UDSProgramLoader extends ProgramLoaderBase {
/**
 * Upper bound on data bytes per transfer request, applied after the ECU's own limit.
 */
final int MAX_BLOCK_LEN = 4093;


AppIO app;
private CANDriver driver;
private CANStatusRecord canStatusRecord; 
private StatusThread statusThread;
private UDSBootloaderSim blsim;
private int udsReqID;
private int udsRxID;
UDSClient udsClient;
UDSMessage messageFactory;
private RingBuffer sduInBuffer;

/**
 * Keys variable.
 */
int keys[];

/**
 * Sector mask.
 */
int sectorMask = 0;

/**
 * Block address.
 */

Long baddress = null;

PrimitiveThread pThread;

/**
 * Length of one worker tick. Queue delays are counted in ticks, and a worker waits at most this
 * long for a response.
 */
final int TASK_PACE_MS = 1000;




/**
 * Constructor
 */
public UDSProgramLoader() {
	super();
}

/**
 * Close interface.
 */
public void close() {
	// Worker and status threads are stopped before the driver and client they use are closed.
	stop();
    if (pThread != null) {
      pThread.halt(); 
    }
	
	if (statusThread != null) {
		statusThread.halt();
	}
	
	if (driver != null) {
		driver.close();
	}
	

	if (udsClient != null) {
		udsClient.close();		
	}
	
	if (blsim != null) {
		blsim.close();
	}
	
	System.out.println("Closed UDS Program Loader");
}

/**
 * Program Interface.
 * @param obj Map containing the options
 * @param app Application interface
 */
public boolean program(Map<String, Object> obj, AppIO app) {
	this.app = app;
	int[] keys = null;
	Integer sectorMask = null;

	/* Process options */
	if (obj != null) {	
		// keys must hold at least eight 16-bit values; calculateKey packs them in pairs.
		keys = (int[]) obj.get("keys");
		sectorMask = (Integer) obj.get("sectormask");	
		baddress = (Long) obj.get("baddr");
	}
	
	if (keys == null) {
		System.out.println("Keys required!");
		return false;
	}
	
	if (sectorMask == null) {
		// With no mask given, the low 16 sectors are erased.
		sectorMask = Integer.parseInt("0000ffff", 16);
	}
	this.app = app;
	this.keys = keys;
	this.sectorMask = sectorMask; 
	
	start();  //Starts procedure thread
	
	return true;
}

public boolean open(String param, int baudrate, int timeout) {
	String driverID = "";
	String hwID = "";
	Matcher matcher;
	// find() takes the first five colon-separated fields. Fields 3 and 4 are hex CAN IDs and field
	// 5 is decimal, e.g. "cankv:0:7E0:7E8:500".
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
	

	
	
	if (driverID.equals("canusb")) {
		JLawicel port = JLawicel.getPort(hwID);
		if (port == null) {
			return false;
		}
		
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
		// An 11-bit mask of 0x7FF lets only the exact response ID through.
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
		if (hwID.equals("sim")) {	
			CANSimDriver port = CANSimDriver.getPort("Client");		
			port.open();
			driver = port;
			
			// The simulator gets the IDs in the opposite roles to the client: it listens on the
			// request ID and answers on the response ID.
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
	
	if (driver.goBusOn() ==  false) {
		return false;
	}
	
	canStatusRecord = driver.getCANStatusRecord();
	statusThread = new StatusThread();
	statusThread.start();
	
	
	udsClient = new UDSClient();

	FileWriter fwriter = null;
	
	try {
		// Truncated on every open. If it cannot be created, the client gets null.
		fwriter = new FileWriter("udstest.txt", false);
	} catch (IOException e) {
		fwriter = null;
	} 

	
	sduInBuffer = udsClient.getInBuffer();
	udsClient.setP2CAN(5000);
	udsClient.open(driver, udsRxID, udsReqID, 10, 0, fwriter); //10 ms tick timer
	
	messageFactory = new UDSMessage(udsReqID, udsRxID);

	
	return true;
}

private void loadData(Map<String, int[]> array) {
	IntelHexReader.MemData mdata;
	IntelHexReader hexReader = new IntelHexReader();
	
	mdata = hexReader.getContiguousArray(array);
	
	System.out.println("UDSLoader Address: " + Long.toHexString(mdata.address));
	System.out.println("UDSLoader Length: " + Integer.toHexString(mdata.data.length));
	
	baseAddress = mdata.address; 
	
	
	// Each 16-bit word becomes two bytes, high first, e.g. 0x1234 -> 0x12, 0x34. The CRC and the
	// transfer both use this byte form.
	programmingData = new int[mdata.data.length*2];
	
	for (int i=0; i< mdata.data.length; i++) {
		programmingData[2*i] = (mdata.data[i] >> 8)& 0xff;
		programmingData[2*i + 1] = mdata.data[i]  & 0xff;
	}
	
	
	
	dataCRC = CRC16.calcCRC(programmingData);
	System.out.println("Precalculated Checksum: " + Integer.toHexString(dataCRC));
	
	// Counts words, not bytes, so the bandwidth printed at the end is in words per second.
	dataLen = mdata.data.length;
	
	downloadStart = System.currentTimeMillis();
	System.out.println("Start time [ms]: " + downloadStart);
}	

public void loadData(Map<String, int[]> array0, Map<String, int[]> array1) {
	// Only the second map is programmed.
	loadData(array1);
}

public void configureTiming(int p2can, int p2canStar) {

}



@Override
public void statusWrite(String str) {
	if (app != null) app.statusWrite(str);
}

@Override
public void signal(String str) {
	app.signal(str);
}

public void debugWriteLn(String str) {
	app.debugWriteLn(str);
}


private class StatusThread extends TaskThread {
	private CANStatusRecord.Status status = CANStatusRecord.Status.UNKNOWN;
	
	public StatusThread() {
		super(canStatusRecord, 0);
	}
	
	public void task() {
		// Starts from UNKNOWN, so the first known status is always reported, and after that only
		// changes.
		if (canStatusRecord.getStatus() != status) {
			status = canStatusRecord.getStatus();
			statusWrite("\nCAN Status: " + status  + "\n");
		}
	}
}





protected class PrimitiveThread extends Thread {
	ProcessStatus pStatus;
	boolean forceStop = false;
	int remainingAttempts = 0;
	int remainingDelay = 0;
	boolean stopRequest = false;
	
	
	SDU lm;
	long pauseTime;
	
	public PrimitiveThread(ProcessStatus pStatus, long t) {
		this.pStatus = pStatus;
		pauseTime = t;
	}
	
	
	/**
	 * notifyAll wakes the worker from its timed wait, so it sees stopRequest at once. join then
	 * blocks until run() has returned.
	 */
	public void halt() {
		stopRequest = true;
		synchronized(sduInBuffer) {
			sduInBuffer.notifyAll();
		}
		
		try {
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returning true ends the worker. Returning false keeps it running with whatever request is
	 * queued.
	 */
	public boolean handleMessage(SDU req, SDU resp) {
		return true;		
	}
	
	/**
	 * delay counts in ticks before the first send; att is how many times the request may be sent.
	 */
	public void queue(SDU req, int delay, int att) {
		lm =req;
		remainingDelay = delay;
		remainingAttempts = att;
	}
	
	public boolean tryToSend() {
		// A new request is handed over only once the previous one has left the out buffer.
		if (udsClient.getOutBuffer().available() != 0) {    //Wait until the out buffer is empty
			return false;
		}

		udsClient.queue(lm);
		return true;
	}
	
	public void run() {
		try {
			while(!stopRequest && !forceStop) {
				do {

				if (sduInBuffer.available() > 0) {
					SDUPair pair = (SDUPair) sduInBuffer.pop();
					// A null response means the client timed out on this request.
					SDU resp = pair.respSDU; //In case of null -> timeout has happened
					SDU req = pair.reqSDU;
					if (resp != null) {

						switch(resp.getData()[0]) {
						
												
						case (0x7F): //Negative acknowledge
							int serviceId = resp.getData()[1];
							int responseCode = resp.getData()[2];

								// 0x21 (busy, repeat request) is not treated as a failure. It only
								// adds a one-tick delay.
								if (responseCode == 0x21) {
									remainingDelay = 1;
								}
								else {
									System.out.println("Negative acknowledge for service " + Integer.toHexString(serviceId) 
											+ ": " + UDSMessage.decodeNegativeAcknowledge(responseCode));

									// The launch methods pass processStatus as pStatus, so both
									// names refer to the same object.
									synchronized(processStatus) {
										processStatus.status = 1; //error
										processStatus.message = "Negative acknowledge [0x" + Integer.toHexString(serviceId)  + 
												"/0x" + Integer.toHexString(responseCode) + "]";
										processStatus.notifyAll();
									}
									stopRequest = true;
								}					
							break;
						
						default:
							stopRequest = handleMessage(req, resp);
							break;
						}
						
						
					}
				}
				
				Thread.yield();
				
				} while (sduInBuffer.available() > 0 && !stopRequest);					
				
					// Each tick does one of three things: counts down the delay, sends while
					// attempts remain, or, once both are used up and the out buffer is empty,
					// reports "no response".
					if (stopRequest == false ) {
						if (lm != null)  {		
							if (remainingDelay > 0) {
								remainingDelay--;
							}
							else if (remainingAttempts > 0) {
								if (tryToSend()) {
									remainingAttempts--;
								}
							}
							else {
								if (udsClient.getOutBuffer().available() == 0) {
									synchronized(pStatus) {
										pStatus.status = 99; //error
										pStatus.message = "no response";
										pStatus.notifyAll();
									}
									stopRequest = true;
								}
							}
						}					
					}
				
				// The check and the wait happen under the lock that halt() notifies on.
				synchronized(sduInBuffer) {			
					if ((sduInBuffer.available() == 0) && (stopRequest == false)) {
						sduInBuffer.wait(pauseTime);		
					}
				}						
			}
		} catch(InterruptedException e) {}
	}
}

private class TemplateThread extends PrimitiveThread {
	SDU lm;
	public TemplateThread(ProcessStatus pStatus, long t) {
		super(pStatus, t);
	}

	
	@Override
	public boolean handleMessage(SDU req, SDU resp) {
		switch (resp.getData()[0]) {
		
		default:
			return false;
		}
	}
}


private class UnlockThread extends PrimitiveThread {
	int stage = 0;

	
	public UnlockThread(ProcessStatus pStatus, long t) {
		super(pStatus, t);
		// Diagnostic session 0x02 (programming) comes first, and the seed request follows the
		// session response.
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
			if (recordDiagResponse.session != 2) {
				synchronized(processStatus) {
					processStatus.status = 1; //error
					processStatus.message = "Programming session denied!";
					processStatus.notifyAll();
				}
			}
			stage = 1;
			queue(messageFactory.createSecuritySeedRequest(), 0, 1);
			break;
			
						
		case (0x67): //Security access response
			recordSecurityResponse = messageFactory.parseSecurityResponse(resp);
		
			if (recordSecurityResponse.level == 1) {			
				// An empty seed is taken as already unlocked, and no key is sent.
				if (recordSecurityResponse.seed.length == 0) {
					synchronized(processStatus) {
						processStatus.status = 0; //successfull
						processStatus.message = "";
						processStatus.notifyAll();
					}				
					return true;
				}
				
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
 * seed needs at least eight bytes, and only the first eight are used. The eight 16-bit keys become
 * four 32-bit words, e.g. 0x1234, 0x5678 -> 0x12345678. The seed is read big-endian into two
 * words, XTEA-decoded, inverted, XTEA-encoded with 32 rounds each, and written back big-endian as
 * eight bytes.
 */
public int[] calculateKey(int seed[]) {
	int key[] = new int[8];
	int internalKeys[] = new int[4];
		

	internalKeys[0] = ((keys[0] << 16) + keys[1]);
	internalKeys[1]= ((keys[2] << 16) + keys[3]);
	internalKeys[2]= ((keys[4] << 16) + keys[5]);
	internalKeys[3]= ((keys[6] << 16) + keys[7]);
	
	
	int[] block = new int[2];
	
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
	

	for (int i=0; i<4; i++) {
		// Only the low byte is taken on each shift, so the sign carried in by >> never reaches the
		// key.
		key[3-i] = block[0] & 0xff;   // 32 bit key [k1 11 12 13 ]
		block[0] = block[0] >> 8;           								 
	}
	for (int i=0; i<4; i++) {    					// 32 bit key [k2 21 22 23]
		key[7-i] = block[1] & 0xff;
		block[1] = block[1] >> 8;									
	}						
	return key;
}


private class ResetThread extends PrimitiveThread {
	
	public ResetThread(ProcessStatus pStatus, long t) {
		super(pStatus, t);
		// Starts remote service 0x0304. Its result is then polled with type 0x03, up to five
		// times, before the ECU reset is requested.
		queue(messageFactory.createRemoteServiceRequest(0x0304, 0x01, new int[0]), 0, 1);
	}

	@Override
	public boolean handleMessage(SDU req, SDU resp) {

		UDSMessage.RemoteServiceResponseRecord record;
		
		switch (resp.getData()[0]) {
			case(0x71): //Remote service response
				record = messageFactory.parseRemoteServiceResponse(resp);
					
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
					// status[1] equal to 0x02 means the ECU reports a valid application; only then
					// is the reset sent.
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
		queue(messageFactory.createRequestDownloadRequest(baseAddress, programmingData.length), 0, 1);
		stage = 0;
		lastBlockSent = 0;
		lastBlockReceived = -1;
		dataIndex = 0;
	}
	
	
	SDU getNextDataTransferMessage() {
		int[] data;
		
		int blockLen = programmingData.length - dataIndex;
		// Once all bytes have been sent, the transfer exit request is returned instead.
		// reportedCRC stays -1 until the exit response arrives.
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
		// The block counter wraps within a byte: the first block is 1, and 255 is followed by 0.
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
					// Two bytes of the ECU's limit are kept back for the service ID and block
					// counter of each transfer request.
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
					
					// The next block is sent only after the ECU echoes the counter of the last
					// block sent.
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
					
					// Success requires the ECU's checksum to equal the CRC16 computed over
					// programmingData in loadData.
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

long baseAddress; 
int[] programmingData;
int dataCRC; 
long dataLen;
long downloadStart;  


/**
 * Erases one sector per request, walking the set bits of the mask from bit 0. E.g. mask 0b1010
 * sends 0x02 for sector B, then 0x08 for sector D.
 */
private class EraseThread extends PrimitiveThread {

	int mask;
	int currentSectorMask;
	int currentSector;
	
	
	public EraseThread(ProcessStatus pStatus, long t) {
			super(pStatus, t);
	}

	public SDU nextSector() {
		if (mask == 0) {
			return null;
		}
		
		// Ends only because nextSector returns earlier when mask is 0.
		while ((mask & 1) == 0) {
			mask >>= 1;
			currentSectorMask <<= 1;
			currentSector++;
		}
		
		// Prints progress as the sector letter, with sector 0 shown as 'A'.
		statusWrite(Character.toString((char)('A' + currentSector)));
		
		int[] data = {currentSectorMask};
		
		mask >>= 1;
		currentSectorMask <<= 1;
		currentSector++;
		return messageFactory.createRemoteServiceRequest(0xFF00, 0x01, data);
	}
	
	public void configure(int mask) {
		this.mask = mask;
		currentSectorMask = 0x01;
		currentSector = 0;
		queue(nextSector(), 0, 1);
	}
	
	@Override
	public boolean handleMessage(SDU req, SDU resp) {

		switch (resp.getData()[0]) {
		
		
		case(0x71): //Remote service response
			messageFactory.parseRemoteServiceResponse(resp);
			SDU nextReq = nextSector();
			if (nextReq != null) {
				queue(nextReq, 0, 1);
			}
			else {
				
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

private class Connect1Thread extends PrimitiveThread {
	
	public Connect1Thread(ProcessStatus pStatus, long t) {
		super(pStatus, t);
		queue(messageFactory.createTPRequest(false), 0, 1);
	}
	
	@Override
	public boolean handleMessage(SDU req, SDU resp) {
		switch (resp.getData()[0]) {
			case (0x7E): //Tester present response
				synchronized(processStatus) {
					processStatus.status = 0; //successfull
					processStatus.message = "";
					processStatus.notifyAll();
				}
			return true;
		
			default:
				return false;
		}
	}
}	

@Override
public void launchUnlockTask() {
	synchronized(processStatus) {	
		 processStatus.status = -1;
		 pThread = new UnlockThread(processStatus, TASK_PACE_MS);
		 pThread.start();
		 processStatus.notifyAll();
	}
}


@Override
public void launchEraseTask() {
	synchronized(processStatus) {	
		 processStatus.message = "";	
		 
		 // A zero mask skips erasing and reports success at once. configure() would otherwise
		 // queue a null request.
		 if (sectorMask != 0){
			 processStatus.status = -1;
			 pThread = new EraseThread(processStatus, TASK_PACE_MS);			 		 
     	     ((EraseThread) pThread).configure(sectorMask);
     	     pThread.start();			 
		 }		 
		 else {
			 processStatus.status = 0; 
		 }
		 processStatus.notifyAll();
	}
}

@Override
public void launchProgramTask() {
	synchronized(processStatus) {	
		 processStatus.status = -1;
		 pThread = new DownloadThread(processStatus, TASK_PACE_MS);
		 pThread.start();
		 processStatus.notifyAll();
	}
}

@Override
public void launchResetTask() {
	synchronized(processStatus) {	
		 processStatus.status = -1;
		 pThread = new ResetThread(processStatus, TASK_PACE_MS);
		 pThread.start();
		 processStatus.notifyAll();
	}
}


public void performConnect1Action() {

}

}
