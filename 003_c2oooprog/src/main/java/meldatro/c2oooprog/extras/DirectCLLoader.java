/*
 * Downloads encoded program lines to a target over a serial port, using a request and acknowledge
 * message protocol run as a state machine. open() starts MessageReceiveThread, which passes each
 * decoded reply to remoteHandler. A Timer runs PingTask for pinging, WaitTask for step timeouts
 * and TransmitTask for paced line sending. loadData() must encode the optional Flash API lines and
 * the program lines before program() starts pinging. Replies then move the state from PINGING
 * through SETTINGUP (chip ID, unlock, Flash API) to PROGRAMMING (API version, sector erase,
 * program, then branch or reset), with the handler and timer tasks all synchronizing on
 * loaderData.
 */
package meldatro.c2oooprog.extras;

import meldatro.c2oooprog.ProgramLoader;
import meldatro.codelink.CLExceptions;
import meldatro.codelink.CLMessage;
import meldatro.codelink.CLMessageCodec;
import meldatro.serial.ManagedSerialPort;
import meldatro.serial.SerialPortClient;
import meldatro.serial.SerialPortManager;
import meldatro.tools.AppIO;
import meldatro.tools.ApplicationOutput;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DirectCLLoader implements ProgramLoader, SerialPortClient  {
	AppIO app;
	ManagedSerialPort serialPort;	
	/**
	 * Decoder fed byte by byte by serialPortInputParser and drained by the receive thread.
	 */
	private CLMessageCodec rlInCodec=new CLMessageCodec();
	
	// Data
	Map<String,int[]> linesMap1, linesMap2;
	/**
	 * lines is the program line count used for the progress ratio. eraseSectorMask starts as a
	 * copy of sectorMask and is consumed one bit per erase step.
	 */
	int lines, keys[], sectorMask=0, eraseSectorMask=0;
	/**
	 * currentSector is the index of the sector being erased and currentSectorMask its single bit;
	 * both advance together with eraseSectorMask.
	 */
	int currentSector=0, currentSectorMask=1;
	/**
	 * Branch address from the "baddr" parameter; null means the port lines are toggled instead of
	 * branching after programming.
	 */
	Long baddress=null;
	/**
	 * pingTimeout and txTimeout are attempt counts derived in open(); stepTimeout is a delay in
	 * milliseconds.
	 */
	int pingTimeout, txTimeout, stepTimeout;
	int unencodedLines=0; // lines createLinesMap could not encode
	Timer timer; 
	TransmitTask txTask;
	PingTask pingTask;
	WaitTask waitTask;
	MessageReceiveThread rxThread;
	/**
	 * TransmitTask ticks to idle after a full pass before unacknowledged lines are resent.
	 */
	int retransmitDelay;
	
	// Stats
	long downloadStartTime;
	
	final boolean VERBOSE_MODE=true;
	
	// Amount of time left after pinging to wait for target to respond
	// And delay between transmitting each line
	int PING_DELAY_MS=100, RS232_TX_PAUSE=1, 
		DOWNLOAD_RATE_MS=5, RETRANS_DELAY=10;
	
	// Display each line/Resent line
	static boolean RESEND_VERBOSE=false;
		
	/**
	 * Call this before open(), because open() divides the timeout by DOWNLOAD_RATE_MS. For
	 * example, configureTiming(5, 1) gives RETRANS_DELAY=10, so a resend starts 10 ticks of 5 ms
	 * (50 ms) after a pass ends.
	 */
	public void configureTiming(int dwnldSpeed, int rs232Pause) {
    	this.DOWNLOAD_RATE_MS=dwnldSpeed;
    	this.RETRANS_DELAY=2*DOWNLOAD_RATE_MS;
    	this.RS232_TX_PAUSE=rs232Pause;
	}
	
	public boolean open(String portName, int baud, int timeout) {
		// Converts one timeout into counts: with timeout=5000 this gives pingTimeout=50 pings 100
		// ms apart, txTimeout=1000 resend passes, and stepTimeout=5000 ms per setup step.
		pingTimeout=timeout/PING_DELAY_MS;
		txTimeout=timeout/DOWNLOAD_RATE_MS;
		stepTimeout=timeout;
		
		// Open port
		serialPort=SerialPortManager.getPort(portName);
		if (serialPort==null) return false;
		
		try {
			serialPort.open(baud, 8, 1, 0, this);
			// The receive thread starts only after the port has opened; a failed open returns
			// false with no thread running.
			rxThread=new MessageReceiveThread(); 
			rxThread.start();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			ApplicationOutput.println("Could not open port because "+e.getMessage());
			return false;
		}		
	}
	
	public void close() {
		// Stops the tasks and the receive thread first, then closes the port; serialPort is
		// cleared only when the close succeeds.
		closeButNotPort();
		
		if (serialPort!=null) {
			// SHOULD fix:	port can be left open if we have lost communications
			
			try {
				serialPort.close();
				serialPort=null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void closeButNotPort() {
		if (app!=null) app.debugWriteLn("Closing CLLoader");
						
		// Cancelling the Timer drops every scheduled ping, wait and transmit task at once;
		// program() creates a new Timer.
		if (timer!=null) timer.cancel();
		if (rxThread!=null) rxThread.requestStop();
	}
	
	public DirectCLLoader() {		
	}

	public Map<String,int[]> createLinesMap(Map<String,int[]> linesMap) {
		Map<String,int[]> newLinesMap=new HashMap<String,int[]>();
		CLMessage mesg;
		int ctr=1;
	
		for (String key:linesMap.keySet()) {
			ctr++;
			
			int[] data=linesMap.get(key);
			// Keys are parsed as decimal, and remoteHandler looks up acknowledged lines with
			// Long.toString, so the keys have to stay decimal strings.
			long addr=Long.parseLong(key);
			
			// Addresses above 16 bits use the 32-bit command, with the address split into two
			// 16-bit arguments ahead of the data words. For example, 0x3F8000 becomes 0x3F and
			// 0x8000.
			if (addr>0x0000FFFF) {
				mesg=new CLMessage(2+data.length, REMOTE_PROGR_FLASH32_CMD);
				mesg.setArg(0, (int)(addr>>16));
				mesg.setArg(1, (int)(addr&0x0000FFFF));
				for (int i=0; i<data.length; i++) mesg.setArg(i+2,data[i]);
			}
			else {
				mesg=new CLMessage(1+data.length, REMOTE_PROGR_FLASH_CMD);
				mesg.setArg(0, (int)addr);
				for (int i=0; i<data.length; i++) mesg.setArg(i+1,data[i]);
			}				
	
			try {
				// A line that fails to encode is left out of the returned map and counted in
				// unencodedLines, which program() reports as a programming error.
				newLinesMap.put(key, CLMessageCodec.encodeMessage(mesg));
			} 
			catch (CLExceptions.ValueOutOfRangeException e1) {
				e1.printStackTrace();
				unencodedLines++;
			}			
			catch (CLExceptions.BufferOverflowException e1) {
				e1.printStackTrace();
				unencodedLines++;
			}
		}		
		
		return newLinesMap;
	}
	
	/**
	 * prog1 may be null when there is no Flash API, but prog2 must not be null. unencodedLines
	 * adds up failures from both maps.
	 */
	public void loadData(Map<String,int[]> prog1,
			Map<String,int[]> prog2) {
		if (prog1!=null) 
			this.linesMap1=createLinesMap(prog1);
		else
			this.linesMap1=null;
		this.linesMap2=createLinesMap(prog2); 	 
		lines=prog2.size();
		
		// TODO: Setup all data indicators
	}
		
	public boolean program(Map<String,Object> p, AppIO app) {
		// Get parameters
		int keys[]=null, sectMask=65535;
		Integer msk=null;
		if (p!=null) {
			// Recognised parameters are "keys" (int[] unlock keys), "sectormask" (Integer) and
			// "baddr" (Long branch address).
			keys=(int[])p.get("keys"); msk=(Integer)p.get("sectormask");
			baddress=(Long)p.get("baddr");
		}
		if (keys==null) keys=new int[0];
		if (msk!=null) sectMask=msk;
				
		this.app=app;
		// Encoding failures from loadData stop the download before any traffic is sent to the
		// target.
		if (unencodedLines>0) {
			app.statusWrite(unencodedLines+" hex lines could not be encoded!\n");
			app.signal("DOWNLD_PROGRAM_ERROR");
			return false;
		}
				
		// TODO: Check that lines_map is not null

		// Init loader
		this.keys=keys;
		this.sectorMask=sectMask;
		this.eraseSectorMask=sectMask;
		this.currentSectorMask=1; this.currentSector=0;
		// Set up timer according to specified timeout
		synchronized(loaderData) {
			timer=new Timer();
			pingTask=new PingTask();  // Ping
			pingTask.configure(this.pingTimeout);
			timer.schedule(pingTask, PING_DELAY_MS, PING_DELAY_MS); 
			loaderData.loaderState=LoaderData.PINGING;
			loaderData.notifyAll();
		}
				
		// Returning true only means pinging has started; success or failure is reported later
		// through app.signal.
		return true;
	}
	
	/**
	 * Waits on this object's monitor for up to timeout ms; an interrupt only ends the wait early.
	 */
	private synchronized void pause(long timeout) {
		try {
			this.wait(timeout);
		} catch (InterruptedException e) {		
		}
	}
	
	/**
	 * Encodes the message and writes it one byte at a time, waiting RS232_TX_PAUSE ms before each
	 * byte. An encoding or write error drops the message and is only printed.
	 */
	private void sendSpacedMessage(CLMessage remoteMessage) {
		try {			
			int mesg[]=CLMessageCodec.encodeMessage(remoteMessage);
			for (int i=0; i<mesg.length; i++) {
				if (RS232_TX_PAUSE>0) this.pause(RS232_TX_PAUSE);
				serialPort.write(mesg[i]);
			}
		} catch (IOException e) {
			ApplicationOutput.println("OutputStream write error: "+e);
		} catch (CLExceptions.ValueOutOfRangeException e) {
			e.printStackTrace();
		} catch (CLExceptions.BufferOverflowException e) {
			e.printStackTrace();
		}
	}

	private void sendUnlockMessage() {
		// The unlock message carries one argument per key, so with no keys it carries none.
		CLMessage unLockMesg=new CLMessage(keys.length, REMOTE_UNLOCK_FLASH_CMD);
		for (int i=0; i<keys.length; i++) unLockMesg.setArg(i, keys[i]);
		this.sendSpacedMessage(unLockMesg);
	}
	
	private void sendEraseMessage(int sectorMask) {
		CLMessage eraseMessage=new CLMessage(1, REMOTE_ERASE_FLASH_CMD);
		eraseMessage.setArg(0, sectorMask);
		this.sendSpacedMessage(eraseMessage);
	}
	
	private void sendBranchMessage() {      
		CLMessage jumpMesg=new CLMessage(2, REMOTE_BRANCH_CMD);
		// Requires baddress to be non-null, and splits it into high and low 16-bit halves as
		// createLinesMap does.
		jumpMesg.setArg(0, (int)(baddress>>16)); 
		jumpMesg.setArg(1, (int)(baddress&0x0000FFFF));
		this.sendSpacedMessage(jumpMesg);
	}
	
	private void sendNoArgsMessage(int msgCode) {
		this.sendSpacedMessage((new CLMessage(0, msgCode)));		
	}
	
	/**
	 * Toggles DTR and RTS with 400 ms waits, about 1.2 s in all. It is called while remoteHandler
	 * holds loaderData, so replies wait until it returns.
	 */
	public void resetInNormalMode(ManagedSerialPort p) {
		try {
			synchronized(this) {
				p.setDTR(true);
				this.wait(400);
				p.setRTS(false);
				this.wait(400);
				p.setDTR(false);
				this.wait(400);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
	}
	
	// Remote loader protocol
	static final int REMOTE_ECHO_CMD=0xD0;
	
	/**
	 * Replies reuse the command code of their request, so remoteHandler also uses these codes to
	 * identify responses.
	 */
	static final int REMOTE_ERASE_FLASH_CMD=0xD1;
	static final int REMOTE_PROGR_FLASH_CMD=0xD2;
	static final int REMOTE_BRANCH_CMD=0xD3;
	static final int REMOTE_UNLOCK_FLASH_CMD=0xD4;
	
	static final int REMOTE_PROGR_FLASH32_CMD=0xD5;
	
	static final int REMOTE_GET_CHIP_ID=0xD6;
	static final int REMOTE_GET_FLASH_API_VER=0xD7;
	
	/**
	 * Error codes received from the target; remoteHandler only logs them.
	 */
	static final int REMOTE_CRC_ERROR=0xFD;
	static final int REMOTE_OVERFLOW_ERROR=0xFC;
	
	// Developed using a simple state machine instance of inner class LoaderData
	private LoaderData loaderData=new LoaderData();
	
	/**
	 * Runs on the receive thread for each decoded message. Holding loaderData stops it from
	 * interleaving with the timer tasks. In the RESET and DONE states every message is ignored.
	 */
	private void remoteHandler(CLMessage mesg) {
		synchronized(loaderData) {
			int arg0, arg2;
			long addr;
				
			app.debugWriteLn("\nRxd Message: "+Integer.toHexString(mesg.getCmd()));				
						
			if (loaderData.loaderState==LoaderData.PINGING) {
				if (mesg.getCmd()==REMOTE_ECHO_CMD) {
					// Ping successful
					loaderData.loaderState=LoaderData.SETTINGUP;	
					app.statusWrite("Identifying target... ");				

					// PingTask.run holds loaderData too, so no ping is being sent now; the flag
					// stops a run already waiting for the lock, and cancel all later runs. So no
					// further echo goes out once the state has left PINGING.
					pingTask.stopRequest=true;
					pingTask.cancel();
					pingTask=null;
					waitTask=new WaitTask();
					waitTask.configure();
					
					// Each setup step arms a WaitTask that fires stepTimeout ms later unless the
					// reply cancels it first.
					this.timer.schedule(waitTask, stepTimeout, 1000);  // Wait for response
					sendNoArgsMessage(REMOTE_GET_CHIP_ID);
				}
			}		
			else if (loaderData.loaderState==LoaderData.SETTINGUP) {
				try {
					switch(mesg.getCmd()) {
					case REMOTE_PROGR_FLASH_CMD:
					case REMOTE_PROGR_FLASH32_CMD:
						// Acknowledgements that arrive while no transmission is running are
						// ignored.
						if (txTask==null) break;
						if (mesg.getCmd()==REMOTE_PROGR_FLASH32_CMD) {
							// A 32-bit acknowledgement rebuilds the address from two 16-bit
							// arguments (0x3F and 0x8000 give 0x3F8000); the status word comes
							// after the address.
							addr=mesg.getArg(0); addr=(addr<<16)+mesg.getArg(1);
							arg2=mesg.getArg(2);
						}
						else {
							addr=((long)mesg.getArg(0)) ;
							arg2=mesg.getArg(1);
						}

						// A nonzero status moves the state to DONE, where all later replies are
						// ignored, and the transmit task stops at its next tick.
						if (arg2!=0) {
							loaderData.loaderState=LoaderData.DONE;
							app.statusWrite("Write error ("+arg2+") @"+Long.toHexString(addr)+"!\n");
							txTask.stopRequest=true;
							txTask=null;
							app.signal("DOWNLD_PROGRAM_ERROR");
							break;
						}										
												
						// loaderData.linesMap is linesMap1 itself here, so each acknowledged line
						// leaves that map. TransmitTask copies the map for each resend pass, so
						// only unacknowledged lines go out again.
						if (!loaderData.linesMap.containsKey(Long.toString(addr))) {
							// CONSIDER: Should give an error here
							app.debugWriteLn("No such address: "+Long.toHexString(addr));
						}
						else loaderData.linesMap.remove(Long.toString(addr));

						// Once every Flash API line is acknowledged, the state moves to
						// PROGRAMMING, and the version reply starts the erase step.
						if (loaderData.linesMap.size()==0) {
							txTask.stopRequest=true;
							txTask=null;
							app.statusWrite("done.\n");							
							
							loaderData.loaderState=LoaderData.PROGRAMMING;
							waitTask=new WaitTask();	// Get flash API version
							waitTask.configure();
							timer.schedule(waitTask, stepTimeout, 1000); 
							sendNoArgsMessage(REMOTE_GET_FLASH_API_VER);
						}
						break;
					case REMOTE_UNLOCK_FLASH_CMD:
						if (waitTask!=null) waitTask.cancel(); // null once the timeout has fired
						// Argument 0 is the unlock status, where 0 means success. Without a Flash
						// API, the loader goes straight to the version request.
						if (mesg.getArg(0)==0) {
							app.statusWrite(" OK.\n");	
							if (linesMap1==null) {		// No Flash API
								loaderData.loaderState=LoaderData.PROGRAMMING;
								waitTask=new WaitTask();	// Get flash API version Setup a timeout
								waitTask.configure();
								timer.schedule(waitTask, stepTimeout, 1000); 
								sendNoArgsMessage(REMOTE_GET_FLASH_API_VER);
							}
							else {
								app.statusWrite("Transmitting Flash API... ");								
								
								// Start transmitting Flash API
								loaderData.linesMap=linesMap1;
								// Lines are sent from a copy, so removing acknowledged lines from
								// linesMap does not disturb the iterator.
								loaderData.txLinesMap=new HashMap<String,int[]>(loaderData.linesMap);
								loaderData.txLinesMapIterator=loaderData.txLinesMap.keySet().iterator();
								retransmitDelay=RETRANS_DELAY;
								loaderData.txdLines=0;
								txTask=new TransmitTask();
								txTask.configure(txTimeout);
								timer.schedule(txTask, 0, DOWNLOAD_RATE_MS);
								downloadStartTime=System.currentTimeMillis();								
							}							
						}
						else {
							// On failure the loader only signals the error; no further step is
							// started.
							app.statusWrite(" operation failed!\n");
							app.signal("DOWNLD_LOCKED_ERROR");
						}
						break;		
					case REMOTE_GET_CHIP_ID:
						if (waitTask!=null) waitTask.cancel();
						// Argument 0 is the chip ID and argument 1 the revision. A reply with
						// fewer arguments throws ArgIndexOutOfBoundsException and ends in
						// COMMUNICATION_ERROR.
						app.statusWrite("\n-Chip ID: 0x"+ Integer.toHexString(mesg.getArg(0)));
						app.statusWrite("\n-Chip Rev: 0x"+ Integer.toHexString(mesg.getArg(1)));						
						waitTask=new WaitTask();
						waitTask.configure();
						timer.schedule(waitTask, stepTimeout, 1000);
						app.statusWrite("\nUnlocking CSM...");
						sendUnlockMessage();
						break;
					case REMOTE_CRC_ERROR :
						app.debugWriteLn("Target Reports CRC Error");
						break;						
					case REMOTE_OVERFLOW_ERROR :
						app.debugWriteLn("Target Reports Overflow");
						break;
					default:
						app.debugWriteLn("Received: "+Integer.toHexString(mesg.getCmd()));						
					}
				} catch (CLExceptions.ArgIndexOutOfBoundsException e) {
					e.printStackTrace();
					app.statusWrite("Communication Error.");										
					app.signal("COMMUNICATION_ERROR");
				}
			}
			else if (loaderData.loaderState==LoaderData.PROGRAMMING) {
				try {		
					switch(mesg.getCmd()) {
					case REMOTE_PROGR_FLASH_CMD:
					case REMOTE_PROGR_FLASH32_CMD:
						if (txTask==null) break;
						if (mesg.getCmd()==REMOTE_PROGR_FLASH32_CMD) {
							addr=mesg.getArg(0); addr=(addr<<16)+mesg.getArg(1);
							arg2=mesg.getArg(2);
						}
						else {
							addr=((long)mesg.getArg(0)) ;
							arg2=mesg.getArg(1);
						}

						if (arg2!=0) {
							loaderData.loaderState=LoaderData.DONE;
							app.statusWrite("Write error ("+arg2+") @"+Long.toHexString(addr)+"!\n");
							txTask.stopRequest=true;
							txTask=null;
							app.signal("DOWNLD_PROGRAM_ERROR");
							break;
						}
												
						if (!loaderData.linesMap.containsKey(Long.toString(addr))) {
							app.debugWriteLn("No such address: "+Long.toHexString(addr));
						}
						else loaderData.linesMap.remove(Long.toString(addr));
						
						// Progress is the acknowledged fraction of program lines; for example,
						// with lines=200 and 50 left it is 0.75.
						app.updateProcess(1.0-(double)loaderData.linesMap.size()/(double)lines);
						
						if (loaderData.linesMap.size()==0) {
							txTask.stopRequest=true;
							txTask=null;
							app.statusWrite("download completed.\n");														
																					
							// With a branch address, the target's branch acknowledgement ends the
							// download. Without one, the port lines are toggled and success is
							// signalled at once.
							if (baddress!=null) {
								app.statusWrite("Sending branch command (to "+Long.toHexString(baddress)+")... ");
								waitTask=new WaitTask();					// Now wait for target to respond
								waitTask.configure();
								timer.schedule(waitTask, stepTimeout, 1000); 
								sendBranchMessage();
							}
							else {
								// Attempt to force reset
								resetInNormalMode(serialPort);
								app.statusWrite("You may now close this window and reset the target.\n");
								app.signal("DOWNLD_OK");	
							}
						}
						break;
					case REMOTE_ERASE_FLASH_CMD:	// Flash sectors shall be erased (and unsecured) one by one
					case REMOTE_GET_FLASH_API_VER:
						if (waitTask!=null) waitTask.cancel();
						// In a version reply arg0 is the version; in an erase reply it is the
						// status, where 0 means success.
						arg0=mesg.getArg(0);
						if (mesg.getCmd()==REMOTE_GET_FLASH_API_VER ) {
							app.statusWrite("-Flash API version: "+Integer.toHexString(arg0)+"\n");
							if (eraseSectorMask!=0) app.statusWrite("Clearing/erasing flash sectors: ");							
						}
						else if (mesg.getCmd()==REMOTE_ERASE_FLASH_CMD) {
							if (arg0!=0) {
								app.statusWrite(" - operation failed ("+arg0+")!\n");								
								app.signal("DOWNLD_ERASE_ERROR");
								break;
							}
						}
												
						// Trace for sectorMask 5 (binary 101): the version reply erases A with
						// mask 1 and leaves eraseSectorMask at 2. The next acknowledgement skips
						// B, erases C with mask 4 and leaves 0. The last acknowledgement starts
						// programming.
						if (eraseSectorMask!=0) {
							// This loop ends because eraseSectorMask is nonzero, so a set bit lies
							// ahead.
							while((eraseSectorMask&1)==0) {  // .. until we hit a 1 (selected sector)
								eraseSectorMask=eraseSectorMask>>1;
								currentSectorMask=currentSectorMask<<1;
								currentSector++;
							} 							
							
							// Sectors are shown as letters, with index 0 shown as A.
							app.statusWrite(Character.toString((char)('A'+currentSector)));
							
							waitTask=new WaitTask();
							waitTask.configure();
							timer.schedule(waitTask, stepTimeout, 1000); 
							sendEraseMessage(currentSectorMask);											
							
							eraseSectorMask=eraseSectorMask>>1;	// Shift by one not two
							currentSectorMask=currentSectorMask<<1;
							currentSector++;
						}
						else {
							app.statusWrite(" OK.\n");	
							app.statusWrite("Programming flash... ");	
							
							// Start transmitting program
							loaderData.linesMap=linesMap2;
							loaderData.txLinesMap=new HashMap<String,int[]>(loaderData.linesMap);
							loaderData.txLinesMapIterator=loaderData.txLinesMap.keySet().iterator();
							retransmitDelay=RETRANS_DELAY;
							loaderData.txdLines=0;
							txTask=new TransmitTask();
							txTask.configure(txTimeout);
							timer.schedule(txTask, 0, DOWNLOAD_RATE_MS);		
							downloadStartTime=System.currentTimeMillis();							
						}
						break;
					case REMOTE_BRANCH_CMD:
						if (waitTask!=null) waitTask.cancel();
						app.statusWrite(" branch acknowledged.\n");													
						app.statusWrite("You may now close this window.\n");
						app.signal("DOWNLD_OK");
						break;		
					case REMOTE_CRC_ERROR :
						app.debugWriteLn("Target Reports CRC Error");
						break;
					case REMOTE_OVERFLOW_ERROR :
						app.debugWriteLn("Target Reports Overflow");
						break;
					default:
						app.debugWriteLn("Received: "+Integer.toHexString(mesg.getCmd()));
						break;
					}
				} catch (CLExceptions.ArgIndexOutOfBoundsException e) {
					e.printStackTrace();
					app.statusWrite("Communication Error.");										
					app.signal("COMMUNICATION_ERROR");
				}
			}			
			
			loaderData.notifyAll();
		}
	}
	
	public boolean serialPortInputParser(int ch) {
		boolean gotMessage=false;
		try {
			// The cast and mask pass the byte as a value from 0 to 255. Decoding state stays in
			// rlInCodec until the receive thread drains it.
			gotMessage=rlInCodec.dataIn((byte)ch&0xFF);
		} catch (CLExceptions.ValueOutOfRangeException e) {
			e.printStackTrace();
		}
		return gotMessage;
	}
	
	/**
	 * Moves message handling off the byte-input path: it polls the codec every 5 ms and handles at
	 * most one message per poll.
	 */
	class MessageReceiveThread extends Thread {

		private volatile boolean stopRequest=false;
		
		public void requestStop() {
			stopRequest=true;
		}
		
		public void run() {
			stopRequest=false;
			
			try {
				// Hopefully a little slow..
				while(!stopRequest) {
					if (rlInCodec.available()>0) {
						remoteHandler(rlInCodec.getMessage());
					}
					Thread.sleep(5); 					
				}
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}
		
	}

	/**
	 * Sends an echo each period until the handler stops it or attempts reaches 0. An unconfigured
	 * count of -1 never reaches 0, because the count only decrements while above 0.
	 */
	class PingTask extends TimerTask {
		volatile boolean delayOver=false, stopRequest=false;
		int attempts=-1;
			
		public void configure(int attempts) {
			this.attempts=attempts;			
		}

		public void run() {
			synchronized(loaderData) {
				if (stopRequest) {
					this.cancel();
					this.stopRequest=false;
				}
				else if (attempts==0) {
					this.cancel();
					pingTask=null;
					app.statusWrite("no response from target!");
					app.signal("DOWNLD_PING_ERROR");			}
				else {
					delayOver=true;			
					app.debugWriteLn("Ping!");
					sendNoArgsMessage(REMOTE_ECHO_CMD);
					if (attempts>0) attempts--;
				}
			}
		}
	}
	
	/**
	 * One-shot step timeout: the handler cancels it when the expected reply arrives. If it runs
	 * first, it cancels itself, clears waitTask and signals DOWNLD_TIMEOUT_ERROR.
	 */
	class WaitTask extends TimerTask {
		boolean armed;
		
		public void configure() {
			armed=true;			
		}

		public void run() {
			synchronized(loaderData) {
				this.cancel();
				waitTask=null;
				
				if (armed) {
					app.statusWrite("operation timeout out!");				
				}
				app.signal("DOWNLD_TIMEOUT_ERROR");
			}
		}
	}
	
	/**
	 * Each tick sends the next line of the snapshot. After a pass it idles for retransmitDelay
	 * ticks, then snapshots the still-unacknowledged lines and starts another pass, counting each
	 * pass against attempts.
	 */
	class TransmitTask extends TimerTask {
		boolean delayOver=false, stopRequest=false;
		int attempts=-1;
			
		public void configure(int attempts) {
			this.attempts=attempts;			
		}

		public void run() {
			synchronized(loaderData) {
				byte mesg[];
				if (stopRequest) {
					this.cancel();
					this.stopRequest=false;
				}
				else {
					delayOver=true;
					if (loaderData.txLinesMapIterator.hasNext()) {
						String addr=loaderData.txLinesMapIterator.next();
						int[] code = loaderData.txLinesMap.get(addr);
						
						try {
							mesg=new byte[code.length];
							for(int i=0; i<code.length; i++)  {
								// Encoded values are cut to their low 8 bits for the byte write.
								mesg[i]=(byte)code[i];
							}
							serialPort.write(mesg);
						} catch (IOException e) {
							ApplicationOutput.println("OutputStream write error: "+e);
						}
						loaderData.txdLines++;
					}
					else if (retransmitDelay>0) retransmitDelay--;
					else {
						if (attempts>0) attempts--;
						// With txTimeout=1000, the thousandth resend pass signals a timeout.
						if (attempts==0) {
							this.cancel();
							txTask=null;
							app.statusWrite("operation timeout out!");
							app.signal("DOWNLD_TIMEOUT_ERROR");							
						}
						
						retransmitDelay=RETRANS_DELAY;
						// Copying linesMap picks up the removals remoteHandler has made since the
						// last pass.
						loaderData.txLinesMap=new HashMap<String,int[]>(loaderData.linesMap);
						loaderData.txLinesMapIterator=loaderData.txLinesMap.keySet().iterator();
						if (loaderData.txLinesMapIterator.hasNext()) app.debugWriteLn("Resending some...("+loaderData.txLinesMap.size()+")");
					}
				}

				loaderData.notifyAll();
			}
		}
		
	}
	
	/**
	 * Shared state and the lock for the handler and all timer tasks. linesMap holds the lines not
	 * yet acknowledged, txLinesMap the copy being sent, and txLinesMapIterator the position in
	 * that copy.
	 */
	private class LoaderData {
		static final int RESET=0, PINGING=1, SETTINGUP=2, PROGRAMMING=3, DONE=4;
		
		Iterator<String> txLinesMapIterator;
		Map<String,int[]> txLinesMap, linesMap;  
		int txdLines;
		/**
		 * The state starts at RESET, where every message is ignored; DONE is set only on a write
		 * error.
		 */
		int loaderState=RESET;
	}
}
