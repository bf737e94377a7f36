package meldatro.c2oooprog.sim;

import meldatro.codelink.CLExceptions;
import meldatro.codelink.CLMessage;
import meldatro.codelink.CLMessageCodec;
import meldatro.serial.ManagedSerialPort;
import meldatro.serial.SerialPortClient;
import meldatro.simlink.SimSerialPort;
import meldatro.tools.ApplicationOutput;

import java.io.IOException;

/**
 * Simulation of target loader device on a simulated serial port ("SimPortTarget").
 *
 * The target device is opened with the open() method.
 * It connects the SimPortTarget with the serial port parser of the target and sets up
 * a data receiving thread (message queue maintained by the code link receiver).
 */
public class SimNewaveTarget implements SerialPortClient {

    private ManagedSerialPort serialPort;           // Code link virtual serial port
    private CLMessageCodec rlInCodec = new CLMessageCodec();    // Message parser of received target message stream

    private ReceiveThread rxThread;                  // Data receive thread
/*
 * Thread methods
 */

    private class ReceiveThread extends Thread {

        boolean stopRequest = false;

        /**
         * Drains every complete message, then waits up to 10 ms. The timeout rechecks stopRequest
         * and covers a notifyAll that lands between available() and wait(). So close() waits at
         * most about one timeout plus the message being handled.
         */
        public void run() {
            try {
                while (!stopRequest) {
                    while (rlInCodec.available() > 0) {
                        handleMessage(rlInCodec.getMessage());
                        Thread.yield();
                    }
                    synchronized (rlInCodec) {
                        rlInCodec.wait(10);
                    }
                }
            } catch (InterruptedException e) { 
            }
        }
    }

/*
 * Serial port handling methods
 */
    public SimNewaveTarget() {
        System.out.println("Simulated bootloader selected!");
        serialPort = SimSerialPort.getPort("SimPortTarget");
    }

    public void open() {
        try {
            serialPort.open(0, 0, 0, 0, this);
            // The thread starts only after a successful open. On IOException rxThread stays null
            // and close() skips the join.
            rxThread = new ReceiveThread();
            rxThread.start();
        } catch (IOException ioe) {
        }
    }

    public void close() {
        //Close receive thread
        if (rxThread != null) {
            // Stop and join the receive thread before closing the port, so no reply is written to
            // a closed port.
            rxThread.stopRequest = true;
            try {
                rxThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        //Close port
        try {
            serialPort.close();
        } catch (IOException ioe) {
        }
    }

    //Receive parser
    public boolean serialPortInputParser(int rxData) {
        boolean eom = false;
        try {
            // Keeps only the low 8 bits, so 0x1C3 becomes 0xC3 and -1 becomes 0xFF.
            eom = rlInCodec.dataIn(((byte) rxData) & 0xFF);
            if (eom) {
                // notifyAll must hold the monitor. It wakes the receive thread at once instead of
                // after its 10 ms wait.
                synchronized (rlInCodec) {
                    rlInCodec.notifyAll();
                }
            }
        } catch (CLExceptions.ValueOutOfRangeException e) {
            e.printStackTrace();
        }
        return eom;
    }

/*
 * Simulated target device methods
 * CLMessageCodec.getMessage() is used, because the CLMessageReceiver
 * would need an open serial port to execute the message handler methods
 */

    public void handleMessage(CLMessage msg) {
        // Each reply carries the request's command code. Unknown commands get no reply.
        switch (msg.getCmd()) {
            case 0xD0:// echo request
                // The echo returns the received message object itself.
                sendMessage(msg);
                break;
            case 0xD1:
                { // get fw version
                    CLMessage autoVersionMsg = new CLMessage(1, 0xD1);
                    autoVersionMsg.setArg(0, 0);
                    sendMessage(autoVersionMsg);
                }
                break;
            case 0xD2:
                { // set RAM address
                    CLMessage loadAddrMsg = new CLMessage(2, 0xD2);
                    try {
                        // A missing request arg is only logged. The reply is still sent, with arg
                        // 1 set to 0.
                        loadAddrMsg.setArg(0, msg.getArg(0));
                    } catch (CLExceptions.ArgIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    loadAddrMsg.setArg(1, 0);
                    sendMessage(loadAddrMsg);
                }
                break;
            case 0xD4:
                {// get load address
                    CLMessage GetLoadAddrMsg = new CLMessage(1, 0xD4);
                    GetLoadAddrMsg.setArg(0, 0);
                    sendMessage(GetLoadAddrMsg);
                }
                break;
            case 0xD5:
                {// write ram data to a location
                    CLMessage writeRamMsg = new CLMessage(3, 0xD5);
                    try {
                        writeRamMsg.setArg(0, msg.getArg(0));
                        writeRamMsg.setArg(1, msg.getArg(1));
                    } catch (CLExceptions.ArgIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    writeRamMsg.setArg(2, 0);
                    sendMessage(writeRamMsg);
                }
                break;
            case 0xD6:
                {//start download procedure
                    CLMessage startdownloadMsg = new CLMessage(2, 0xD6);
                    startdownloadMsg.setArg(0, 0);
                    startdownloadMsg.setArg(1, 1);
                    sendMessage(startdownloadMsg);
                }
                break;
            case 0xD7:
                {//request block length
                    CLMessage reqblklenMsg = new CLMessage(1, 0xD7);
                    reqblklenMsg.setArg(0, 0xBEA1); // arbitrary value
                    sendMessage(reqblklenMsg);
                }
                break;


            default:
                System.out.println("Unknown command:" + Integer.toHexString(msg.getCmd()));
                break;
        }
    }

    public void sendMessage(CLMessage msg) {
        try {
            // The whole message is encoded first, so an encoding error sends nothing. An
            // IOException inside the loop can leave a partial frame on the port.
            int txBuffer[] = CLMessageCodec.encodeMessage(msg);
            for (int i = 0; i < txBuffer.length; i++) {
                serialPort.write(txBuffer[i]);
            }
        } catch (IOException ioe) {
            ApplicationOutput.println("OutputStream write error: " + ioe);
        } catch (CLExceptions.ValueOutOfRangeException e) {
            e.printStackTrace();
        } catch (CLExceptions.BufferOverflowException e) {
            e.printStackTrace();
        }
    }


}
