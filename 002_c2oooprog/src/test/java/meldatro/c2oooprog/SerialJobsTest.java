package meldatro.c2oooprog;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import meldatro.serial.ManagedSerialPort;
import meldatro.serial.SerialPortClient;
import meldatro.serial.SerialPortManager;
import meldatro.tools.IntelHexReader;

import org.junit.Test;

public class SerialJobsTest {

    @Test
    public void bootLoadSendsTheBootTableOfTheHexFile() throws Exception {
        SerialLine line = new SerialLine("ttyBoot", true);
        try {
            AppRunner r = line.app("-l", "-h=targets/SIM28_kernel.hex", "-p=" + line.port);
            assertEquals(r.output, 0, r.exitCode);
            int[] table = new IntelHexReader().getBoot280Array(Files.readAllBytes(Paths.get("targets/SIM28_kernel.hex")));
            assertEquals(Arrays.toString(table), line.target.bootBytes.toString().replace(" ", "").replace(",", ", "));
        } finally {
            line.close();
        }
    }

    @Test
    public void kernelIsBootedThenTheAppProgrammed() throws Exception {
        SerialLine line = new SerialLine("ttyBootProg", true);
        try {
            AppRunner r = line.app("-d=SIM28_BOOT_CL232", "-h=" + AppRunner.twoSectorApp(), "-p=" + line.port);
            assertEquals(r.output, 0, r.exitCode);
            assertTrue(r.output, r.output.contains("Bootloading... OK."));
            assertTrue(r.output, r.output.contains("Programming...  OK."));
        } finally {
            line.close();
        }
    }

    @Test
    public void directCodeLinkLoaderProgramsOverTheLine() throws Exception {
        SerialLine line = new SerialLine("ttyDirect", true);
        try {
            AppRunner r = line.app("-d=SIM28_DIRECT", "-h=" + AppRunner.twoSectorApp(), "-p=" + line.port);
            assertEquals(r.output, 0, r.exitCode);
            assertTrue(r.output, r.output.contains("Clearing/erasing flash sectors: BC OK."));
            assertTrue(r.output, r.output.contains("Programming flash... download completed."));
        } finally {
            line.close();
        }
    }

    @Test
    public void bootOnASilentLineFails() throws Exception {
        SerialLine line = new SerialLine("ttySilent", false);
        try {
            AppRunner r = line.app("-l", "-h=targets/SIM28_kernel.hex", "-p=" + line.port);
            assertEquals(1, r.exitCode);
            assertTrue(r.output, r.output.contains("Pinging target...  no response!"));
        } finally {
            line.close();
        }
    }

    @Test
    public void halfDuplexBootWithAWrongPingEchoFails() throws Exception {
        SerialLine line = new SerialLine("ttyWrongEcho", false);
        Thread peer = new Thread(() -> {
            try (RandomAccessFile device = new RandomAccessFile(line.peer, "rw")) {
                device.read(); // the ping
                device.write('x'); // not its echo
            } catch (IOException e) {
            }
        });
        peer.start();
        try {
            AppRunner r = line.app("-d=SIM28_BOOTHD_CL232", "-h=" + AppRunner.twoSectorApp(), "-p=" + line.port);
            assertEquals(1, r.exitCode);
            assertTrue(r.output, r.output.contains("failed (invalid echo)!"));
        } finally {
            line.close();
            peer.join(5000);
        }
    }

    @Test
    public void portIsListedOpenedAndItsLinesDriven() throws Exception {
        SerialLine line = new SerialLine("ttyRS232", false);
        try {
            System.setProperty("gnu.io.rxtx.SerialPorts", line.port);
            assertTrue(Arrays.asList(SerialPortManager.getSerialPortIdentifiers()).contains(line.port));
            ManagedSerialPort port = SerialPortManager.getPort(line.port);
            port.open(19200, 8, 1, 0, new SerialPortClient() {
                public boolean serialPortInputParser(int in) {
                    return false;
                }
            });
            assertTrue(port.isOpen());
            port.setRTS(true);
            port.setDTR(true);
            port.setRTS(false);
            port.close();
            assertFalse(port.isOpen());
        } finally {
            line.close();
        }
    }
}
