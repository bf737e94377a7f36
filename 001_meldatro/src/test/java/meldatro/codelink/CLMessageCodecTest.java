/*
 * Checks CodeLink framing end to end: messages are encoded with encodeMessage, fed back one byte
 * at a time through dataIn and read out with getMessage, and bad frames and bad values must fail.
 */
package meldatro.codelink;

import static org.junit.Assert.*;

import org.junit.Test;

public class CLMessageCodecTest {

    @Test
    public void frameSurvivesNoiseAndSplitDelivery() throws Exception {
        CLMessage msg = new CLMessage(3, 0xD5);
        msg.setArg(0, 0x003F);
        msg.setArg(1, 0x8000);
        msg.setArg(2, 0xBEEF);
        int[] frame = CLMessageCodec.encodeMessage(msg);
        CLMessageCodec codec = new CLMessageCodec();
        // A byte other than STX with no frame in progress is skipped and starts nothing.
        assertFalse(codec.dataIn(0x55));
        int completed = 0;
        // Only the last byte, the checksum, completes the frame, so exactly one call returns true.
        for (int b : frame)
            if (codec.dataIn(b))
                completed++;
        assertEquals(1, completed);
        CLMessage got = codec.getMessage();
        assertEquals(0xD5, got.getCmd());
        assertEquals(0x003F, got.getArg(0));
        assertEquals(0x8000, got.getArg(1));
        assertEquals(0xBEEF, got.getArg(2));
        assertEquals(0, codec.available());
    }

    @Test
    public void corruptFrameIsDroppedAndErrorsReported() throws Exception {
        CLMessage msg = new CLMessage(1, 0xD1);
        msg.setArg(0, 4);
        int[] frame = CLMessageCodec.encodeMessage(msg);
        // Turns the argument's low byte from 4 into 5, so the bytes after STX sum to 0x101 instead
        // of 0x100 and the frame is dropped.
        frame[4] ^= 1;
        CLMessageCodec codec = new CLMessageCodec();
        for (int b : frame)
            assertFalse(codec.dataIn(b));
        try {
            new CLMessage(0, 0xD0).getArg(0);
            fail();
        } catch (CLExceptions.ArgIndexOutOfBoundsException expected) {
        }
        // 0x10000 is one past the 16-bit limit; setArg stores it and encodeMessage rejects it.
        msg.setArg(0, 0x10000);
        try {
            CLMessageCodec.encodeMessage(msg);
            fail();
        } catch (CLExceptions.ValueOutOfRangeException expected) {
        }
    }
}
