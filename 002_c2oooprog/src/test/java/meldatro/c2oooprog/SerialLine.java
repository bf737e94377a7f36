package meldatro.c2oooprog;

import java.io.File;

import meldatro.stubs.C2000SerialTarget;

/**
 * A socat pty pair target/NAMEa - target/NAMEb, with the C2000 stand-in on the b end if asked.
 */
public class SerialLine {
    public final String port, peer;
    private final Process socat;
    public C2000SerialTarget target;
    private Thread thread;

    public SerialLine(String name, boolean withTarget) throws Exception {
        port = "target/" + name + "a";
        peer = "target/" + name + "b";
        new File(port).delete();
        new File(peer).delete();
        socat = new ProcessBuilder("socat", "pty,link=" + port + ",raw,echo=0", "pty,link=" + peer + ",raw,echo=0").start();
        for (int i = 0; i < 50 && !(new File(port).exists() && new File(peer).exists()); i++)
            Thread.sleep(100);
        if (withTarget) {
            target = new C2000SerialTarget(peer);
            thread = new Thread() {
                public void run() {
                    try {
                        target.run();
                    } catch (Exception e) {
                    }
                }
            };
            thread.start();
        }
    }

    public AppRunner app(String... args) throws Exception {
        String[] all = new String[args.length + 3];
        all[0] = "-Dgnu.io.rxtx.SerialPorts=" + port;
        all[1] = "meldatro.c2oooprog.C2000ProgApp";
        all[2] = "-s";
        System.arraycopy(args, 0, all, 3, args.length);
        return AppRunner.runJava(all);
    }

    public void close() throws Exception {
        socat.destroy();
        socat.waitFor();
        if (thread != null) {
            target.close();
            thread.join(5000);
        }
    }
}
