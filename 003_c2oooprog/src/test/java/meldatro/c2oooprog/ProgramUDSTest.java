/*
 * Programs three hex records over the simulated CAN port against the SIM28_UDS target and checks
 * that the run ends in a target reset.
 */
package meldatro.c2oooprog;

import static org.junit.Assert.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ProgramUDSTest {

    @Test
    public void hexIsProgrammedOverCanOnTheSimulatedBootloader() throws Exception {
        AppRunner r = AppRunner.app("-s", "-d=SIM28_UDS", "-h=" + AppRunner.hexFile(
                AppRunner.record(0x0000, 0, 0x12, 0x34, 0x56, 0x78), AppRunner.record(0x0002, 0, 0x9A, 0xBC),
                AppRunner.record(0x0100, 0, 0xDE, 0xF0)), "-p=can:sim", "-ta=7E0", "-sa=7E8", "-baud=500000");
        assertEquals(r.output, 0, r.exitCode);
        // The checksum printed before programming is captured here, and the checksum printed
        // afterwards must equal it, with no space after the colon.
        Matcher pre = Pattern.compile("Precalculated Checksum: (\\w+)").matcher(r.output);
        assertTrue(r.output, pre.find());
        assertTrue(r.output, r.output.contains("\nChecksum:" + pre.group(1) + "\n"));
        // With data at 0x0000, 0x0002 and 0x0100, only sector C is expected to be erased.
        assertTrue(r.output, r.output.contains("Erasing flash... [C] OK."));
        assertTrue(r.output, r.output.contains("Resetting target...  OK."));
    }
}
