package meldatro.c2oooprog;

import meldatro.serial.ManagedSerialPort;
import meldatro.serial.SerialPortClient;
import meldatro.serial.SerialPortManager;
import meldatro.tools.AppIO;
import meldatro.tools.ApplicationOutput;
import meldatro.tools.IntelHexReader;
import meldatro.tools.RingBuffer;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class loads code via a serial port using the Texas Instruments 28xx family of processors.
 * There is a <b>handshake</b> condition that has to be met before data can flow between
 * the host and target.
 *
 */
public class BootLoader28xxHalfDuplex implements Bootloader, SerialPortClient 
{
    
    public enum States
    {
        POWERUP,
        CONNECT,
        DOWNLOAD,
        DONE
    }
     
    AppIO app;
    ManagedSerialPort serialPort;   // class managing the serial port
    
    int pingTimeout; // the number of milliseconds to wait for a ping response
    int txTimeout;
    
    byte pingTxByte;
    byte pingRxByte;
    
    final int FSM_PERIOD_MS = 500;  // the number of milliseconds between executions of the state machine
   
    final long TIMEOUT = 0;  // the number that signifies no timeout is armed
    
    PrimitiveThread pThread; // the primitive thread doing the exchanges.
    States state = States.POWERUP;
    
    int CONNECT_RESPONSE_MS ;
    final int DOWNLOAD_RESPONSE_MS = 10000;
    long timeoutTime;
    protected Timer timer;
    LoadTask loadTask;
    int [] loadData;
    int DOWNLOAD_BURST; // number of bytes we will send in a single burst to target (avoid overflowing its buffer)
    
    RingBuffer serialInBuffer = new RingBuffer(500);
    
    FileWriter fw = null;
    public void logWriteLn(String text)
    {
        if (this.fw != null)
        {
            try 
            {
                // The clock starts at the first logged line, so a line logged 1.5 s later shows "
                // 1.500". Each line is flushed, so the log is complete up to any failure.
                if (this.baseTime < 0)
                    {
                     this.baseTime = System.currentTimeMillis();
                    }
                double secs = (System.currentTimeMillis() - this.baseTime) / 1000.0 ;
                this.fw.write(String.format("%8.3f \t",secs) + text + "\n");
                this.fw.flush();
            } catch (IOException e) 
            {
                // ignore
            }
        }
    }
    
    
    public void statusWrite(String text)
    {
        this.app.statusWrite(text);
    }
    
    public void signal(String text)
    {
        this.app.signal(text);
    }
    
    /**
     * Returns an integer array of the data in the HexData byte array,
     * converted for the 28xx boot loader.
     * 
     * @param hexData the hex stream to convert
     * @return null if there is an error, otherwise an integer array of program data  
     */
    int[] getBootArray(byte [] hexData) throws IOException
    {
        IntelHexReader hx = new IntelHexReader();
        return hx.getBoot280Array(hexData);
    }
    
    /**
     * Constructs an instance of the BootLoader class
     */
    public BootLoader28xxHalfDuplex(byte pingTx, byte pingRx, int responseDelayMs)
    {
        super();
        this.pingTxByte = pingTx;
        this.pingRxByte = pingRx;
        this.CONNECT_RESPONSE_MS = responseDelayMs;
    }
    
    
    
    public BootLoader28xxHalfDuplex()
    {
    	this ((byte)0x41, (byte)0x41, 1000);  // the default values
    	// some safe defaults.. override with another call of configureTiming
    	this.configureTiming(10,50);
    }

    

    
    public void configureTiming(int responseMs, int burstLength)
    {
        // Burst length must be positive. With zero, each burst is empty, so no further echo can
        // arrive.
        this.DOWNLOAD_BURST = burstLength;
    }
    
    
    /**
     * Opens and initialises the comms channel to the target.
     * 
     *@param portName the name of the serial port to use
     *@param baudRate the initial baud rate we should use
     *@param flags bitmask of status and information bits. Not currently used.
     *@return true if opened OK, otherwise false
     */
    public boolean open(String portName, int baudRate, int flags)
    {
        try 
        {
            // If the log file cannot be created, fw stays null and logging is silently disabled.
            this.fw = new FileWriter("bootlog.txt",false);
        } catch (IOException e)
        {
           
        }
        this.serialPort = SerialPortManager.getPort(portName);
        if (this.serialPort == null)
            {
            this.closeButNotPort(); // closes the log file
            return false;
            }
        try 
        {
            // Registers this object as the port client, so received bytes arrive through
            // serialPortInputParser.
            this.serialPort.open(baudRate, 8, 1, 0, this);
           
        } catch (IOException e)
          {
            e.printStackTrace();
            ApplicationOutput.println("Could not open port because " + e.getMessage());
            this.closeButNotPort();
            return false;
        }
        return true;
    }

    /**
     * Closes the open files, timers and associated information
     */
    public void close()
    {
        this.closeButNotPort();
        if (this.serialPort != null)
        {
            try 
            {
                this.serialPort.close();
                this.serialPort = null;
            } catch (IOException e) 
            {
                e.printStackTrace();
            }
        }
    }
    
    public void closeButNotPort()
    {
        
        ApplicationOutput.println("Closing 28xx Bootloader");
        if (this.pThread != null)
        {
            // The waiting thread is flagged and woken before join; otherwise join could block for
            // a full pause period.
            this.pThread.forceStop = true;
            try
            {
                synchronized (this.serialInBuffer)
                {
                    this.serialInBuffer.notifyAll();
                }
                this.pThread.join();
            } catch (InterruptedException e) 
            {
            }
        }
        // The state machine task cancels itself on its next tick. The timer is also cancelled here
        // so no further ticks are scheduled.
        if (this.loadTask != null) this.loadTask.stopRequest = true;
        if (this.timer != null)
        {
            this.timer.cancel();
            this.timer = null;
        }
        
        if (this.fw != null)
        {
            try 
            {
                this.fw.close();
            } catch (IOException e) 
            {
            }
        }
        
    }
    
    /**
     * Converts the hex data and keeps it for the download.
     * 
     * @return the number of entries loaded, or zero if there is an error
     */
    public int loadData(byte[] hexData) throws IOException
    {
        int [] data = this.getBootArray(hexData);
        if (data == null)
        {
            ApplicationOutput.println("Could not read loader data!");
            return 0;
        }
        this.loadData = data;
        return data.length;
    }
    
    public void resetInBootMode(ManagedSerialPort sPort)
    {
		// somehow we need to trigger the target into boot mode
    	try
			{
			// wait on this needs its monitor. The waits act as 400 ms pauses between the DTR and
			// RTS changes, about 1.2 s in total.
			synchronized(this)
				{
				sPort.setDTR(true);
				this.wait(400);
				sPort.setRTS(true);
				this.wait(400);
				sPort.setDTR(false);
				this.wait(400);
				}
			
			} catch (IOException e)
				{
				e.printStackTrace();
				}
			catch (InterruptedException e)
				{
				e.printStackTrace();
				}

    }

    /**
     * Programs the device using the instance parameters selected in the open() and loadData() methods
     */
    public boolean program(Map <String,Object> formatParams, AppIO app)
    {
        
        this.app = app;
        // The reset sequence blocks the caller for about 1.2 s before the state machine starts.
        this.resetInBootMode(this.serialPort);
        
        
        // initialise the state machine's timer
        this.timer = new Timer();
        this.loadTask = new LoadTask();
        // The first tick runs immediately, then every 500 ms.
        this.timer.schedule(loadTask, 0,FSM_PERIOD_MS);
        // True only means the state machine was started. The outcome arrives later through signal.
        return true;
    }
    
    public void start()
    {
        // initialise the state machine's timer
        this.timer = new Timer();
        this.loadTask = new LoadTask();
        // Same as program, but without the boot-mode reset.
        this.timer.schedule(loadTask, 0,FSM_PERIOD_MS);
    }
    
    public void stop()
    {
        if (this.loadTask != null) this.loadTask.stopRequest = true;
        if (this.timer != null)
        {
            this.timer.cancel();
            this.timer = null;
        }
    }
    
    
    /**
     * Arms or disarms the comms timeout with the specified period.
     * Passing a value of zero will disable any timer expiries.
     */
    private void resetTimer(long timeout)
    {
        if (timeout > 0)
        {
            // An absolute deadline in epoch milliseconds, compared with currentTimeMillis in
            // timerExpired.
            this.timeoutTime = System.currentTimeMillis() + timeout;
        }
        else
        {
            this.timeoutTime = this.TIMEOUT;  // special value for no timeout
        }
    }
    
    
    
    /**
     * Indicates whether the timer we setup previously with resetTimer() has expired
     * This function should be called periodically to determine if no data has come from the
     * target at an appropriate time, i.e. during PING or DOWNLOAD phase.
     */
    private boolean timerExpired()
    {
        // TIMEOUT (0) means disarmed, so a disarmed timer never expires.
        return (this.timeoutTime != this.TIMEOUT) && (this.timeoutTime < System.currentTimeMillis());
    }
    
    
    
    /**
     * Switch state of the state machine -- 
     * Can optionally specify a length of time to wait (temporarily) in this state
     * waiting for a response from the target for the last action initiated that requires an input
     * 
     * @param st the new state to assume
     * @param timeout zero to disable comms timeout, or the number of milliseconds to wait for an incoming 
     * response (typically to check validity of an action)
     */
    private void switchState(States st, long timeout)
    {
        this.state = st;
        this.resetTimer(timeout);   // if needed.
    }
    
    
    long baseTime = -1L;
    /**
     * Executes the loading finite state machine, dispatching appropriate actions all the time, ensuring the
     * loading proceeds. The class variable, processStatus holds the processStatus of the last
     * action which was dispatched. This provides responses to the
     * expected receipt of data from the target.
     * 
     */
    public void executeLoadFSM()
    {
        // Runs on the timer thread every FSM_PERIOD_MS. Holding the processStatus lock stops a
        // worker from changing status or message mid-read. DONE has no case, so once there the
        // task does nothing until stopped.
        synchronized(this.processStatus)
        {
            switch(this.state)
            {
                case POWERUP:
                    this.statusWrite("*** PLEASE RESET TARGET IN SCI BOOT-LOADER MODE ***\n"); 
                    this.statusWrite("Connecting with target (autobaud)... ");
                    this.launchConnectTask();
                    this.switchState(States.CONNECT, 0);
                    break;
                    
                case CONNECT:
                    if (this.processStatus.status == 0)
                        {
                        //we make contact with the target!
                        this.statusWrite(" OK.\n");
                        this.statusWrite("Bootloading... ");
                        this.launchDownloadTask();
                        this.switchState(States.DOWNLOAD, 0);
                        }
                    else if (this.processStatus.status > 0)
                        {
                        this.statusWrite(" failed (" + this.processStatus.message + ")!\n");
                        this.switchState(States.DONE, 0);
                        this.signal("DOWNLD_PING_ERROR");
                        }
                    else if (this.timerExpired())
                        { 
                        // we didn't contact anyone
                        this.statusWrite(" timed out!\n");
                        this.switchState(States.DONE, 0);
                        this.signal("DOWNLD_TIMEOUT_ERROR"); 
                        }
                    break;		
                case DOWNLOAD:
                    if (this.processStatus.status == 0)
                    {
                        //great, we seemingly downloaded the data
                        this.statusWrite(" OK.\n");
                        this.signal("DOWNLD_OK");
                        // The comms timeout is already disarmed, so the state is set directly.
                        this.state = States.DONE;
                    }
                    else if (this.processStatus.status > 0)
                    {
                        this.statusWrite(" failed (" + this.processStatus.message + ")!\n");
                        this.switchState(States.DONE, 0);
                        if (this.processStatus.status == TIMEOUT_ERROR_CODE)   this.signal("DOWNLD_TIMEOUT_ERROR");
                        else this.signal("DOWNLD_PROGRAM_ERROR");
                    }
                    else if (this.timerExpired())
                    { 
                        // we didn't download the data
                        this.statusWrite(" timed out!\n");
                        this.switchState(States.DONE, 0);
                        this.signal("DOWNLD_TIMEOUT_ERROR");             
                    }   
                    break;     	
            }
        }
    }
    
    public class ProcessStatus
    {
    				 // the status of the exchange -- negative while pending,
                     // zero on success, positive on failure
    	public int status = -1;
        public String message = "";
    }
    
    protected ProcessStatus processStatus = new ProcessStatus();
  
    /**
     * Launches the thread that will handshake with the 28xx now it is in the boot ROM
     *
     */
    public void launchConnectTask()
    {
        synchronized(this.processStatus)
        {
            // Status is reset to -1 before the thread starts, so the state machine cannot read a
            // stale result from an earlier phase.
            this.processStatus.status = -1;
            this.pThread = new ConnectThread(this.processStatus, this.CONNECT_RESPONSE_MS);
            this.pThread.start();
            this.processStatus.notifyAll();
        }
    }
    /**
     * Launches the thread that will handle the downloading of the code to the target
     */
    public void launchDownloadTask()
    {
        synchronized(this.processStatus)
        {
            // Without this reset, the 0 left by a successful connect would make the DOWNLOAD state
            // report success at once.
            this.processStatus.status = -1;
            // The pause time is the wait per empty pass. If no echo is buffered when a 10 s wait
            // ends, the download fails.
            this.pThread = new DownloadThread(this.processStatus, DOWNLOAD_RESPONSE_MS);
            this.pThread.start();
            this.processStatus.notifyAll();
        }
    }
    
    /**
    * Primitive thread class for use when communicating with the TMS28x chip
    *
    */
    protected class PrimitiveThread extends Thread
    {
        boolean forceStop = false; // indicate to completely stop the thread
        int remainingAttempts = 1;  // the number of tries we can try
        boolean stopRequest = false;
        ProcessStatus pStatus;   // reference to external processStatus
        long pauseTime;
        
        
        public PrimitiveThread(ProcessStatus pStatus, long pauseTime)
        {
            this.pStatus = pStatus;
            this.pauseTime = pauseTime;
        }
        
        public void halt()
        {
            // Must not be called from this thread itself, since join would then wait for its own
            // end. stopRequest may be overwritten by the next handleResponse or heartBeat result.
            this.stopRequest = true;
            synchronized(serialInBuffer)
            {
                serialInBuffer.notifyAll();
            }
            try {
                this.join();
            } catch (InterruptedException e) 
            {
               e.printStackTrace();
            }
        }
        
        /** override this with proper activity -- ensure the remainingAttempts is set up prior
         * to the call of the base-class (this)
         *
         */
        public boolean heartBeat()
        {
        	return true;
        }
        
        /** override to handle the byte just received. Will be called with each byte received from the 
         * serial buffer
         * @param rxByte the byte value to handle
         */
        public boolean handleResponse(byte rxByte)
        {
        	return true;
        }
        
        public void run()
        {
            try{
            while (!stopRequest && !forceStop)
            {
            do
            {
                if (serialInBuffer.available() > 0)
                {
                    // stopRequest is rewritten by every handleResponse and heartBeat result. A
                    // true return ends the thread once the inner loop exits. forceStop is not
                    // written by this loop, so it stops the thread at the next outer pass.
                    this.stopRequest = this.handleResponse(((Integer)serialInBuffer.pop()).byteValue());
                }
                else if (this.remainingAttempts > 0)
                {
                    // An attempt is used only when no input is waiting, so received bytes never
                    // consume attempts.
                    this.remainingAttempts -= 1; 
                    this.stopRequest = this.heartBeat();
                }
                else
                {
                    synchronized(this.pStatus)
                    {
                        // Running out of attempts is signalled as DOWNLD_TIMEOUT_ERROR during
                        // download and as DOWNLD_PING_ERROR during connect.
                        this.pStatus.status = TIMEOUT_ERROR_CODE;
                        this.pStatus.message = "no response";
                        this.pStatus.notifyAll();
                    }
                    // our attempts at a handshake have failed -- get out!
                    this.stopRequest = true;
                }
                Thread.yield();
                
            }while(serialInBuffer.available() > 0 && !stopRequest);
            synchronized(serialInBuffer)
            {
                  // Waits only when nothing is buffered, so bytes that arrived during handling are
                  // processed without delay. The wait still runs once after stopRequest is set,
                  // before the outer check sees it. closeButNotPort and halt notify serialInBuffer
                  // to cut it short.
                  if (serialInBuffer.available() == 0) serialInBuffer.wait(pauseTime);
            }
            }
            } catch (InterruptedException e) 
            {
            }
        }
    }

    
    /** Thread class designed to send the ping byte and wait for the expected response
     *
     */
    private class ConnectThread extends PrimitiveThread
    {
        public ConnectThread(ProcessStatus pStatus, long pauseTime)
        {
            super(pStatus, pauseTime);
            // Up to 30 pings are sent, each followed by a wait of CONNECT_RESPONSE_MS when nothing
            // has arrived. With the default 1000 ms that is about 30 s before "no response".
            this.remainingAttempts = 30;
        }
        
        public boolean handleResponse(byte rxByte)
        {
            if (rxByte == pingRxByte) // got a response we liked
            {
                synchronized(BootLoader28xxHalfDuplex.this.processStatus)
                {
                    processStatus.status = 0; // success!
                    processStatus.message = "";
                    BootLoader28xxHalfDuplex.this.processStatus.notifyAll(); // ring a bell!
                }
                
            }
            else
            {
                synchronized(BootLoader28xxHalfDuplex.this.processStatus)
                {
                	processStatus.status = 1;
                	processStatus.message = "invalid echo";
                	processStatus.notifyAll();
                }
                
            }
            // Any received byte ends this thread. A wrong echo sets status 1, which the state
            // machine reports as a ping error.
            return true;
        }
        
        byte txByte = pingTxByte;  // the ping byte we send
        
        public boolean heartBeat()
        {
            BootLoader28xxHalfDuplex.this.send(this.txByte);
            // Returning false keeps pinging until a byte arrives or attempts run out.
            return false;
        }

    }
    
    // write out the data
    private class DownloadThread extends PrimitiveThread
    {
        public DownloadThread(ProcessStatus pstatus, long timeoutTime)
        {
            super(pstatus, timeoutTime);
            // One attempt only. It sends the first byte, and after that any pass that finds the
            // buffer empty reports status 99, which the state machine treats as a timeout.
            this.remainingAttempts = 1;
            this.txPtr = 0;
            this.rxPtr = 0;
            this.isFirstByte = true;
            // The first entry is sent alone by heartBeat and counted as sent here, so loadData
            // must hold at least one entry before this thread is built. Only the low 8 bits of
            // each entry are sent and compared with the echo.
            this.txByte = (byte)loadData[this.txPtr];
            this.txPtr += 1;
        }
        
        int txPtr;
        int rxPtr;
        int burstLen = DOWNLOAD_BURST; // how many bytes to send in a single burst
        boolean isFirstByte ;
        byte txByte;
        
        public boolean handleResponse(byte rxByte)
        {
            // Half-duplex check: each received byte must equal the next unconfirmed entry. Any
            // mismatch ends the download with status 1, which is signalled as a program error.
            if (rxByte == (byte)BootLoader28xxHalfDuplex.this.loadData[this.rxPtr])
            {
                this.rxPtr += 1;
                BootLoader28xxHalfDuplex.this.app.updateProcess((double)rxPtr/(double)loadData.length);
                int bytesLeft = loadData.length - this.rxPtr; // number of bytes left to send
                if (bytesLeft > 0) // more to do...
                {
                    // A new burst goes out only after every byte already sent has been echoed
                    // back, so at most burstLen bytes are ever unconfirmed. With 120 entries and a
                    // burst of 50, the first byte goes alone, then bursts of 50, 50 and 19 follow,
                    // each after the previous one is fully echoed.
                    if (this.rxPtr == this.txPtr) // time for another burst
                    {
                        bytesLeft = (bytesLeft > burstLen)?burstLen:bytesLeft; // just bursting bytesLeft
                        byte [] burstData = new byte[bytesLeft];
                        for (int i = 0; i < bytesLeft; i += 1)
                        {
                           burstData[i] = (byte)loadData[this.txPtr];
                           this.txPtr += 1;
                        }
                        BootLoader28xxHalfDuplex.this.send(burstData);
                    }
                }
                else // time to finish up
                {
                	synchronized(BootLoader28xxHalfDuplex.this.processStatus)
                    {
                		processStatus.status = 0;
                        this.pStatus.message = "";
                        this.pStatus.notifyAll();
                    }
                	return true;
                }
                
            }

            else
            {
                synchronized(BootLoader28xxHalfDuplex.this.processStatus)
                {
                    this.pStatus.status = 1;
                    this.pStatus.message = "invalid echo";
                    this.pStatus.notifyAll();
                }
                return true;
            }
            // Returning false keeps the thread running while echoes are still outstanding.
            return false;
        }
        public boolean heartBeat()
        {
            if (this.isFirstByte)
            {
                this.isFirstByte = false;
                BootLoader28xxHalfDuplex.this.send(this.txByte);
            }
            return false; // just loop and see what happens...
        }
    }
    
    

    
    final protected int TIMEOUT_ERROR_CODE = 99; // some error positive -- makes this a timeout
    
    /** Task that drives the state machine */
    class LoadTask extends TimerTask
    {  
        boolean stopRequest = false;

        public void run() 
        {
            if (this.stopRequest)
            {
                this.cancel();
                this.stopRequest = false; // ready for another run...
            }
            else
            {
                BootLoader28xxHalfDuplex.this.executeLoadFSM();
            }
        }
    }
    
    
    
    //*************************** receiving stuff ***************************
    
    // this gets called with each character as it is received by the serial port
    public boolean serialPortInputParser(int rxInt)
    {
        this.logWriteLn("Rxd: " + Integer.toHexString(rxInt));
    	// The buffer holds 500 entries. The worker pops them and keeps only the low byte.
    	this.serialInBuffer.push(rxInt);
        return true; // we will consume the character
    }
    
    public void send(byte b)
    {
        try {
            this.serialPort.write(b);
            // Masked with 0xff so negative bytes log as two hex digits.
            this.logWriteLn("Txd: " + Integer.toHexString(b & 0x0ff));
        } catch (IOException e) 
        {
            e.printStackTrace();
        }
    }
    
    public void send(byte [] data)
    {
        try {
            this.serialPort.write(data);
            String txd = "Txd: ";
            for (int i = 0 ; i < data.length ; i++)
            {
                txd = txd.concat(Integer.toHexString((data[i] & 0x0ff)) + " ");
            }
            this.logWriteLn(txd);
        } catch (IOException e) 
        {
            e.printStackTrace();
        }
    }
       
}
