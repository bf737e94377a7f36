/*
 * Drives the JKvaser, JLawicelNative and JLawicel drivers against each other on a shared bus. Each
 * test opens a pair of drivers, goes bus-on, checks frames in one or both directions, and closes
 * both drivers in finally. Other test classes reuse waitFor.
 */
package meldatro.can;

import static org.junit.Assert.*;

import meldatro.c2oooprog.SerialLine;
import meldatro.stubs.CanUsbAdapter;

import org.junit.Test;

/**
 * The three hardware drivers on the virtual CAN bus of the stand-ins in stubs/.
 */
public class CANDriversTest {

    /**
     * Waits in 50 ms slices, up to 3 s, so the deadline is checked again even if no notify comes;
     * the pop then happens outside the lock.
     */
    static CANMessage waitFor(CANMessageBuffer buf) throws InterruptedException {
        synchronized (buf) {
            long end = System.currentTimeMillis() + 3000;
            while (buf.available() == 0 && System.currentTimeMillis() < end)
                buf.wait(50);
        }
        return buf.pop();
    }

    /** sender's frame reaches receiver with the same id and bytes, and is acknowledged */
    static void assertCarried(CANDriver sender, CANDriver receiver, int id) throws InterruptedException {
        CANMessage m = new CANMessage(id, new int[] {0x11, 0x22, 0x33});
        assertTrue(sender.sendMessage(m));
        CANMessage got = waitFor(receiver.getMessageBuffer());
        assertNotNull("not received", got);
        assertEquals(id, got.getId());
        assertArrayEquals(new int[] {0x11, 0x22, 0x33}, got.getData());
        // The sender's acknowledgement must be the same CANMessage object that was sent.
        assertSame(m, waitFor(sender.getTxAcknowledgeBuffer()));
    }

    @Test
    public void kvaserChannelsSeeEachOther() throws Exception {
        JKvaser a = JKvaser.getPort("0"), b = JKvaser.getPort("1");
        assertTrue(a.open(500000, 0, 0, false));
        // Receiver b is opened with code 0x123 and mask 0x7FF; sender a uses 0 for both.
        assertTrue(b.open(500000, 0x123, 0x7FF, false));
        try {
            assertTrue(a.goBusOn() && b.goBusOn());
            assertEquals(CANStatusRecord.Status.ERROR_ACTIVE, a.getCANStatusRecord().getStatus());
            assertCarried(a, b, 0x123);
            // Id 0x124 differs from 0x123 in the masked bits, so b must not queue it; the 300 ms
            // sleep gives it time to arrive if the filter let it through.
            a.sendMessage(new CANMessage(0x124, new int[] {1}));
            Thread.sleep(300);
            assertEquals("filtered out", 0, b.getMessageBuffer().available());
        } finally {
            a.close();
            b.close();
        }
    }

    @Test
    public void lawicelDllAndKvaserShareTheBus() throws Exception {
        JLawicelNative lw = new JLawicelNative();
        JKvaser kv = JKvaser.getPort("2");
        assertTrue(lw.open(500000, 0x7E8, 0x7FF, false));
        assertTrue(kv.open(500000, 0, 0, false));
        try {
            assertTrue(lw.goBusOn() && kv.goBusOn());
            // Frames are carried in both directions, so each driver is checked as a sender and as
            // a receiver.
            assertCarried(kv, lw, 0x7E8);
            assertCarried(lw, kv, 0x7E0);
        } finally {
            lw.close();
            kv.close();
        }
    }

    @Test
    public void lawicelSerialAdapterOpensTwice() throws Exception {
        SerialLine line = new SerialLine("ttyCAN", false);
        final CanUsbAdapter adapter = new CanUsbAdapter(line.peer);
        Thread t = new Thread() {
            public void run() {
                try {
                    adapter.run();
                } catch (Exception e) {
                }
            }
        };
        t.start();
        // RXTX reads this property to learn which serial port names to list, so the adapter's port
        // can be found.
        System.setProperty("gnu.io.rxtx.SerialPorts", line.port);
        JLawicel usb = JLawicel.getPort(line.port);
        JKvaser kv = JKvaser.getPort("3");
        assertTrue(kv.open(500000, 0, 0, false) && kv.goBusOn());
        try {
            // The second round checks that the port opens again after close.
            for (int round = 0; round < 2; round++) {
                assertTrue("open " + round, usb.open(500000));
                assertTrue(usb.goBusOn());
                assertCarried(usb, kv, 0x321);
                assertCarried(kv, usb, 0x322);
                usb.close();
            }
        } finally {
            kv.close();
            line.close();
            // Closing the line should let the adapter thread end; the join waits at most 5 s for
            // it.
            t.join(5000);
        }
    }
}
