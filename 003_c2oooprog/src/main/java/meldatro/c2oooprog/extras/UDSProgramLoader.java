package meldatro.c2oooprog.extras;

import meldatro.c2oooprog.ProgramLoaderBase;
import meldatro.can.CANDriver;
import meldatro.can.CANSimDriver;
import meldatro.can.CANStatusRecord;
import meldatro.can.JKvaser;
import meldatro.can.JLawicel;
import meldatro.test.UDSBootloaderSim;
import meldatro.tools.AppIO;
import meldatro.tools.CRC16;
import meldatro.tools.IntelHexReader;
import meldatro.tools.RingBuffer;
import meldatro.tools.TaskThread;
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
	private RingBuffer sduInBuffer;
	
	int keys[];
	int sectorMask=0;

	Long baddress=null;
	
	PrimitiveThread pThread;
	final int TASK_PACE_MS=1000;
	
	/**
	 * Task threads are halted before the driver and client they use are closed.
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

	public boolean program(Map<String, Object> options, AppIO app) {
		this.app=app;

		Integer msect=null;
		int keys[]=null;
		
		if (options!=null) {
			keys=	(int [])options.get("keys");
			msect=	(Integer)options.get("sectormask");
			baddress=(Long)options.get("baddr");
		}
		
		if (keys==null) {
			keys=new int [0];
		}
		// Without a "sectormask" option all 16 sectors of 0xFFFF are erased.
		int sectorMask=0xffff;
		if (msect!=null) {
			sectorMask=msect.intValue();
		}
		
		this.app=app;
		
		this.keys=keys;
		this.sectorMask=sectorMask;
		start();
		
		return true;
	}

	//uds:can:783:7c0:125000
	public boolean open(String portName, int speed, int options) {
		String portConnectString="";
		String portType="";
		udsRxID=0;
		
		Pattern pattern=Pattern.compile("([^:]*):([^:]*):([^:]*):([^:]*):([^:]*)");
		Matcher matcher=pattern.matcher(portName);
		if (!matcher.find()) {
			return false;
		}
		
		try {
			portType=matcher.group(1);
			portConnectString=matcher.group(2);
			String sUdsReqID  =matcher.group(3);
			String sUdsRxID  =matcher.group(4);
			String sBusSpeed  =matcher.group(5);

			udsReqID=Integer.parseInt(sUdsReqID,16);
			udsRxID=Integer.parseInt(sUdsRxID,16);
			speed=Integer.parseInt(sBusSpeed,10);
			
		} catch (NumberFormatException e) {
			return false;
		}

		if (portType.equals("canusb")) {		
			JLawicel port=JLawicel.getPort(portConnectString);

			if (port==null) {
				return false;
			}		

			//set up a open the port
			if (!port.open(speed, 0, udsRxID<<5,0,0)) {
				return false;
			}
			driver=port;
		} else 
		if (portType.equals("cankv")) {
			try {
				JKvaser port=JKvaser.getPort(portConnectString);
				if (port==null) {
					return false;				
				}
				// Filters on the receive ID with mask 0x7FF, so all 11 ID bits must match.
				if (!port.open(speed, udsRxID,0x7ff,false)) {
					return false;				
				}
				driver=port;
			} catch (NumberFormatException e) {				
				return false;
			}
		} else 
		if (portType.equals("can")) {
			if (portConnectString.equals("sim")) {
				CANSimDriver port=CANSimDriver.getPort("Client");								
				port.open();								
				driver=port;
				//it's simulation mode
				//the client is this mode simulates its counterpart- the server 				
				blsim=new UDSBootloaderSim();
				blsim.open(udsReqID, udsRxID);
			} else {
				return false;
			}
		} else {
			return false;
		}
		//turn it on
		if (!driver.goBusOn()) return false;
		
		//print the status
		canStatusRecord=driver.getCANStatusRecord();
		statusThread=new StatusThread();
		statusThread.start();
		
		udsClient=new UDSClient();
		FileWriter fw=null;
		try {
			fw=new FileWriter("udstest.txt",false);
		} catch (IOException e) {

		}
				
		sduInBuffer=udsClient.getInBuffer();
		
		// The client timeout is set to 5000 before open.
		udsClient.setP2CAN(5000);
		udsClient.open(driver,udsRxID, udsReqID, 10, 0, fw);
		
		messageFactory=new UDSMessage(udsReqID, udsRxID);

		return true;
	}

	private void loadData(Map<String, int[]> hexData) {
		IntelHexReader hr = new IntelHexReader();
		IntelHexReader.MemData block=hr.getContiguousArray(hexData);
		System.out.println("UDSLoader Address: "+Long.toHexString(block.address));
		System.out.println("UDSLoader Length: "+Integer.toHexString(block.data.length));
		
		baseAddress=block.address;
		programmingData=new int[block.data.length*2];
		
		// Each 16-bit word is split high byte first, e.g. 0x1234 becomes 0x12, 0x34, so the byte
		// array is twice the word count.
		for (int i=0;i<block.data.length;i++) {
			programmingData[2*i]=(block.data[i]>>8)&0xff;
			programmingData[2*i+1]=(block.data[i])&0xff;
		}
		
		dataCRC=CRC16.calcCRC(programmingData);
		System.out.println("Precalculated Checksum: "+Integer.toHexString(dataCRC));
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
	 * The key is the bitwise complement of the seed; only its low 32 bits are sent.
	 */
	public long calculateKey(long seed) {
		return ~seed;
	}

	@Override
	public void launchUnlockTask() {
		// Status -1 marks a task as running; tasks set 0 on success, 1 on a failure and 99 on no
		// response.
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
			// A zero sector mask erases nothing and reports success at once.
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

	private class StatusThread extends TaskThread {

		private CANStatusRecord.Status status=CANStatusRecord.Status.UNKNOWN;
		public StatusThread() {
			super(canStatusRecord, 0);
		}

		/**
		 * Writes the CAN status only when it changes.
		 */
		public void task() {
			if (canStatusRecord.getStatus()!=status) {
				status=canStatusRecord.getStatus();
				statusWrite("\nCAN Status: "+status+"\n");
			}
		}				
	}
	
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

		long pauseTime;
		boolean forceStop=false;
		ProcessStatus pStatus;
		
		int remainingAttempts=0;
		int remainingDelay=0;
		
		boolean stopRequest=false;
		
		SDU pendingSdu;
	
		public PrimitiveThread(ProcessStatus pStatus, long pauseTime) {
			this.pStatus=pStatus;
			this.pauseTime=pauseTime;
		}

		public void halt() {
			stopRequest=true;
			
			// Waking the wait in run() lets join() return without waiting out the rest of
			// pauseTime.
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
			pendingSdu=m;
			remainingDelay=delay;
			remainingAttempts=retryCtr;			
		}
		
		public boolean tryToSend() {
			// Only one request is in flight at a time; a send is not counted as an attempt while
			// the out buffer still holds data.
			if (udsClient.getOutBuffer().available()!=0) return false;
			udsClient.queue(pendingSdu);
			return true;
		}
				
		@Override
		public void run() {
			try {
				
				while (!stopRequest && !forceStop) {
					
					//first process the pending requests
					do {				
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
										// failure; the task keeps running and waits one more tick.
										if (msg==0x21) {
											remainingDelay=1;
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
						if (remainingDelay>0) {
							remainingDelay--;									
						} else if (remainingAttempts>0) {
							if (tryToSend()) {
								remainingAttempts--;
							}
						} else {
							// Once retries are used up and the out buffer has drained, a tick
							// without a response ends the task with status 99.
							if (udsClient.getOutBuffer().available()==0) {
								synchronized (pStatus) {
									pStatus.status=99;
									pStatus.message="no response";
									pStatus.notifyAll();
								}
								stopRequest=true;
							}
						}					
					}
					// Sleeps up to pauseTime unless a response is already waiting or a stop was
					// requested.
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

	private class Connect1Thread extends PrimitiveThread {
		public Connect1Thread(ProcessStatus pStatus, long pauseTime) {
			super(pStatus, pauseTime);
	
			queue(messageFactory.createTPRequest(false),0,1);
		}
		
		@Override
		public boolean handleMessage(SDU reqSDU, SDU respSDU) {
			// Response 0x7E ends the task with success.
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
	
	private class UnlockThread extends PrimitiveThread {
		int stage=0;
		
		public UnlockThread(ProcessStatus pStatus, long pauseTime) {			
			super(pStatus, pauseTime);
			
			queue(messageFactory.createDiagRequest(0x02),0,1);
		}
		
		@Override
		public boolean handleMessage(SDU reqSDU,
				SDU respSDU) {

			switch (respSDU.getData()[0]) {
				case 0x50:
					UDSMessage.DiagResponseRecord ddr=messageFactory.parseDiagResponse(respSDU);	
					
					System.out.println("Entered diag session: "+ddr.session);
					System.out.println("P2CAN_Client: "+ddr.P2CAN);				
					System.out.println("P2*CAN_Client: "+ddr.P2EnhancedCAN);				
					
					if (ddr.session!=2) {
						synchronized (processStatus) {
							processStatus.status=1;
							processStatus.message="Programming session denied!";
							processStatus.notifyAll();
						}
					}
					stage=1;
					
					queue(messageFactory.createSecuritySeedRequest(),0,1);
					break;
					
				case 0x67:
					UDSMessage.SecurityResponseRecord ksr=messageFactory.parseSecurityResponse(respSDU);
					if (ksr.level==1) {
						// A seed of 0 means the device needs no key.
						if (ksr.seed==0) { //device is already unlocked
							synchronized (processStatus) {
								processStatus.status=0;
								processStatus.message="";
								processStatus.notifyAll();
							}
							return true;
						}
					} else {
						// Level 2 is the answer to the key just sent, so unlocking is complete.
						if (ksr.level==2) {
							synchronized (processStatus) {
								processStatus.status=0;
								processStatus.message="";
								processStatus.notifyAll();
							}
							return true;
						}
						break;
					}
					// The key is sent as 4 bytes, most significant first, e.g. seed 0x12345678
					// gives key 0xEDCBA987, sent as ED CB A9 87.
					int cKey[]=new int[4];
					long lKey=calculateKey(ksr.seed); 

					cKey[0]=(int)(lKey>>24)&0xff;
					cKey[1]=(int)(lKey>>16)&0xff;
					cKey[2]=(int)(lKey>>8)&0xff;
					cKey[3]=(int)(lKey)&0xff;
					
					queue(messageFactory.createSecurityKeyRequest(cKey),0,1);
					break;
			}
			return false;
		}		
	}

	private class EraseThread extends PrimitiveThread {
		int mask;
		int currentSectorMask;
		int currentSector;
		
		public EraseThread(ProcessStatus pStatus, long pauseTime) {
			super(pStatus, pauseTime);
		}

		/**
		 * Returns the request for the next set bit of mask, or null when none remain; e.g. mask
		 * 0b101 erases sector A with option 0x1, then sector C with option 0x4.
		 */
		public SDU nextSector() {
			if (mask==0) {
				return null;
			}
			while ((mask&1)==0) {
				mask>>=1;
				currentSectorMask<<=1;
				currentSector++;
			}
			// Sector 0 is shown as 'A', sector 1 as 'B', and so on.
			statusWrite(Character.toString((char)(('A'+currentSector))));
			
			int opt[]=new int[1];
			opt[0]=currentSectorMask;
			
			mask>>=1;
			currentSectorMask<<=1;
			currentSector++;
			
			return messageFactory.createRemoteServiceRequest(0xFF00, 1, opt);
		}
		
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

	private class DownloadThread extends PrimitiveThread {
		int maxNumberOfBlockLength;
		int lastBlockReceived;
		int lastBlockSent;
		int dataIndex;
		int reportedCRC;
		
		int stage;
		
		public DownloadThread(ProcessStatus pStatus, long pauseTime) {
			super(pStatus, pauseTime);
			
			queue(messageFactory.createRequestDownloadRequest(baseAddress, programmingData.length),0,1);
			stage=0; //req acknowledge
			lastBlockSent=0;
			lastBlockReceived=-1;
			dataIndex=0;
		}
		
		SDU getNextDataTransferMessage() {
			int sz=maxNumberOfBlockLength;

			// Once all data is sent, the next request is transfer exit and stage 2 makes only its
			// 0x77 response count.
			if (programmingData.length-dataIndex==0) {
				stage=2;
				reportedCRC=-1;
				SDU sdu=messageFactory.createRequestTransferExitRequest();
				return sdu;
			}
			// The last block carries only the remainder, e.g. 10000 bytes with 4093-byte blocks go
			// out as 4093, 4093 and 1814.
			if (programmingData.length-dataIndex<maxNumberOfBlockLength) {
				sz=programmingData.length-dataIndex;
			}
			
			int block[]=new int[sz];
			
			for (int i=0;i<sz;i++) {
				block[i]=programmingData[dataIndex];
				dataIndex++;
			}
			// The counter starts at 0, so the first block is numbered 1; after 0xFF it wraps to
			// 0x00.
			lastBlockSent=(lastBlockSent+1)&0xff;
			SDU sdu=messageFactory.createTransferDataRequest(lastBlockSent, block);
			return sdu;
		}
		
		@Override
		public boolean handleMessage(SDU reqSDU, SDU respSDU) {
			
			switch (respSDU.getData()[0]) {
				case 0x74:
					// Stage checks make a response to an earlier step of the download get ignored.
					if (stage!=0) break;
					
					// The reported maxNumberOfBlockLength includes the service ID and block
					// sequence counter bytes, so 2 is subtracted to get the payload size per
					// transfer.
					maxNumberOfBlockLength=
						messageFactory.parseDownloadRequestResponse(respSDU).maxNumberOfBlockLength-2;
					System.out.println("Received maxNumberOfBlockLength: "+maxNumberOfBlockLength);
					// 4093 payload bytes plus the 2 header bytes gives 4095, the largest size a
					// 12-bit length field can hold.
					if (maxNumberOfBlockLength>MAX_BLOCK_LEN) { 
						//12bits for sdu size limit
						maxNumberOfBlockLength=MAX_BLOCK_LEN;
						System.out.println("Reduced block length to "+MAX_BLOCK_LEN);
					}	
					lastBlockReceived=0;
					
					System.out.println("Req download acknowledged!!!");
					stage=1;
					
					queue(getNextDataTransferMessage(),0,1);
					
					break;
				case 0x76:
					if (stage!=1) break;
					
					lastBlockReceived=messageFactory.parseTransferDataResponse(respSDU).blockSequenceCtr;
					
					// The next block is queued only when the response echoes the counter just
					// sent; a mismatched counter queues nothing.
					if (lastBlockSent==lastBlockReceived) {
						
						app.updateProcess((double)dataIndex/programmingData.length);
						queue(getNextDataTransferMessage(),0,1);
					}
					
					break;
				case 0x77:
					if (stage!=2) break;
										
					UDSMessage.RequestTransferExitRecord re=messageFactory.parseRequestTransferExitResponse(respSDU);
					System.out.println("Checksum:"+Integer.toHexString(re.checksum));
					
					reportedCRC=re.checksum;
					// The CRC computed by loadData over the byte stream must equal the checksum
					// the device reports at transfer exit.
					if (dataCRC==reportedCRC) {
						synchronized (processStatus) {
							processStatus.status=0;
							processStatus.message="";
							processStatus.notifyAll();
						}
					} else {
						synchronized (processStatus) {
							processStatus.status=1;
							processStatus.message="Invalid checksum!";
							processStatus.notifyAll();
						}
					}
					System.out.println("Finish time [ms]: "+System.currentTimeMillis());
					long currentTimestamp=System.currentTimeMillis();
					
					long elapasedAbs=currentTimestamp-downloadStart;
					// dataLen counts 16-bit words, so this is words per second, e.g. 8192 words in
					// 4000 ms gives 2048.
					float speed=dataLen/(elapasedAbs/1000f);
					System.out.println("Bandwith: "+speed+" [words/sec]");
					
					return true;
			}
			return false;
		}		
	}

	long baseAddress;
	int programmingData[];
	int dataCRC;		
	long dataLen;		
	long downloadStart;
}
