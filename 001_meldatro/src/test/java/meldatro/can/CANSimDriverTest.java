/*
 * Checks that CANSimDriver keeps one instance per port name and delivers a frame to the other
 * port's buffer, to its callbacks, and as an acknowledgement to the sender, but not back into the
 * sender's buffer.
 */
package meldatro.can;

import static org.junit.Assert.*;

import org.junit.Test;

public class CANSimDriverTest {

    @Test
    public void messageReachesOtherPortOnly() throws Exception {
        CANSimDriver a = CANSimDriver.getPort("TestA");
        CANSimDriver b = CANSimDriver.getPort("TestB");
        assertSame(a, CANSimDriver.getPort("TestA"));
        a.open();
        b.open();
        try {
            CANMessage m = new CANMessage(0x123, new int[] {1, 2, 3});
            assertTrue(a.sendMessage(m));
            assertSame(m, CANDriversTest.waitFor(b.getMessageBuffer()));
            // The acknowledgement is popped without waiting, so it must already be queued when
            // sendMessage returns.
            assertSame(m, a.getTxAcknowledgeBuffer().pop());

            final CANMessageBuffer got = new CANMessageBuffer();
            b.registerCallBack(new CANCallBack() {
                public void callBack(CANMessage message) {
                    got.push(message);
                }
            });
            a.sendMessage(m);
            assertSame(m, CANDriversTest.waitFor(got));
            // The 200 ms pause gives an echo time to reach a before its empty buffer is checked.
            Thread.sleep(200);
            assertEquals(0, a.getMessageBuffer().available());
        } finally {
            a.close();
            b.close();
        }
    }
}
