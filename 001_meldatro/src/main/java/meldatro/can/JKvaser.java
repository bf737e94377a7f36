/*
 * Drives a CAN channel through a JNI native library, with one instance per port name obtained via
 * getPort. getPort returns null unless the library loaded and reported the matching version. open
 * parses the port name as a channel number, configures the channel, registers the handle so native
 * event callbacks can find the instance, and starts a service thread. That thread hands received
 * frames to the registered callback (by default this object, which pushes them into the input
 * buffer), writes frames queued by sendMessage, pushes sent frames to the acknowledge buffer and
 * refreshes the status record. All waiting goes through the shared signal object, which
 * sendMessage, close and the native event callback notify.
 */
package meldatro.can;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class JKvaser implements CANDriver, CANCallBack {
    /*
    JKvaser can gatway
     */
    private static final int LIBRARY_VERSION = 18; //should change whenever VERSION is updated in library
    /**
     * Message flag bits; only STD, EXT and RTR are used, to tag written frames and to detect
     * extended received frames.
     */
    private static final int canMSG_MASK         = 0x00ff;
    private static final int canMSG_RTR          = 0x0001;
    private static final int canMSG_STD          = 0x0002;
    private static final int canMSG_EXT          = 0x0004;
    private static final int canMSG_WAKEUP       = 0x0008;
    private static final int canMSG_NERR         = 0x0010;
    private static final int canMSG_ERROR_FRAME  = 0x0020;
    private static final int canMSG_TXACK        = 0x0040;
    private static final int canMSG_TXRQ         = 0x0080;
    private static final int canMSG_HW_OVERRUN   = 0x0200;
    private static final int canMSG_SW_OVERRUN   = 0x0400;

    /**
     * Status bits; updateStatus tests only BUS_OFF, ERROR_PASSIVE and ERROR_ACTIVE, in that order
     * of priority.
     */
    private static final int canSTAT_ERROR_PASSIVE = 0x0001;
    private static final int canSTAT_BUS_OFF = 0x0002;
    private static final int canSTAT_ERROR_WARNING = 0x0004;
    private static final int canSTAT_ERROR_ACTIVE = 0x0008;
    private static final int canSTAT_TX_PENDING = 0x0010;
    private static final int canSTAT_RX_PENDING = 0x0020;
    private static final int canSTAT_RESERVED_1 = 0x0040;
    private static final int canSTAT_TXERR = 0x0080;
    private static final int canSTAT_RXERR = 0x0100;
    private static final int canSTAT_HW_OVERRUN = 0x0200;
    private static final int canSTAT_SW_OVERRUN = 0x0400;

    /**
     * Bitrate constants are all negative, so getBitRateConstant can use 0 to mark an unsupported
     * rate.
     */
    private static final int canBITRATE_1M    = -1;
    private static final int canBITRATE_500K  = -2;
    private static final int canBITRATE_250K  = -3;
    private static final int canBITRATE_125K  = -4;
    private static final int canBITRATE_100K  = -5;
    private static final int canBITRATE_62K   = -6;
    private static final int canBITRATE_50K   = -7;
    private static final int canBITRATE_83K   = -8;
    private static final int canBITRATE_10K   = -9;

    private static final int canNOTIFY_RX     =        0x0001;
    private static final int canNOTIFY_TX     =        0x0002;
    private static final int canNOTIFY_ERROR  =        0x0004;
    private static final int canNOTIFY_STATUS =        0x0008;
    /**
     * Native return codes: negative means failure, and only canERR_TIMEOUT is told apart, in the
     * service thread's send loop.
     */
    private static final int canOK                =     0;
    private static final int canERR_PARAM         =    -1;
    private static final int canERR_NOMSG         =    -2;
    private static final int canERR_NOTFOUND      =    -3;
    private static final int canERR_NOMEM         =    -4;
    private static final int canERR_NOCHANNELS    =    -5;
    private static final int canERR_RESERVED_3    =    -6;
    private static final int canERR_TIMEOUT       =    -7;
    private static final int canERR_NOTINITIALIZED =   -8;
    private static final int canERR_NOHANDLES     =    -9;
    private static final int canERR_INVHANDLE     =   -10;
    private static final int canERR_INIFILE       =   -11;
    private static final int canERR_DRIVER        =   -12;
    private static final int canERR_TXBUFOFL      =   -13;
    private static final int canERR_HARDWARE      =   -15;
    private static final int canERR_DYNALOAD      =   -16;
    private static final int canERR_DYNALIB       =   -17;
    private static final int canERR_DYNAINIT      =   -18;
    private static final int canERR_NOT_SUPPORTED =   -19;
    private static final int canERR_RESERVED_5    =   -20;
    private static final int canERR_RESERVED_6    =   -21;
    private static final int canERR_RESERVED_2    =   -22;
    private static final int canERR_DRIVERLOAD    =   -23;
    private static final int canERR_DRIVERFAILED  =   -24;
    private static final int canERR_NOCONFIGMGR   =   -25;
    private static final int canERR_NOCARD        =   -26;
    private static final int canERR_RESERVED_7    =   -27;
    private static final int canERR_REGISTRY      =   -28;
    private static final int canERR_LICENSE       =   -29;
    private static final int canERR_INTERNAL      =   -30;
    private static final int canERR_NO_ACCESS     =   -31;
    private static final int canERR_NOT_IMPLEMENTED = -32;

    /**
     * Passed to both the native write and write-sync calls.
     */
    private final int TX_TIMEOUT=50; //ms
    /**
     * Bounds every wait on signal, so the service thread polls at least this often even when
     * nobody notifies it.
     */
    private final int SERVICE_TIMEOUT=20; //ms

    /**
     * portMap is only touched inside the synchronized getPort; handleMap is read from native
     * callbacks while open and close change it, hence the concurrent map.
     */
    private static Map<String,JKvaser> portMap =new HashMap<>();
    private static Map<Integer,JKvaser> handleMap =new ConcurrentHashMap<>();

    /**
     * Set only when the library loads and its version matches; getPort refuses every port
     * otherwise.
     */
    private static boolean libLoaded=false;

    static{
        try {
            System.loadLibrary("JKvaser");
            // The returned version uses the same encoding that versionString decodes.
            int nativeVersion = nativeInit();
            System.out.println("JKVaser native lib version " + versionString(nativeVersion) + " loaded.");

            // On a mismatch the library stays loaded but libLoaded remains false, so no port can
            // be obtained.
            if (nativeVersion != LIBRARY_VERSION) {
                System.out.println("JKVaser library missmatch! Java lib version is: " + versionString(LIBRARY_VERSION));
            } else {
                libLoaded=true;
            }
        }catch(UnsatisfiedLinkError e){
            // A missing library is only reported; class initialization still succeeds.
            System.out.println("Caught java.lang.UnsatisfiedLinkError");
        }
    }

    private String portName;
    /**
     * Stays -1 until open, and stays negative if nativeOpen fails, in which case close skips
     * nativeClose.
     */
    private int portHandle=-1;
    private boolean isBusOn=false;
    private CANMessageBuffer CANin = new CANMessageBuffer();
    private CANMessageBuffer CANout = new CANMessageBuffer();
    private ServiceThread serviceThread;
    /**
     * Defaults to this object, whose callBack fills CANin; after registerCallBack, CANin only
     * receives frames if the new callback puts them there.
     */
    private CANCallBack regCANCallBack=this;
    /**
     * Holds frames whose write succeeded, each stamped with the time the send completed.
     */
    private CANMessageBuffer CANTxAck = new CANMessageBuffer();
    private CANStatusRecord canStatusRecord = new CANStatusRecord();
    private boolean DEBUGGING=false;
    /**
     * Monitor shared by the service thread, sendMessage, close and the native event callback for
     * waits and wake-ups.
     */
    private Object signal = new Object();

    //*********** native ***********
    private static native int nativeInit();
    private native void nativeTest();
    private native int nativeWrite(int handle, int id, int[] data,int dlc, int flag, int timeout);
    private native int nativeWriteSync(int handle, int timeout);
    private native int nativeOpen(int channel);
    private native int nativeConfigure(int handle, int bitRate, int bitr_tseg1, int bitr_tseg2, int bitr_tseg3, int bitr_sjw);
    private native int nativeSetMasks(int handle,int code,int mask, int ext);
    private native void nativeClose(int handle);
    private native int nativeBusOn(int handle);
    private native int nativeBusOff(int handle);
    private native int[] nativeReadErrorCounters(int handle);
    private native int nativeReadStatus(int handle);
    private native int nativeReadSync(int handle,int timeout);
    private native int[] nativeRead(int handle);

    /**
     * The high bits give the major number and the low nibble the minor; 18 is 0x12, which gives
     * "1.2".
     */
    private static String versionString(int v){
        return (v>>4)+"."+(v&0x0F);
    }

    //*********** on VM callbacks from Native ***********
    // these have to be declared static if native callback methods
    public static String libraryVersion(){
        return versionString(LIBRARY_VERSION);
    }
    @SuppressWarnings("unused")
    public static void printFromNative(String s){
        System.out.print("Message from native: "+s);
    }
    @SuppressWarnings("unused")
    public static void eventCallbackFromNative(int portHandle, int event){
        // Wakes this port's service thread; the event code is ignored, and handles not in the map
        // are ignored too.
        JKvaser canPort = handleMap.get(portHandle);
        if(canPort != null) { //should be
            synchronized (canPort.signal) {
                canPort.signal.notifyAll();
            }
        }
    }

    /**
     * Bus-off wins over error-passive, which wins over error-active; if none of these bits is set,
     * the previous status is kept.
     */
    private void updateStatus(){
        int status=nativeReadStatus(portHandle);
        if((status & canSTAT_BUS_OFF)!=0){
            canStatusRecord.setStatus(CANStatusRecord.Status.BUS_OFF);
        }else if((status & canSTAT_ERROR_PASSIVE)!=0){
            canStatusRecord.setStatus(CANStatusRecord.Status.ERROR_PASSIVE);
        }else if((status & canSTAT_ERROR_ACTIVE)!=0){
            canStatusRecord.setStatus(CANStatusRecord.Status.ERROR_ACTIVE);
        }

        int[] errCtrs=nativeReadErrorCounters(portHandle);
        // Index 0 of the counter array is the transmit counter and index 1 the receive counter.
        canStatusRecord.setTxErrorCtr(errCtrs[0]);
        canStatusRecord.setRxErrorCtr(errCtrs[1]);
    }

    //*********** CANDriver ***********
    private int getBitRateConstant(int baudRate){
        // Zero matches none of the negative bitrate constants, so open treats it as an unsupported
        // rate.
        int brConst=0; //if doesn't match set to value that will invoke error
        // Only exact rates match: 500000 gives -2, while 115200 falls through and returns 0.
        switch(baudRate){
            case 10000:
                brConst=canBITRATE_10K;
                break;
            case 50000:
                brConst=canBITRATE_50K;
                break;
            case 62000:
                brConst=canBITRATE_62K;
                break;
            case 83000:
                brConst=canBITRATE_83K;
                break;
            case 100000:
                brConst=canBITRATE_100K;
                break;
            case 125000:
                brConst=canBITRATE_125K;
                break;
            case 250000:
                brConst=canBITRATE_250K;
                break;
            case 500000:
                brConst=canBITRATE_500K;
                break;
            case 1000000:
                brConst=canBITRATE_1M;
                break;
        }
        return brConst;
    }

    public boolean open(int baudRate, int code, int mask, boolean extended) {
        // Runs before the bitrate is checked, so it is called even when open then fails.
        nativeTest();
        int brConst=getBitRateConstant(baudRate);
        if(brConst==0){
            return false;
        }
        try {
            // The port name must be a decimal channel number; any other name ends in the
            // NumberFormatException branch.
            portHandle = nativeOpen(Integer.parseInt(portName));
            if (portHandle < 0) {
                return false;
            }

            // The predefined rate constant is passed with every segment and SJW argument set to
            // zero.
            int err = nativeConfigure(portHandle, brConst, 0, 0, 0, 0);
            if (err < 0) {
                System.out.println("native Config failed");
                return false;
            }
            int ext=0;
            if(extended) ext=1;
            err = nativeSetMasks(portHandle, code, mask,ext);
            if (err < 0) {
                System.out.println("native Masks failed");
                return false;
            }

            // Registered before the service thread starts, so native events for this handle can
            // already wake it.
            handleMap.put(portHandle, this);

            // Each successful open starts a new service thread, which runs until close sets
            // stopRequest.
            serviceThread = new ServiceThread();
            serviceThread.start();

            return true;
        }catch(NumberFormatException e){
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean goBusOn() {
        // Any non-negative result counts as success, and the status record is refreshed right
        // away.
        isBusOn= nativeBusOn(portHandle)>=0;
        if(isBusOn){
            updateStatus();
        }

        return isBusOn;
    }

    @Override
    public boolean goBusOff() {
        if(isBusOn) {
            // isBusOn stays true only if bus-off fails; when the port is already off, this returns
            // true without any native call.
            isBusOn = nativeBusOff(portHandle) < 0;
        }
        return ! isBusOn;
    }

    public boolean isBusOn() {
        return isBusOn;
    }

    @Override
    public boolean setBaudRate(int baudRate) {
        // The rate can only be chosen in open, so this always reports failure.
        return false;
    }

    @Override
    public int getNumberOfFilters() {
        return 1;
    }

    @Override
    public boolean setAcceptanceFilter(int filterNo, int code, int mask, boolean extended) {
        // Only filter 0 exists, matching getNumberOfFilters.
        if(filterNo!=0){
            return false;
        }
        int ext=0;
        if(extended) ext=1;
        return nativeSetMasks(portHandle, code, mask,ext)>=0;
    }

    @Override
    public void close() {
        // The stop flag is set first and signal notified so the thread leaves any wait at once;
        // join follows, so that no native call uses the handle after nativeClose.
        isBusOn=false;
        if(serviceThread!=null) {
            serviceThread.stopRequest = true;
            try {
                synchronized (signal) {
                    signal.notifyAll();
                }
                serviceThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(portHandle>=0) {
            nativeClose(portHandle);
        }
        // When the port was never opened, this removes key -1, which matches no entry because open
        // only registers non-negative handles.
        handleMap.remove(portHandle);
    }

    @Override
    public boolean sendMessage(CANMessage msg) {
        // The notify wakes the service thread so the frame is sent without waiting out
        // SERVICE_TIMEOUT.
        boolean added=CANout.push(msg);
        synchronized (signal) {
            signal.notifyAll();
        }
        return added;
    }

    @Override
    public void callBack(CANMessage msg) {
        if(DEBUGGING) {
            System.out.print("Received id=0x" + Integer.toHexString(msg.getId()) + " len=" + msg.getData().length + " data=");
            for (int i = 0; i < msg.getData().length; i++) {
                System.out.print(msg.getData()[i] + " ");
            }
            System.out.println();
        }
        // Runs on the service thread as the default receive callback.
        CANin.push(msg);
    }

    @Override
    public void registerCallBack(CANCallBack callBack) {
        regCANCallBack=callBack;
    }

    @Override
    public CANMessageBuffer getMessageBuffer() {
        return CANin;
    }

    @Override
    public CANMessageBuffer getTxAcknowledgeBuffer() {
        return CANTxAck;
    }

    @Override
    public CANStatusRecord getCANStatusRecord() {
        return canStatusRecord;
    }

    @Override
    public boolean updateStatusRecord() {
        // Always reports success; the native status and counter reads return no error here.
        updateStatus();
        return true;
    }

    //**************************** singleton for port *****************************
    private JKvaser(String portName){
        this.portName=portName;
    }

    /**
     * Synchronization guards portMap, so each name maps to exactly one instance across threads.
     */
    public static synchronized JKvaser getPort(String portName){
        if(!libLoaded){
            return null;
        }
        JKvaser vcan = portMap.get(portName);
        if(vcan == null){
            vcan = new JKvaser(portName);
            portMap.put(portName, vcan);
        }
        return vcan;
    }

    //*********************** class ServiceThread *******************************
    private class ServiceThread extends Thread {
        /**
         * Set by close; checked by every loop and again after each wait.
         */
        boolean stopRequest=false;
        /**
         * The frame currently being sent, held across iterations until a write or write-sync
         * succeeds.
         */
        CANMessage queuedMsg=null;
        /** The held frame is in the driver's queue (a write timed out), so only its send is awaited. */
        boolean queuedWritten=false;
        /**
         * Frame layout: index 0 is the id, indices 1 to 8 the data, 9 the length and 10 the flags;
         * an empty array means no frame is pending.
         */
        int[] cmi;
        public void run(){
            try {
                // Read once before the loop so the first drain pass sees frames that are already
                // pending.
                cmi=nativeRead(portHandle);
                while (!stopRequest) {
                    while (cmi.length != 0 && !stopRequest) { //drain input queue
                        int id = cmi[0];
                        int len=cmi[9];
                        int flags=cmi[10];
                        // For example, a length of 3 copies cmi[1] through cmi[3].
                        int[] data = new int[len]; //max is 8 bytes
                        System.arraycopy(cmi, 1, data, 0, len);
                        CANMessage msg = new CANMessage(id, data);

                        // The receive time is taken in Java when the frame is decoded.
                        msg.setRxTimeStampToCurrent();
                        if((flags& canMSG_EXT)!=0) {
                            msg.setExtended(true);
                        }

                        // The callback runs synchronously, so a slow callback delays both
                        // reception and transmission.
                        regCANCallBack.callBack(msg);

                        Thread.yield();
                        cmi=nativeRead(portHandle);
                    }

                    // Keeps going until nothing is held and the output buffer is empty, or a stop
                    // is requested.
                    while ((queuedMsg != null || CANout.available() > 0) && !stopRequest) { //service Kvaser output queue
                        int dlc;
                        // After a timed-out write the frame is already in the driver's queue, so
                        // writing it again would send it twice; only completion is awaited.
                        if (queuedMsg != null && queuedWritten) { //wait for the prior message to go out
                            dlc = nativeWriteSync(portHandle, TX_TIMEOUT);
                        } else {
                            // After a failure other than a timeout, queuedMsg is still set, so the
                            // same frame is written again instead of a new one being popped.
                            if (queuedMsg == null) queuedMsg=CANout.pop(); // else write the failed frame again
                            // Extended replaces STD and RTR is ORed in; an extended remote frame
                            // gets 0x0004 | 0x0001 = 0x0005.
                            int flags=canMSG_STD;
                            if(queuedMsg.isExtended()){
                                flags=canMSG_EXT;
                            }
                            if(queuedMsg.isRemoteFrame()){
                                flags=flags | canMSG_RTR;
                            }
                            dlc = nativeWrite(portHandle, queuedMsg.getId(), queuedMsg.getData(), queuedMsg.getData().length, flags, TX_TIMEOUT);
                        }

                        if (dlc < 0) { //send failed
                            // A timeout, from either a write or a write-sync, keeps the frame
                            // marked as queued; any other error clears the mark so the frame is
                            // rewritten.
                            queuedWritten = (dlc == canERR_TIMEOUT);
                            if(dlc!=canERR_TIMEOUT){
                                System.out.println("Kvaser send failed: " + dlc);
                            }

                            // Backs off before retrying, for at most SERVICE_TIMEOUT or until
                            // notified.
                            synchronized (signal) {
                                signal.wait(SERVICE_TIMEOUT);
                            }
                        } else { //send successful
                            // The receive timestamp field records when the send completed.
                            queuedMsg.setRxTimeStampToCurrent();
                            CANTxAck.push(queuedMsg);
                            queuedMsg=null;
                        }
                        Thread.yield();
                    }

                    //no more input to service check status
                    updateStatus();

                    //wait for next message to send
                    synchronized (signal) {
                        // Reading and checking under the lock means a notify from sendMessage or a
                        // native event cannot slip in between the check and the wait.
                        cmi=nativeRead(portHandle);
                        if(CANout.available()==0 && cmi.length==0) {
                            signal.wait(SERVICE_TIMEOUT);
                            // Read again after waking so the drain loop sees any frame that
                            // arrived during the wait.
                            cmi=nativeRead(portHandle);
                        }
                    }
                }
            }catch(InterruptedException e){}
        }
    }
}
