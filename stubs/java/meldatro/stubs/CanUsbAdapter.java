/*
 * STAND-IN for a Lawicel CAN-USB adapter on a serial line (no such adapter here), for
 * meldatro.can.JLawicel. It opens one end of a socat pty pair and answers the ASCII commands
 * JLawicel sends: "" (ping), C, O, S<n>, M<code>, m<mask>, F (status flags, all clear),
 * t/T (transmit, acknowledged with z/Z); frames from the virtual CAN bus of
 * stubs/native/vcanbus.h (UDP datagrams on the loopback address) go out as t/T lines while the
 * channel is open, through the acceptance filter (SJA1000 dual filter, mask bit 1 = don't care).
 *
 *   socat -d pty,link=target/ttyCAN0,raw,echo=0 pty,link=target/ttyCAN1,raw,echo=0 &
 *   java -cp target/test-classes meldatro.stubs.CanUsbAdapter target/ttyCAN1
 *   (then the port of JLawicel / CANTest "Lawicel-VCP" is target/ttyCAN0, named in gnu.io.rxtx.SerialPorts)
 */
package meldatro.stubs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class CanUsbAdapter {
    static final int BASE_PORT = 47310, PORTS = 16;

    private final InputStream in;
    private final OutputStream out;
    private final DatagramSocket bus;
    private volatile boolean open = false;
    private int acr = 0, amr = 0xFFFFFFFF;

    public CanUsbAdapter(String pty) throws IOException {
        in = new FileInputStream(pty);
        out = new FileOutputStream(pty);
        bus = bindBus();
    }

    static DatagramSocket bindBus() throws SocketException {
        for (int p = BASE_PORT; p < BASE_PORT + PORTS; p++) {
            try {
                return new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), p));
            } catch (SocketException e) {
            }
        }
        throw new SocketException("virtual CAN bus full");
    }

    private synchronized void reply(String s) throws IOException {
        out.write(s.getBytes());
        out.flush();
    }

    private void transmit(boolean ext, String line) throws IOException {
        int idLen = ext ? 8 : 3;
        int id = (int) Long.parseLong(line.substring(1, 1 + idLen), 16);
        int len = Integer.parseInt(line.substring(1 + idLen, 2 + idLen));
        byte[] d = new byte[14];
        d[0] = (byte) (id >> 24);
        d[1] = (byte) (id >> 16);
        d[2] = (byte) (id >> 8);
        d[3] = (byte) id;
        d[4] = (byte) (ext ? 1 : 0);
        d[5] = (byte) len;
        for (int i = 0; i < len; i++)
            d[6 + i] = (byte) Integer.parseInt(line.substring(2 + idLen + 2 * i, 4 + idLen + 2 * i), 16);
        for (int p = BASE_PORT; p < BASE_PORT + PORTS; p++)
            if (p != bus.getLocalPort())
                bus.send(new DatagramPacket(d, d.length, InetAddress.getLoopbackAddress(), p));
    }

    private void command(String line) throws IOException {
        char c = line.isEmpty() ? '\r' : line.charAt(0);
        switch (c) {
        case '\r':
        case 'S':
            reply("\r");
            break;
        case 'C':
            open = false;
            reply("\r");
            break;
        case 'O':
            open = true;
            reply("\r");
            break;
        case 'M':
            acr = (int) Long.parseLong(line.substring(1, 9), 16);
            reply("\r");
            break;
        case 'm':
            amr = (int) Long.parseLong(line.substring(1, 9), 16);
            reply("\r");
            break;
        case 'F':
            reply("F00\r");
            break;
        case 't':
        case 'T':
            if (!open) {
                reply("\007");
                break;
            }
            transmit(c == 'T', line);
            reply(c == 't' ? "z\r" : "Z\r");
            break;
        default:
            reply("\007");
        }
    }

    /** Registers 0-1 are filter 1, registers 2-3 filter 2. */
    private boolean accepted(int id, boolean ext) {
        int v = ext ? (id >>> 13) & 0xFFFF : (id << 5) & 0xFFF0;
        int care = ext ? 0xFFFF : 0xFFF0;
        return ((v ^ (acr >>> 16)) & ~(amr >>> 16) & care) == 0 || ((v ^ acr) & ~amr & care) == 0;
    }

    private void busToLine() {
        byte[] d = new byte[14];
        DatagramPacket p = new DatagramPacket(d, d.length);
        try {
            while (true) {
                bus.receive(p);
                int id = ((d[0] & 0xFF) << 24) | ((d[1] & 0xFF) << 16) | ((d[2] & 0xFF) << 8) | (d[3] & 0xFF);
                boolean ext = (d[4] & 1) != 0;
                if (!open || !accepted(id, ext))
                    continue;
                StringBuilder sb = new StringBuilder(ext ? String.format("T%08X", id) : String.format("t%03X", id));
                sb.append(d[5]);
                for (int i = 0; i < d[5]; i++)
                    sb.append(String.format("%02X", d[6 + i] & 0xFF));
                reply(sb.append('\r').toString());
            }
        } catch (IOException e) {
        }
    }

    /** Serves the line until it is closed. */
    public void run() throws IOException {
        Thread rx = new Thread() {
            public void run() {
                busToLine();
            }
        };
        rx.setDaemon(true);
        rx.start();
        StringBuilder line = new StringBuilder();
        int b;
        try {
            while ((b = in.read()) >= 0) {
                if (b == '\r') {
                    command(line.toString());
                    line.setLength(0);
                } else {
                    line.append((char) b);
                }
            }
        } finally {
            close();
        }
    }

    public void close() {
        bus.close();
        try {
            in.close();
            out.close();
        } catch (IOException e) {
        }
    }

    public static void main(String[] args) throws IOException {
        new CanUsbAdapter(args[0]).run();
    }
}
