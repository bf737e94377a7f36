/*
 * STAND-IN for a TI C2000 target on a serial line (no such device exists on these machines).
 * It opens one end of a socat pty pair and acts as the target: it answers the ROM boot loader's
 * autobaud ping ('A' answered with 'A' on the 28xx, 0x0D answered with 0xAA on the 240x), echoes
 * every byte of the boot stream as the ROM does, and once the boot table has ended (a block of
 * size 0) it bridges the line to the project's simulated target (SimSerialPort and SimCLTarget),
 * which answers CodeLink. A line whose first byte is not a ping goes to CodeLink at once.
 *
 *   socat -d pty,link=target/ttyC2K0,raw,echo=0 pty,link=target/ttyC2K1,raw,echo=0 &
 *   java -cp target/test-classes:target/c2oooprog.jar meldatro.stubs.C2000SerialTarget target/ttyC2K1
 */
package meldatro.stubs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import meldatro.c2oooprog.sim.SimCLTarget;
import meldatro.serial.SerialPortClient;
import meldatro.simlink.SimSerialPort;

public class C2000SerialTarget implements SerialPortClient {
    private final InputStream in;
    private final OutputStream out;
    /** The boot stream bytes received, in order. */
    public final List<Integer> bootBytes = new ArrayList<Integer>();
    private int ping = -1;
    private boolean codeLink = false;
    private SimCLTarget simTarget;

    public C2000SerialTarget(String pty) throws IOException {
        in = new FileInputStream(pty);
        out = new FileOutputStream(pty);
    }

    /** Bytes from the simulated target go out on the line. */
    public boolean serialPortInputParser(int value) {
        try {
            out.write(value);
            out.flush();
        } catch (IOException e) {
        }
        return true;
    }

    /** Serves the line until it is closed. */
    public void run() throws IOException {
        int b;
        while ((b = in.read()) >= 0) {
            if (codeLink)
                SimSerialPort.getPort("SimPortClient").write(b);
            else if (ping < 0 && (b == 'A' || b == 0x0D)) {
                ping = b;
                serialPortInputParser(b == 'A' ? 'A' : 0xAA);
            } else if (ping < 0) {
                startCodeLink();
                SimSerialPort.getPort("SimPortClient").write(b);
            } else if (!(bootBytes.isEmpty() && b == ping)) {
                serialPortInputParser(b);
                bootBytes.add(b);
                if (bootTableEnded())
                    startCodeLink();
            }
        }
        close();
    }

    private void startCodeLink() {
        simTarget = new SimCLTarget();
        simTarget.open();
        SimSerialPort.getPort("SimPortClient").open(0, 0, 0, 0, this);
        codeLink = true;
    }

    private int word(int i) {
        return bootBytes.get(2 * i) | (bootBytes.get(2 * i + 1) << 8);
    }

    /** Key, 8 reserved words, entry point, then blocks of size, address and data; size 0 ends. */
    private boolean bootTableEnded() {
        if (bootBytes.size() % 2 != 0)
            return false;
        int words = bootBytes.size() / 2, i = 11;
        while (i < words) {
            int size = word(i);
            if (size == 0)
                return i == words - 1;
            i += 3 + size;
        }
        return false;
    }

    public void close() {
        if (simTarget != null)
            simTarget.close();
        SimSerialPort.getPort("SimPortClient").close();
        try {
            in.close();
            out.close();
        } catch (IOException e) {
        }
    }

    public static void main(String[] args) throws IOException {
        new C2000SerialTarget(args[0]).run();
    }
}
