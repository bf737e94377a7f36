/*
 * Runs the command-line programmer through AppRunner against the simulated SIM28_CL232 target on
 * port "sim", and judges each run only by its exit code and console text: a good two-sector hex
 * file, data outside the sectors, and a hex line too long to encode.
 */
package meldatro.c2oooprog;

import static org.junit.Assert.*;

import org.junit.Test;

public class ProgramHexTest {

    @Test
    public void hexIsProgrammedIntoTheSimulatedTarget() throws Exception {
        AppRunner r = AppRunner.app("-s", "-d=SIM28_CL232", "-h=" + AppRunner.twoSectorApp(), "-p=sim");
        assertEquals(r.output, 0, r.exitCode);
        // The "beef" version string must appear in the output of a successful run against the
        // simulated target, and the erase line must list exactly B and C.
        assertTrue(r.output, r.output.contains("-Flash API version: beef"));
        assertTrue(r.output, r.output.contains("Erasing flash... [BC] OK."));
        assertTrue(r.output, r.output.contains("Programming...  OK."));
    }

    @Test
    public void dataOutsideEverySectorIsRefused() throws Exception {
        AppRunner r = AppRunner.app("-s", "-d=SIM28_CL232", "-h=" + AppRunner.hexFile(
                AppRunner.record(0, 4, 0, 0), AppRunner.record(0x100, 0, 1, 2)), "-p=sim");
        assertEquals(1, r.exitCode);
        assertTrue(r.output, r.output.contains("Sector violation (range: 0x100 ... 0x100)"));
    }

    @Test
    public void aLineTooLongToEncodeFailsTheProgramming() throws Exception {
        // A record carrying 254 data bytes is expected to be the one line the encoder cannot
        // handle, and the run exits with 1.
        AppRunner r = AppRunner.app("-s", "-d=SIM28_CL232", "-h=" + AppRunner.hexFile(AppRunner.record(0, 0, new int[254])),
                "-p=sim");
        assertEquals(r.output, 1, r.exitCode);
        assertTrue(r.output, r.output.contains("1 hex lines could not be encoded!"));
    }
}
