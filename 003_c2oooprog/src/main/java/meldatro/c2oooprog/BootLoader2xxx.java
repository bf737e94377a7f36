package meldatro.c2oooprog;

import meldatro.serial.ManagedSerialPort;
import meldatro.serial.SerialPortClient;
import meldatro.serial.SerialPortManager;
import meldatro.tools.AppIO;
import meldatro.tools.ApplicationOutput;

import java.io.IOException;
import java.util.Map;

/**
 * Base class for the serial (SCI) bootloader of 2xxx targets.
 * Pings the target until it answers, then downloads the boot data and
 * checks every byte echoed back by the target.
 *
 */
abstract class BootLoader2xxx implements Bootloader, SerialPortClient {
    // The time period for pinging
    int PING_DELAY_MS = 1000;

    // The time period for pausing between txByte burst if bootloading
    int DOWNLOAD_PAUSE_MS = 100;

    // The number of bytes sent in each burst if bootloading
    int DOWNLOAD_BURST = 10;

    // part of the data needed to perform the operations (eg the loaded data) are
    // contained in this class (this is a container class with no methods)
    private LoaderData loaderData = new LoaderData();
    /**
     * Set by open() and cleared by close(). It stays null when the port name is unknown.
     */
    ManagedSerialPort serialPort;
    AppIO app; // used for output

    byte pingTxByte; // specified by derived classes
    byte pingRxByte; // specified by derived classes
    ProgramThread pt;
    PingTask pingTask;
    TransmitTask txTask;

    /**
     * These are counts of wait periods, not milliseconds.
     */
    int pingTimeout; // used for pinging (dependent on the ping-rate)
    int txTimeout; // used for bootloading (dependent on the download pause)

    /**
     * pdm is the ping period in ms. It must be positive, because open() divides by it.
     */
    public BootLoader2xxx(byte ptxb, byte prxb, int pdm) {
        pingTxByte = ptxb;
        pingRxByte = prxb;
        PING_DELAY_MS = pdm;
    }

    /**
     * Configures the timing parameters of the download.
     *
     * @param pause Time delay when bootloading between each byte burst in ms
     * @param burst Number of bytes in each transmitted byte burst.
     */
    public void configureTiming(int pause, int burst) {
        // Must be called before open(), because open() derives txTimeout from the pause. The pause
        // must be positive.
        DOWNLOAD_PAUSE_MS = pause;
        DOWNLOAD_BURST = burst;
    }

    public boolean open(String portName, int baudrate, int timeout) {
        // Example: timeout 10000 with a 1000 ms ping delay gives 10 ping attempts. With a 100 ms
        // pause it gives 100 echo wait periods. A timeout shorter than the delay gives 0, which
        // fails on the first ping wake-up.
        pingTimeout = timeout / PING_DELAY_MS;
        txTimeout = timeout / DOWNLOAD_PAUSE_MS;

        serialPort = SerialPortManager.getPort(portName);
        if (serialPort == null) return false;
        try {
            // Registers this object as the client, so received bytes arrive in
            // serialPortInputParser.
            serialPort.open(baudrate, 8, 1, 0, this);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            ApplicationOutput.println("Could not open port because " + ioex.getMessage());
            return false;
        }
        return true;
    }

    public void close() {
        // The tasks are stopped before the port closes, so neither writes to a closed port.
        closeButNotPort();

        if (serialPort != null) {
            try {
                serialPort.close();
                serialPort = null;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Resets the loader state and stops the ping and transmit tasks.
     * The serial port is left open.
     */
    public void closeButNotPort() {
        ApplicationOutput.println("Closing 28xx Bootloader");

        // Switching to RESET wakes every waiter. PingTask then leaves its loop, and ProgramThread
        // leaves its wait without reaching either the ping-done or ping-error branch.
        synchronized (loaderData) {
            loaderData.loaderState = LoaderData.RESET;
            loaderData.notifyAll();
        }
        try {
            if (pingTask != null) {
                pingTask.stopRequest = true;
                // join may block for up to one ping delay or one download pause while the task
                // finishes its current wait.
                pingTask.join();
            }
            if (txTask != null) {
                txTask.stopRequest = true;
                txTask.join();
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Returns the number of boot values, or 0 when getBootArray returns null.
     */
    public int loadData(byte[] strm) throws IOException {
        int[] data = getBootArray(strm);
        if (data == null) {
            ApplicationOutput.println("Could not read loader data!");
            return 0;
        }
        loaderData.dataArray = data;
        return data.length;
    }

    /**
     * DTR high, RTS high, then DTR low, each followed by 400 ms, about 1.2 s in all. RTS is left
     * high. wait() serves as a sleep and needs the monitor of this.
     */
    public void resetInBootMode(ManagedSerialPort port) {

        try {
            synchronized (this) {
                port.setDTR(true);
                this.wait(400);
                port.setRTS(true);
                this.wait(400);
                port.setDTR(false);
                this.wait(400);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Returns at once. The outcome is reported later through app.signal, as DOWNLD_OK or one of
     * the DOWNLD_*_ERROR messages. open() and loadData() must have been called first.
     */
    public boolean program(Map<String, Object> config, AppIO app) {
        this.app = app;

        // reset values from last load

        loaderData.txIndex = 0;
        loaderData.rxIndex = 0;
        loaderData.loaderState = LoaderData.RESET;

        // toggle DTR and RTS to reset the target in boot mode
        resetInBootMode(serialPort);

        pt = new ProgramThread();
        pt.start();

        return true;
    }

    /**
     * Receives data from the selected communication port (inherited from
     * {@link SerialPortClient}).
     * While pinging, waits for the ping answer; while transmitting, compares
     * each received byte with the byte that was sent.
     */
    public boolean serialPortInputParser(int input) {
        // Only the low 8 bits are compared, and dataArray values are cast the same way, so 0x1AB
        // is checked as 0xAB.
        byte inputChar = (byte) input;

        // in pinging state?
        synchronized (loaderData) {
            // Bytes received in any other state are ignored.
            if (loaderData.loaderState == LoaderData.PINGING) {
                if (inputChar == pingRxByte) {
                    // baudrate locked
                    // stop pinging task
                    loaderData.loaderState = LoaderData.PINGING_DONE;
                    loaderData.notifyAll();
                }
            }

            // target has sent character
            // is it an echo of what was sent??
            else if (loaderData.loaderState == LoaderData.TRANSMITTING) {
                // Echoes beyond the last data byte are ignored.
                if (loaderData.rxIndex < loaderData.dataArray.length) {
                    if (inputChar != (byte) loaderData.dataArray[loaderData.rxIndex]) {
                        // receive character mismatch
                        loaderData.loaderState = LoaderData.TRANSMITTING_ERROR;
                        loaderData.notifyAll();
                    } else {
                        loaderData.rxIndex++;
                        // Example: 50 of 200 bytes echoed reports 0.25.
                        app.updateProcess((double) loaderData.rxIndex / (double) loaderData.dataArray.length);
                        // was that the last character???
                        if (loaderData.dataArray.length == loaderData.rxIndex) {
                            loaderData.loaderState = LoaderData.TRANSMITTING_DONE;
                            loaderData.notifyAll();
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns the boot stream as one value per byte to send, or null if it cannot be read.
     */
    abstract int[] getBootArray(byte[] strm) throws IOException;

    //////////////////////////////////////////////////////////////////////////
    // utility tasks
    //////////////////////////////////////////////////////////////////////////
    class ProgramThread extends Thread {
        public void run() {
            loaderData.loaderState = LoaderData.PINGING;

            pingTask = new PingTask();
            pingTask.configure(pingTimeout);
            pingTask.start();

            app.statusWrite("*** PLEASE RESET TARGET IN SCI BOOT-LOADER MODE ***\n");
            app.statusWrite("Pinging target... ");

            synchronized (loaderData) {
                try {
                    // Polling every 100 ms is needed because PingTask sets PINGING_ERROR without
                    // calling notifyAll.
                    while (loaderData.loaderState == LoaderData.PINGING) {
                        loaderData.wait(100);
                    }
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }

                // tell pinging task to stop
                pingTask.stopRequest = true;

                if (loaderData.loaderState == LoaderData.PINGING_ERROR) {
                    app.statusWrite(" no response!\n");
                    String message = "DOWNLD_PING_ERROR";
                    app.signal(message);
                    return;
                } else if (loaderData.loaderState == LoaderData.PINGING_DONE) {
                    app.statusWrite("Baudrate locked.\n");
                    app.statusWrite("Bootloading... ");

                    // start downloading to target
                    loaderData.loaderState = LoaderData.TRANSMITTING;
                    txTask = new TransmitTask();
                    txTask.configure(txTimeout);
                    txTask.start();

                    try {
                        // If target does not answer with echo inside txTimeout,
                        // an ERROR is signaled - marked as TRANSMITTING_ERROR or
                        // TRANSMITTING_TIMEDOUT
                        while (loaderData.loaderState == LoaderData.TRANSMITTING) {
                            loaderData.wait(100);
                        }
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    // tell transmit task to stop
                    txTask.stopRequest = true;
                    if (loaderData.loaderState == LoaderData.TRANSMITTING_DONE) {
                        // OK, download succeeded!
                        loaderData.loaderState = LoaderData.TRANSMITTING_DONE;
                        app.statusWrite("OK. ");
                        String message = "DOWNLD_OK";
                        app.signal(message);

                    } else {
                        // not successful
                        if (loaderData.loaderState == LoaderData.TRANSMITTING_TIMEDOUT) {
                            app.statusWrite(" communication timed out!\n");
                            String message = "DOWNLD_TIMEOUT_ERROR";
                            app.signal(message);
                        } else if (loaderData.loaderState != LoaderData.RESET) { // RESET: closed, no error
                            app.statusWrite(" echo error!\n");
                            String message = "DOWNLD_ECHO_ERROR";
                            app.signal(message);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Sends pingTxByte once per PING_DELAY_MS while the state is PINGING. With attempts at -1 it
     * never gives up, because only positive values are decremented.
     */
    class PingTask extends Thread {
        boolean stopRequest = false;
        int attempts = -1;

        public void configure(int at) {
            attempts = at;
        }

        public void run() {
            try {
                while (!stopRequest) {
                    synchronized (loaderData) {
                        // The task waits before sending, so the first ping goes out one period
                        // after start and gives the target time to reset.
                        loaderData.wait(PING_DELAY_MS);
                        if (loaderData.loaderState == LoaderData.PINGING) {
                            if (attempts == 0) {
                                // there were as much oppurtunities
                                // as possible
                                // let servicing thread know that pinging could not be locked
                                loaderData.loaderState = LoaderData.PINGING_ERROR;
                                break;
                            } else {
                                // OK, try again!
                                try {
                                    serialPort.write(pingTxByte);
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                                loaderData.notifyAll();
                                if (attempts > 0) attempts--;
                                loaderData.notifyAll();
                            }
                        } else break;
                    }
                }
                stopRequest = false;
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }

    /**
     * Sends dataArray in bursts with a pause after each one. Example: 1000 bytes in bursts of 10
     * with a 100 ms pause takes at least 10 s. After the last burst it counts down attempts while
     * waiting for the echo.
     */
    class TransmitTask extends Thread {
        boolean stopRequest = false;
        boolean endOfArray = false;
        int attempts = -1;

        // set maximum number of wait periods for the echo after the last byte was sent
        public void configure(int att) {
            attempts = att;
        }

        public void run() {
            byte[] toBeSent;
            synchronized (loaderData) {
                while (!stopRequest) {
                    if (endOfArray == false) {
                        // ITERATIVE SEND ENTIRE ARRAY
                        try {
                            // An empty dataArray gives a zero-length write and goes straight to
                            // waiting for the echo.
                            int diff = loaderData.dataArray.length - loaderData.txIndex;
                            int subtotal = diff;
                            // within a single burst absolute maximum can not be exceeded
                            if (subtotal > DOWNLOAD_BURST) subtotal = DOWNLOAD_BURST;
                            toBeSent = new byte[subtotal];
                            // copy to bulk-structure stepwise
                            for (int i = 0; i < subtotal; i++) {
                                toBeSent[i] = (byte) loaderData.dataArray[loaderData.txIndex];
                                loaderData.txIndex++;
                            }
                            serialPort.write(toBeSent);
                            if (loaderData.txIndex >= loaderData.dataArray.length) {
                                endOfArray = true;
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // all data sent, wait for the echo to be received at the serial port
                        // Timeout -- counter
                        if (attempts > 0) attempts--;
                        if (attempts == 0) {
                            // there were as much oppurtunities
                            // as possible
                            // let caller thread know NO ECHO has arrived!!
                            loaderData.loaderState = LoaderData.TRANSMITTING_TIMEDOUT;
                            loaderData.notifyAll();
                            break;
                        } else {
                            app.debugWriteLn("Waiting...");
                        }
                    }
                    // pause between bursts, letting the echoed bytes come in
                    try {
                        // wait() releases loaderData, which lets serialPortInputParser advance
                        // rxIndex between bursts.
                        loaderData.wait(DOWNLOAD_PAUSE_MS);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
                stopRequest = false;
            }
        }
    }

    /** Data needed for performing the download (the data to be sent, the
     * transmit and receive positions and the loader state) */
    private class LoaderData {
        static final int RESET = 0;
        static final int PINGING = 1;
        static final int PINGING_ERROR = 2;
        static final int PINGING_DONE = 3;
        static final int TRANSMITTING = 4;
        static final int TRANSMITTING_TIMEDOUT = 5;
        static final int TRANSMITTING_ERROR = 6;
        static final int TRANSMITTING_DONE = 7;

        int[] dataArray;
        // Transmitted and received
        int txIndex;
        int rxIndex;

        int loaderState = RESET;
    }

    final boolean VERBOSE_MODE = false;
}
