/*
 * Drives both ends of the in-memory null-modem cable and checks that bytes written on one end
 * reach the other end's client, in order and nowhere else.
 */
package meldatro.simlink;

import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import meldatro.serial.SerialPortClient;

import org.junit.Test;

public class SimSerialPortTest {

    static class Collector implements SerialPortClient {
        LinkedBlockingQueue<Integer> got = new LinkedBlockingQueue<Integer>();

        public boolean serialPortInputParser(int in) {
            got.add(in);
            return true;
        }
    }

    @Test
    public void bytesCrossTheCableBothWays() throws Exception {
        SimSerialPort client = SimSerialPort.getPort("SimPortClient");
        SimSerialPort target = SimSerialPort.getPort("SimPortTarget");
        Collector c = new Collector(), t = new Collector();
        // The target is opened first because write drops bytes while the peer has no client.
        target.open(0, 0, 0, 0, t);
        client.open(9600, 8, 1, 0, c);
        // (byte) 0xF0 is negative in Java; write masks it back to 0xF0.
        client.write(new byte[] {1, (byte) 0xF0});
        target.write(0x42);
        // Bytes arrive on each port's receive thread, so the checks poll with a timeout.
        assertEquals(1, (int) t.got.poll(2, TimeUnit.SECONDS));
        assertEquals(0xF0, (int) t.got.poll(2, TimeUnit.SECONDS));
        assertEquals(0x42, (int) c.got.poll(2, TimeUnit.SECONDS));
        assertTrue(c.got.isEmpty());
        // Ports are per-name singletons shared by all tests, so both are closed.
        client.close();
        target.close();
    }
}
