/*
 * Simulates a flash bootloader that answers UDS requests over ISO-TP on the simulated CAN port
 * "Server". open starts a worker thread that repeatedly receives a request and sends back whatever
 * handle returns; close stops that thread and closes the port. handle keeps the session, unlock,
 * erase and download state in fields, so requests have to come in flashing order: session 2, seed,
 * key, erase routine, request download, numbered data blocks, transfer exit.
 */
package meldatro.test;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import meldatro.can.CANSimDriver;
import meldatro.tools.CRC16;
import meldatro.uds.IsoTp;

/**
 * A simulated UDS flash bootloader on the simulated CAN bus (port "Server"): programming session,
 * security access, erase and remote service routines, download with block sequence check,
 * transfer exit with the CRC16 of the bytes received, and ECU reset.
 */
public class UDSBootloaderSim {
    /**
     * Block length reported in the request-download answer as two bytes, high byte first.
     */
    private static final int MAX_BLOCK_LENGTH = 0x402;

    private CANSimDriver port;
    private IsoTp isoTp;
    private Thread worker;
    /**
     * Volatile because close sets it on another thread while the worker loop reads it.
     */
    private volatile boolean stopRequest;

    private int session = 1;
    private int[] seed;
    private boolean unlocked;
    private int erasedMask;
    /**
     * -1 means no download in progress; transfer data and transfer exit refuse with 0x24 while it
     * holds.
     */
    private long downloadAddress = -1;
    private int downloadLength;
    private int blockCounter;
    private List<Integer> memory = new ArrayList<Integer>();
    private boolean validApplication;

    /**
     * Listens on the request id and answers on the response id.
     */
    public void open(int listenId, int respondId) {
        port = CANSimDriver.getPort("Server");
        isoTp = new IsoTp(port, respondId, listenId, 8, 1);
        port.open();
        stopRequest = false;
        worker = new Thread("UDSBootloaderSim") {
            public void run() {
                try {
                    // The flag is checked only between receives, so close waits out at most one
                    // receive plus its handling.
                    while (!stopRequest) {
                        int[] request = isoTp.receive(100);
                        // A null or empty result gets no answer.
                        if (request != null && request.length > 0)
                            isoTp.send(handle(request));
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        worker.start();
    }

    public void close() {
        stopRequest = true;
        if (worker != null) {
            try {
                worker.join();
            } catch (InterruptedException e) {
            }
        }
        if (port != null)
            port.close();
    }

    private static int[] negative(int sid, int nrc) {
        return new int[] {0x7F, sid, nrc};
    }

    private int[] handle(int[] r) {
        int sid = r[0];
        switch (sid) {
        // Any sub-function is taken as the new session, and changing session always locks security
        // again.
        case 0x10:
            session = r[1];
            unlocked = false;
            return new int[] {0x50, session, 0x00, 0x32, 0x01, 0xF4};
        case 0x3E:
            return new int[] {0x7E, 0x00};
        case 0x27:
            // Security access works only in session 2; otherwise NRC 0x22.
            if (session != 2)
                return negative(sid, 0x22);
            if (r[1] == 0x01) {
                // Each seed request makes a fresh random 8-byte seed that replaces the previous
                // one.
                seed = new int[8];
                Random random = new Random();
                for (int i = 0; i < seed.length; i++)
                    seed[i] = random.nextInt(256);
                int[] out = new int[2 + seed.length];
                out[0] = 0x67;
                out[1] = 0x01;
                System.arraycopy(seed, 0, out, 2, seed.length);
                return out;
            }
            // A key is accepted only after a seed was requested; other sub-functions, or a key
            // before any seed, fall through to 0x24.
            if (r[1] == 0x02 && seed != null) {
                // the user's keys are not known here: a key of the seed's length is accepted
                if (r.length - 2 != seed.length)
                    return negative(sid, 0x35);
                unlocked = true;
                return new int[] {0x67, 0x02};
            }
            return negative(sid, 0x24);
        case 0x31:
            return routine(r);
        case 0x34:
            // A download needs security unlocked (else 0x33) and at least one erase (else 0x70).
            if (!unlocked)
                return negative(sid, 0x33);
            if (erasedMask == 0)
                return negative(sid, 0x70);
            // Reads a four-byte address from bytes 3..6 and a four-byte length from bytes 7..10,
            // high byte first; the long cast keeps an address such as 0x80000000 positive so it is
            // not mistaken for -1.
            downloadAddress = ((long) r[3] << 24) | (r[4] << 16) | (r[5] << 8) | r[6];
            downloadLength = (r[7] << 24) | (r[8] << 16) | (r[9] << 8) | r[10];
            memory.clear();
            blockCounter = 0;
            validApplication = false;
            // 0x20 says the maximum block length that follows takes two bytes.
            return new int[] {0x74, 0x20, MAX_BLOCK_LENGTH >> 8, MAX_BLOCK_LENGTH & 0xFF};
        case 0x36:
            if (downloadAddress < 0)
                return negative(sid, 0x24);
            // Each block counter must be the previous one plus 1, modulo 256: the first block is
            // 1, and 0x00 follows 0xFF.
            if (r[1] != ((blockCounter + 1) & 0xFF))
                return negative(sid, 0x73);
            // Refuses data past the announced length: with length 10 and 8 bytes held, a block of
            // 4 data bytes gives 12 > 10 and returns 0x71.
            if (memory.size() + r.length - 2 > downloadLength)
                return negative(sid, 0x71);
            blockCounter = r[1];
            for (int i = 2; i < r.length; i++)
                memory.add(r[i]);
            return new int[] {0x76, blockCounter};
        case 0x37:
            if (downloadAddress < 0)
                return negative(sid, 0x24);
            int[] bytes = new int[memory.size()];
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = memory.get(i);
            int crc = CRC16.calcCRC(bytes);
            // The application counts as valid only when exactly the announced number of bytes
            // arrived; resetting the address ends the transfer.
            validApplication = bytes.length == downloadLength;
            downloadAddress = -1;
            return new int[] {0x77, crc >> 8, crc & 0xFF};
        case 0x11:
            session = 1;
            unlocked = false;
            // Masking with 0x7F drops the suppress-positive-response bit from the echoed
            // sub-function.
            return new int[] {0x51, r[1] & 0x7F};
        default:
            return negative(sid, 0x11);
        }
    }

    /**
     * 0xFF00 erases the sectors of a mask; 0x0304 checks the application (results: status
     * 0x02 when a complete download was received).
     */
    private int[] routine(int[] r) {
        // Routine id from bytes 2 and 3, high first; every routine needs security unlocked.
        int id = (r[2] << 8) | r[3];
        if (!unlocked)
            return negative(0x31, 0x33);
        if (id == 0xFF00 && r[1] == 0x01 && r.length >= 6) {
            // Erase mask from bytes 4 and 5, ORed into earlier erases; erasing invalidates any
            // earlier download.
            erasedMask |= (r[4] << 8) | r[5];
            validApplication = false;
            return new int[] {0x71, 0x01, 0xFF, 0x00};
        }
        if (id == 0x0304 && r[1] == 0x01)
            return new int[] {0x71, 0x01, 0x03, 0x04};
        if (id == 0x0304 && r[1] == 0x03)
            return new int[] {0x71, 0x03, 0x03, 0x04, 0x00, validApplication ? 0x02 : 0x00};
        // Any other routine or sub-function gets NRC 0x31.
        return negative(0x31, 0x31);
    }
}
