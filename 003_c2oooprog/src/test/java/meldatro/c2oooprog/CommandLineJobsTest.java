package meldatro.c2oooprog;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import meldatro.tools.FileEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

public class CommandLineJobsTest {
    static File dir, hex, ehx;

    @BeforeClass
    public static void makeEhx() throws Exception {
        dir = Files.createTempDirectory("cli").toFile();
        hex = AppRunner.twoSectorApp();
        ehx = new File(dir, "app.ehx");
        AppRunner r = AppRunner.app("-s", "-d=SIM28_CL232", "-h=" + hex, "-e=" + ehx, "-z=secret", "-c", "-m=2");
        assertEquals(r.output, 0, r.exitCode);
        assertTrue(r.output, r.output.contains("Extended hex file has been created."));
    }

    @Test
    public void ehxIsProgrammedWithItsStoredSettings() throws Exception {
        AppRunner r = AppRunner.app("-s", "-h=" + ehx, "-z=secret", "-p=sim");
        assertEquals(r.output, 0, r.exitCode);
        assertTrue(r.output, r.output.contains("CRC Info added @3f4001"));
        assertTrue(r.output, r.output.contains("Erasing flash... [B] OK."));
        assertTrue(r.output, r.output.contains("Programming...  OK."));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        AppRunner r = AppRunner.app("-s", "-h=" + ehx, "-z=guess", "-p=sim");
        assertEquals(1, r.exitCode);
        assertTrue(r.output, r.output.contains("Invalid password."));
    }

    @Test
    public void ehxWithLicenceIsRefusedOnTheCommandLine() throws Exception {
        File licEhx = AppRunner.licensedEhx(dir);
        AppRunner r = AppRunner.app("-s", "-h=" + licEhx, "-z=pw", "-p=sim");
        assertEquals(1, r.exitCode);
        assertTrue(r.output, r.output.contains("License conditions attached, please use GUI!"));
    }

    @Test
    public void keyCountMustMatchTheTarget() throws Exception {
        AppRunner r = AppRunner.app("-s", "-d=SIM28_CL232", "-h=" + hex, "-e=" + new File(dir, "k.ehx"), "-k=1,2");
        assertEquals(1, r.exitCode);
        assertTrue(r.output, r.output.contains("Number of keys does not match!"));
    }

    @Test
    public void rhxLinksToTheEhx() throws Exception {
        File rhx = new File(dir, "app.rhx");
        AppRunner r = AppRunner.app("-s", "-u=" + ehx.toURI(), "-e=" + rhx, "-z=secret");
        assertTrue(r.output, r.output.contains("Remote hex file has been created."));
        FileEncoder enc = new FileEncoder();
        enc.loadData(rhx.toURI().toURL());
        String xml = new String(enc.getData("secret"));
        assertTrue(xml, xml.contains("<rhx>") && xml.contains("<url>" + ehx.toURI() + "</url>"));
    }

    @Test
    public void newaveTargetIsProgrammedOnTheSimulator() throws Exception {
        AppRunner r = AppRunner.app("-s", "-d=SIM28_NEWAVE", "-h=" + hex, "-p=sim:1:9600");
        assertEquals(r.output, 0, r.exitCode);
        assertTrue(r.output, r.output.contains("-Chip Rev: 0x01"));
        assertTrue(r.output, r.output.contains("Programming...  OK."));
        assertTrue(r.output, r.output.contains("RESET RESPONSE RECEIVED!"));
    }

    @Test
    public void azdProgrammerReportsProgressToDone() throws Exception {
        AppRunner r = AppRunner.run("meldatro.c2oooprog.AZDProgrammer", "-t=targets", "-h=" + ehx, "-z=secret", "-p=sim");
        assertTrue(r.output, r.output.contains("$Done @100"));
    }

    @Test
    public void rlgProgrammerProgramsHexFromTheShell() throws Exception {
        AppRunner r = AppRunner.run("meldatro.c2oooprog.RLGProgrammer", "-s", "-t=targets", "-d=SIM28_CL232", "-h=" + hex, "-p=sim");
        assertEquals(r.output, 0, r.exitCode);
        assertTrue(r.output, r.output.contains("Programming...  OK."));
    }

    @Test
    public void targetListIsWritten() throws Exception {
        File work = Files.createTempDirectory("list").toFile();
        new File(work, "targets").mkdir();
        Files.copy(new File("targets/targets.xml").toPath(), new File(work, "targets/targets.xml").toPath());
        AppRunner.runIn(work, "meldatro.c2oooprog.ExtendedHexInfo");
        String list = new String(Files.readAllBytes(new File(work, "targets.txt").toPath()));
        assertTrue(list, list.contains("\nSIM28_CL232\tmeldatro.c2oooprog.BootLoaderVoid"));
        assertTrue(list, list.contains("\nSIM28_NEWAVE\tmeldatro.c2oooprog.BootLoaderVoid"));
    }

    @Test
    public void newaveSampleFramesArePrinted() throws Exception {
        AppRunner r = AppRunner.run("meldatro.c2oooprog.sim.NewaveProtocolFrame");
        assertTrue(r.output, r.output.contains(">01G00801010240"));
    }
}
