/*
 * Simulates a shared CAN bus inside one JVM: getPort returns one driver per port name from a
 * static map, and sendMessage pushes each message into every other driver's receive buffer plus
 * its own transmit-acknowledge buffer. After open starts a receive thread, that thread drains the
 * receive buffer into the registered callback. By default that callback is the driver itself,
 * which queues messages in the buffer getMessageBuffer returns. close asks the thread to stop and
 * waits for it to end.
 */
package meldatro.can;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Local CAN bus simulator driver for testing.
 * All possible CANSimDrivers connect such that messages passed by one are accepted by all others
 */
public class CANSimDriver implements CANDriver, CANCallBack {

    private static Map<String, CANSimDriver> portMap = new ConcurrentHashMap<String, CANSimDriver>();

    private CANCallBack regCANCallBack;

    private CANMessageBuffer CANrxBuf = new CANMessageBuffer(), CANin = new CANMessageBuffer(),
            CANTxAck = new CANMessageBuffer();
    private CANStatusRecord canStatusRecord = new CANStatusRecord();
    private String portName;

    private ReceiveThread rxThread;


    public CANMessageBuffer getTxAcknowledgeBuffer() {
        return this.CANTxAck;
    }


    public CANMessageBuffer getMessageBuffer() {
        return this.CANin;
    }

    public boolean sendMessage(CANMessage canMessage) {
        for (String port : portMap.keySet()) {
            if (port != portName) {
                // A receiver whose buffer is full drops the message; push's false result is
                // ignored and sendMessage still returns true.
                portMap.get(port).CANrxBuf.push(canMessage);
            }
        }
        this.CANTxAck.push(canMessage);
        return true;
    }

    public void callBack(CANMessage canMessage) {
        this.CANin.push(canMessage);
    }

    public void registerCallBack(CANCallBack cancallback) {
        this.regCANCallBack = cancallback;
    }

    public int getNumberOfFilters() {
        return 0;
    }

    public boolean setAcceptanceFilter(int filter, int code, int code_mask, boolean extended) {
        return false;
    }

    public boolean goBusOn() {
        return true;
    }

    public boolean goBusOff() {
        return true;
    }

    public boolean setBaudRate(int baudRate) {
        return false;
    }

    private CANSimDriver(String portName) {
        // Defaulting the callback to itself makes received messages land in CANin until an app
        // registers its own handler.
        regCANCallBack = this;
        this.portName = portName;
    }

    public void open() {
        rxThread = new ReceiveThread();
        rxThread.start();
    }

    public CANStatusRecord getCANStatusRecord() {
        return canStatusRecord;
    }

    public boolean updateStatusRecord() {
        return true;
    }

    public void close() {
        if (rxThread != null) {
            rxThread.stopRequest = true;
            try {
                rxThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized so two callers asking for a new name at once share one driver instead of each
     * creating one.
     */
    public static synchronized CANSimDriver getPort(String portName) {
        CANSimDriver sdDriver = portMap.get(portName);
        if (sdDriver == null) {
            sdDriver = new CANSimDriver(portName);
            portMap.put(portName, sdDriver);
        }
        return sdDriver;
    }

    private class ReceiveThread extends Thread {
        boolean stopRequest = false;

        public void run() {
            try {
                synchronized (CANrxBuf) {
                    while (!stopRequest) {
                        while (CANrxBuf.available() > 0) {
                            regCANCallBack.callBack(CANrxBuf.pop());
                        }
                        // Waiting releases the CANrxBuf lock so senders can push; a push's
                        // notifyAll or the 500 ms timeout wakes the loop to recheck the buffer and
                        // stopRequest.
                        CANrxBuf.wait(500);
                    }
                }
            } catch (InterruptedException ignored) {
            }
        }
    }


}
