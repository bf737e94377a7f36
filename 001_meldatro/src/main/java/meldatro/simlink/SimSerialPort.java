package meldatro.simlink;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import meldatro.serial.ManagedSerialPort;
import meldatro.serial.SerialPortClient;

/**
 * An in-memory null-modem cable: "SimPortClient" and "SimPortTarget" are its two ends. Bytes
 * written on one end reach the other end's client in order, on a thread of that end, as RXTX
 * calls back. Line settings, DTR, RTS and break are accepted and have no effect.
 */
public class SimSerialPort implements ManagedSerialPort {
    private static Map<String, SimSerialPort> portMap = new HashMap<String, SimSerialPort>();

    private final String name;
    private volatile SerialPortClient client;
    private final LinkedBlockingQueue<Integer> rxQueue = new LinkedBlockingQueue<Integer>();
    private Thread rxThread;

    private SimSerialPort(String name) {
        this.name = name;
    }

    /**
     * One instance per name.
     */
    public static synchronized SimSerialPort getPort(String name) {
        SimSerialPort port = portMap.get(name);
        if (port == null) {
            port = new SimSerialPort(name);
            portMap.put(name, port);
        }
        return port;
    }

    private SimSerialPort peer() {
        return getPort("SimPortClient".equals(name) ? "SimPortTarget" : "SimPortClient");
    }

    public synchronized void open(int baudRate, int dataBits, int stopBits, int parity, SerialPortClient client) {
        rxQueue.clear();
        this.client = client;
        if (rxThread == null) {
            rxThread = new Thread("SimSerialPort " + name) {
                public void run() {
                    try {
                        while (true) {
                            int value = rxQueue.take();
                            SerialPortClient c = SimSerialPort.this.client;
                            if (c != null)
                                c.serialPortInputParser(value);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            };
            rxThread.setDaemon(true);
            rxThread.start();
        }
    }

    public boolean isOpen() {
        return client != null;
    }

    public void close() {
        client = null;
    }

    /**
     * Bytes for a peer that is not open are dropped.
     */
    public void write(int val) throws IOException {
        if (client == null)
            throw new IOException("Port " + name + " is not open");
        SimSerialPort peer = peer();
        if (peer.client != null)
            peer.rxQueue.add(val & 0xFF);
    }

    public void write(byte[] data) throws IOException {
        for (byte b : data)
            write(b);
    }

    public boolean overflowOccured() {
        return false;
    }

    public void setDTR(boolean val) {
    }

    public void setRTS(boolean val) {
    }

    public void sendBreak(int duration) {
    }
}
