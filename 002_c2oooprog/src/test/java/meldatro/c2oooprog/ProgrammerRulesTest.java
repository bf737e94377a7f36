package meldatro.c2oooprog;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import meldatro.c2oooprog.sim.NewaveProtocolFrame;
import meldatro.tools.CSUtils;

import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class ProgrammerRulesTest {

    @Test
    public void otpDataMixedWithOtherDataIsRefusedWhateverTheOrder() throws Exception {
        ExtendedHexInfo info = new ExtendedHexInfo();
        assertTrue(info.readXML(new SAXBuilder().build(new StringReader("<target><name>OTP</name>"
                + "<sectors><sector><number>1</number><tag>A</tag><start>3F0000</start><end>3F7FFF</end></sector></sectors>"
                + "<otp><start>3D7800</start><end>3D7BFF</end></otp><loadbaud>9600</loadbaud></target>")).getRootElement(),
                null, CSUtils.string2URL("targets")));
        Map<String, int[]> hex = new HashMap<String, int[]>();
        hex.put(Long.toString(0x3F0000), new int[] {1});
        hex.put(Long.toString(0x3D7801), new int[] {2}); // a HashMap lists it after 0x3F0000
        info.setHexData(hex);
        info.setKeys(new int[0]);
        info.allowOTPProgramming(true);
        assertFalse(info.configureProgramLoader());
        assertEquals("Mixed OTP and non-OTP data", info.getMessage());
    }

    @Test
    public void newaveDecoderSkipsBytesBetweenFrames() throws Exception {
        NewaveProtocolFrame frame = new NewaveProtocolFrame(1);
        List<NewaveProtocolFrame.DecodedMessage> got = new ArrayList<NewaveProtocolFrame.DecodedMessage>();
        String in = NewaveProtocolFrame.frameReply(1, "OK".getBytes()) + "\r\n" + NewaveProtocolFrame.frameReply(1, "AB".getBytes());
        for (char c : in.toCharArray()) {
            NewaveProtocolFrame.DecodedMessage m = frame.decoderIn(c);
            if (m != null)
                got.add(m);
        }
        assertEquals(2, got.size());
        assertTrue(got.get(1).toString(), got.get(1).toString().endsWith("AB"));
    }
}
