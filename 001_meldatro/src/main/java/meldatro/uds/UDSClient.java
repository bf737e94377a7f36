package meldatro.uds;

import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;

import meldatro.can.CANDriver;
import meldatro.tools.RingBuffer;

/**
 * A UDS tester on ISO-TP: sends the queued requests one at a time and hands each request with
 * its response (null after the P2 timeout) to the in-buffer. A request stays in the out-buffer
 * until its pair has been taken from the in-buffer. "Response pending" replies extend the wait
 * to P2*.
 */
public class UDSClient {
    private static final int P2_STAR_MS = 5000;

    private RingBuffer inBuffer = new RingBuffer(), outBuffer = new RingBuffer();
    private final LinkedList<SDU> requests = new LinkedList<SDU>();
    private int p2can = 50;
    private IsoTp isoTp;
    private FileWriter log;
    private Thread worker;
    private volatile boolean stopRequest = false;

    public RingBuffer getInBuffer() {
        return inBuffer;
    }

    public RingBuffer getOutBuffer() {
        return outBuffer;
    }

    public void setP2CAN(int ms) {
        p2can = ms;
    }

    public void queue(SDU request) {
        synchronized (requests) {
            requests.add(request);
            outBuffer.push(request);
            requests.notifyAll();
        }
    }

    /**
     * option is the separation time (ms) asked of the ECU between consecutive frames.
     */
    public void open(CANDriver driver, int rxId, int txId, final int tickMs, int option, FileWriter log) {
        this.log = log;
        isoTp = new IsoTp(driver, txId, rxId, 0, option);
        stopRequest = false;
        worker = new Thread("UDSClient") {
            public void run() {
                try {
                    while (!stopRequest) {
                        SDU req;
                        synchronized (requests) {
                            if (requests.isEmpty()) {
                                requests.wait(tickMs);
                                continue;
                            }
                            req = requests.getFirst();
                        }
                        exchange(req);
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        worker.start();
    }

    private void exchange(SDU req) throws InterruptedException {
        trace("TX", req.getData());
        int[] resp = null;
        if (isoTp.send(req.getData())) {
            resp = isoTp.receive(p2can);
            while (resp != null && resp.length == 3 && resp[0] == 0x7F && resp[2] == 0x78) {
                trace("RX", resp);
                resp = isoTp.receive(Math.max(p2can, P2_STAR_MS));
            }
        }
        trace("RX", resp);
        inBuffer.push(new SDUPair(req, resp == null ? null : new SDU(resp)));
        // the request leaves the out-buffer once its pair has been taken (or after a while)
        long end = System.currentTimeMillis() + 2000;
        synchronized (inBuffer) {
            while (inBuffer.available() > 0 && System.currentTimeMillis() < end && !stopRequest)
                inBuffer.wait(10);
        }
        synchronized (requests) {
            requests.removeFirst();
            outBuffer.pop();
        }
    }

    private void trace(String dir, int[] data) {
        if (log == null)
            return;
        StringBuilder sb = new StringBuilder(dir).append(':');
        if (data == null)
            sb.append(" timeout");
        else
            for (int b : data)
                sb.append(String.format(" %02X", b));
        try {
            log.write(sb.append('\n').toString());
            log.flush();
        } catch (IOException e) {
        }
    }

    public void close() {
        stopRequest = true;
        if (worker != null) {
            worker.interrupt();
            try {
                worker.join();
            } catch (InterruptedException e) {
            }
        }
        if (log != null) {
            try {
                log.close();
            } catch (IOException e) {
            }
        }
    }
}
