package meldatro.can;

/**
 * Driver backed by a native library. Reception, transmission and status polling run on a service
 * thread, and sendMessage only queues.
 */
public class JLawicelNative implements CANDriver, CANCallBack
{
    private static final int LIBRARY_VERSION = 0x10;

    static final int canMSG_EXT           = 0x0080;
    static final int canMSG_RTR           = 0x0040;

    static final int CANSTATUS_RECEIVE_FIFO_FULL  = 0x01;
    static final int CANSTATUS_TRANSMIT_FIFO_FULL = 0x02;
    static final int CANSTATUS_ERROR_WARNING      = 0x04;
    static final int CANSTATUS_DATA_OVERRUN       = 0x08;
    static final int CANSTATUS_ERROR_PASSIVE      = 0x20;
    static final int CANSTATUS_ARBITRATION_LOST   = 0x40;
    static final int CANSTATUS_BUS_ERROR          = 0x80;
    private final int SERVICE_TIMEOUT = 1; // ms
    private final int STATUS_UPDATE_PERIOD_MS = 1000;

    private CANMessageBuffer CANin = new CANMessageBuffer();
    private CANMessageBuffer CANout = new CANMessageBuffer();
    private CANCallBack regCANCallBack = this;
    private CANMessageBuffer CANTxAck = new CANMessageBuffer();
    private CANStatusRecord canStatusRecord = new CANStatusRecord();
    private ServiceThread serviceThread;
    private Object signal = new Object();

    private int portHandle;
    private boolean isOpen = false;
    private int ac01, ac23; // acceptance filter codes
    private int am01, am23; // acceptance filter masks

    private String baudS;

    private static boolean libLoaded;

    static{
        // Initiate library loading
        libLoaded = false;
        try
        {
            System.loadLibrary("JLawicel");

            int libVer = nativeInit();
            System.out.println("JLawicel native lib version " + versionString(libVer)+" loaded.");
            if( libVer != LIBRARY_VERSION)
            {
                System.out.println("JLawicel library missmatch! Java lib version is: " + versionString( LIBRARY_VERSION));
            }
            else
            {
                // Set only when the native version equals LIBRARY_VERSION.
                libLoaded = true;
            }

            // check for native adapters
            String str = nativeGetFirstAdapter();
            System.out.println(str);
        }
        catch( UnsatisfiedLinkError ule)
        {
            System.out.println("Caught java.lang.UnsatisfiedLinkError");
        }
    }

    private static native int nativeInit();

    /**
     * Returns a string representation of the first adapter.
     *
     * @return
     */
    private static native String nativeGetFirstAdapter();

    /**
     * See above.
     * @return
     */
    private static native String nativeGetNextAdapter();

    /**
     *
     * @param port
     * @param baudRate
     * @param acceptanceFilter
     * @param accMask
     * @param flags
     * @return A handle used in all further operations on the device.
     */
    private native int nativeOpen(String port, String baudRate, int acceptanceFilter, int accMask, int flags);
    private native void nativeClose(int handle);
    private native int nativeWrite(int nativeHandle, int id, int[] data, int dataLength, int flags);
    private native int[] nativeRead(int nativeHandle);
    private native int nativeGetStatus(int handle);
    private native String nativeGetVersionInfo(int handle);

    /**
     * High bits are the major number and the low nibble the minor. Example: 0x10 gives "1.0".
     */
    private static String versionString(int ver )
    {
        return ("" + (ver >> 4)) + "." + (ver &0x0f);
    }

    /**
     * Maps the baud rate to the string parameter passed to the native open call:
"10", "20", "50", "100", "250", "500", "800" and "1000". No other baudrates are supported.
     * @param baudRate
     * @return
     */
    private boolean updateBaudrateParam(int baudRate)
    {
        baudS = "";
        switch (baudRate)
        {
            case 10000:
                baudS = "10";
                break;
            case 20000:
                baudS = "20";
                break;
            case 50000:
                baudS = "50";
                break;
            case 100000:
                baudS = "100";
                break;
            case 250000:
                baudS = "250";
                break;
            case 500000:
                baudS = "500";
                break;
            case 800000:
                baudS = "800";
                break;
            case 1000000:
                baudS = "1000";
                break;
        }
        return ( !"".equals(baudS));
    }

    /**
     * Sets the filter mask and filter code - must be called only before open
     * @param filterIdx
     *            0 or 1 for CAN-USB
     * @param code
     * @param mask
     * @param is_extended
     *            true - accept only extended frames
     * @return true if successful, false otherwise
     */
    private boolean updateAcceptanceFilterParams(int filterIdx, int code, int mask,
                                         boolean is_extended) {
        int localMask = (~mask) & (0x1fffffff);

        if (filterIdx == 0) {
            if (is_extended) {
                ac01 = (code >> 13) & 0x0000ffff;
                am01 = (localMask >> 13) & 0x0000ffff;
            } else {
                ac01 = ((code << 5) & 0x0000ffff);
                am01 = ((localMask << 5) & 0x0000ffff) | 0x0000001f;

                am23 |= 0x0000000f;
            }
            return true;
        } else if (filterIdx == 1) {
            if (is_extended) {
                ac23 = (code >> 13) & 0x0000ffff;
                am23 = (localMask >> 13) & 0x0000ffff;
            } else {
                ac23 = (code << 5) & 0x0000ffff;
                am23 = (localMask << 5) & 0x0000ffff;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both 16-bit codes are packed low byte first. Example: ac01 = 0x2460 and ac23 = 0 give
     * 0x00006024. Multiplying acts as shifting; a top byte of 0x80 or more makes the int negative
     * with the same bit pattern. A handle of 0 means failure, and the service thread starts only
     * on success.
     */
    private boolean openConnection()
    {
        //check if already open
        if( isOpen )
        {
            return false;
        }

        // Firstly, set up the masks
        int ac01Hi = (ac01 >> 8) & 0xff;
        int ac01Lo = (ac01 >> 0) & 0xff;
        int ac23Hi = (ac23 >> 8) & 0xff;
        int ac23Lo = (ac23 >> 0) & 0xff;

        int am01Hi = (am01 >> 8) & 0xff;
        int am01Lo = (am01 >> 0) & 0xff;
        int am23Hi = (am23 >> 8) & 0xff;
        int am23Lo = (am23 >> 0) & 0xff;

        portHandle = nativeOpen("", baudS, (ac23Lo)*0x01000000 + (ac23Hi)*0x00010000 + (ac01Lo)*0x00000100 + (ac01Hi)*0x00000001,
                (am23Lo)*0x01000000 + (am23Hi)*0x00010000 + (am01Lo)*0x00000100 + (am01Hi)*0x00000001, 0);
        if( portHandle != 0)
        {
            System.out.println( nativeGetVersionInfo(portHandle));

            //start serial service thread
            serviceThread = new ServiceThread();
            serviceThread.start();


            isOpen = true;
            return true;
        }

        return false;
    }

    /**
     * The notify wakes a thread parked in wait() at once instead of after its timeout. join()
     * comes before nativeClose so that the thread makes no native call on a closed handle.
     */
    private void closeConnection()
    {
        if(serviceThread != null)
        {
            serviceThread.stopRequest = true;

            //wait for the service thread to terminate
            try
            {
                //force termination
                synchronized(signal)
                {
                    signal.notifyAll();
                }

                serviceThread.join();
            }
            catch ( InterruptedException ie)
            {
                ie.printStackTrace();
            }
        }
        
        if( isOpen )
        {
            nativeClose(portHandle);

            isOpen = false;
        }

    }

    /**
     * BUS_ERROR takes precedence over ERROR_PASSIVE. Unlike the serial driver, a zero status sets
     * ERROR_ACTIVE.
     */
    private void updateStatus()
    {
        int status = nativeGetStatus(portHandle);
        if( (status & CANSTATUS_BUS_ERROR) != 0 )
        {
            canStatusRecord.setStatus(CANStatusRecord.Status.BUS_OFF);
        }
        else
        {
            if( (status & CANSTATUS_ERROR_PASSIVE) != 0 )
            {
                canStatusRecord.setStatus(CANStatusRecord.Status.ERROR_PASSIVE);
            }
            else
            {
                canStatusRecord.setStatus(CANStatusRecord.Status.ERROR_ACTIVE);
            }
        }
    }

    /**
     * The single code/mask pair is written to both filter slots. The bus is opened here.
     */
    public boolean open(int baudRate, int acceptanceFilter, int accMask, boolean extended)
    {
        if (isOpen)
        {
            return false;
        }


        if( !updateBaudrateParam(baudRate))
        {
            return false;
        }

        if( !updateAcceptanceFilterParams(0, acceptanceFilter, accMask, extended))
        {
            return false;
        }
        if( !updateAcceptanceFilterParams(1, acceptanceFilter, accMask, extended))
        {
            return false;
        }


        return openConnection();
    }

    public void callBack(CANMessage msg)
    {
        CANin.push(msg);
    }

    public boolean goBusOn()
    {
        return isOpen;
    }

    public boolean goBusOff()
    {
        return true;
    }

    /**
     * The rate is chosen in open(); this always returns false.
     */
    public boolean setBaudRate(int baudRate)
    {
        return false;
    }

    public int getNumberOfFilters()
    {
        return 1;
    }

    public boolean setAcceptanceFilter(int bufferNum, int acceptanceFilter, int accMask, boolean extended)
    {
        return false;
    }

    public void registerCallBack(CANCallBack registered)
    {
        this.regCANCallBack = registered;
    }

    public CANMessageBuffer getMessageBuffer()
    {
        return CANin;
    }

    /**
     * Only queues the message. The service thread transmits it and pushes it to the acknowledge
     * buffer. Works even before open; the message stays queued.
     */
    public boolean sendMessage(CANMessage msg)
    {
        boolean ret = CANout.push(msg);

        //notify the service thread
        synchronized(signal)
        {
            signal.notifyAll();
        }
        
        return ret;
    }

    public void close()
    {
        closeConnection();
    }

    public CANStatusRecord getCANStatusRecord()
    {
        return canStatusRecord;
    }

    /**
     * Reads the native status on the caller's thread. Always returns true.
     */
    public boolean updateStatusRecord()
    {
        updateStatus();

        return true;
    }

    public CANMessageBuffer getTxAcknowledgeBuffer()
    {
        return CANTxAck;
    }

    /**
     * Service-Thread
     * At certain interval perform one of the following actions:
     *  1) obtain the status of the CAN-bus;
     *  2) transmit any CAN message(s) from the queue;
     *  3) read any received message and forward it (callback) to upper layer.
     */
    private class ServiceThread extends Thread
    {
        long nextStatusUpdateTime = 0;

        boolean stopRequest = false;

        CANMessage queuedMsg = null;

        /**
         * Layout: [0] is the id, [1..8] the data, [9] the length and [10] the flags. An empty
         * array means nothing is pending.
         */
        int[] received;

        public void run()
        {
            try
            {
                //initialize data members
                received = nativeRead(portHandle);
                
                while(!stopRequest)
                {
                    //check if any message is available
                    while((received.length !=0) && !stopRequest)
                    {
                        // id is the first element
                        int msgId = received[0];

                        //data-length is the 10th element
                        int datalen = received[9];

                        //flags is the 11th element
                        int flags = received[10];

                        // use the 2nd to (datalen+1) to decode data
                        int[] data = new int[datalen];
                        System.arraycopy(received, 1, data, 0, datalen);

                        CANMessage canMsg = new CANMessage(msgId, data);
                        canMsg.setRxTimeStampToCurrent();

                        // now check if it is extended
                        if((flags & canMSG_EXT) != 0)
                        {
                            canMsg.setExtended(true);
                        }

                        //forward
                        regCANCallBack.callBack(canMsg);

                        Thread.yield();

                        received = nativeRead(portHandle);
                    }

                    //Check transmission queue...
                    while(((queuedMsg != null) || (CANout.available() > 0)) && !stopRequest)
                    {
                        int nw;

                        //again it could be a queued msg, which failed and is written again
                        if(queuedMsg == null)
                        {
                            queuedMsg = CANout.pop(); //guaranteed non-null object
                        }

                        int canMsgFlags = 0;
                        if( queuedMsg.isExtended())
                        {
                            canMsgFlags = canMSG_EXT;
                        }
                        if (queuedMsg.isRemoteFrame())
                        {
                            canMsgFlags |= canMSG_RTR;
                        }

                        nw = nativeWrite(portHandle, queuedMsg.getId(), queuedMsg.getData(),
                                              queuedMsg.getData().length, canMsgFlags);

                        if( nw <= 0)
                        {
                            System.out.println("Lawicel send failed: " + nw);
                            // wait before the retry, or for a signal
                            synchronized(signal)
                            {
                                signal.wait(SERVICE_TIMEOUT);
                            }
                        }
                        else
                        {
                            //ACK...
                            queuedMsg.setRxTimeStampToCurrent();
                            CANTxAck.push(queuedMsg);
         
                            //clear the reference
                            queuedMsg = null;
                        }
                        
                        Thread.yield();
                    }

                    //check status update timer
                    if(nextStatusUpdateTime < System.currentTimeMillis())
                    {
                        nextStatusUpdateTime = System.currentTimeMillis() + STATUS_UPDATE_PERIOD_MS;

                        updateStatus();
                    }

                    //block for timeout
                    synchronized(signal)
                    {
                        received = nativeRead(portHandle);

                        //check conditions after locking
                        if(( CANout.available() == 0) && ( received.length == 0))
                        {
                            //wait for the signal or for specified timeout
                            signal.wait(SERVICE_TIMEOUT);

                            //execute read immediately
                            received = nativeRead(portHandle);
                        }
                    }
                }
            }
            catch( InterruptedException ie)
            {
                //do nothing
            }


        }
    }

    /**
     * Creating an instance runs the static block, which loads the library and prints the first
     * adapter.
     */
    public static void main(String[] args)
    {
        new JLawicelNative();
    }
}
