package meldatro.c2oooprog;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program's main in a child JVM from the repository root, and writes hex files.
 */
public class AppRunner {
    public int exitCode;
    public String output;

    public static AppRunner run(String mainClass, String... args) throws Exception {
        return runIn(new File("."), mainClass, args);
    }

    public static AppRunner runIn(File dir, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(mainClass));
        cmd.addAll(Arrays.asList(args));
        return runJavaIn(dir, cmd);
    }

    /** Runs java with these arguments (JVM options, then the main class and its arguments). */
    public static AppRunner runJava(String... javaArgs) throws Exception {
        return runJavaIn(new File("."), Arrays.asList(javaArgs));
    }

    private static AppRunner runJavaIn(File dir, List<String> javaArgs) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", absoluteClassPath()));
        cmd.addAll(javaArgs);
        final Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        p.getOutputStream().close();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread reader = new Thread() {
            public void run() {
                try {
                    InputStream in = p.getInputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0)
                        out.write(buf, 0, n);
                } catch (IOException e) {
                }
            }
        };
        reader.start();
        if (!p.waitFor(120, TimeUnit.SECONDS))
            p.destroyForcibly().waitFor();
        reader.join();
        AppRunner r = new AppRunner();
        r.exitCode = p.exitValue();
        r.output = out.toString();
        return r;
    }

    private static String absoluteClassPath() {
        StringBuilder sb = new StringBuilder();
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
            sb.append(new File(e).getAbsolutePath()).append(File.pathSeparator);
        return sb.toString();
    }

    public static AppRunner app(String... args) throws Exception {
        return run("meldatro.c2oooprog.C2000ProgApp", args);
    }

    /** One Intel hex record. */
    public static String record(int addr, int type, int... data) {
        int sum = data.length + (addr >> 8) + (addr & 0xFF) + type;
        StringBuilder sb = new StringBuilder(String.format(":%02X%04X%02X", data.length, addr, type));
        for (int d : data) {
            sb.append(String.format("%02X", d));
            sum += d;
        }
        return sb.append(String.format("%02X", -sum & 0xFF)).append('\n').toString();
    }

    /** A hex file of the given records at segment 0x3F (flash of the SIM28 chip), ended. */
    public static File hexFile(String... records) throws IOException {
        File f = File.createTempFile("app", ".hex");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(record(0, 4, 0x00, 0x3F));
        for (String r : records)
            w.write(r);
        w.write(record(0, 1));
        w.close();
        return f;
    }

    public static File twoSectorApp() throws IOException {
        return hexFile(record(0x0000, 0, 0x12, 0x34, 0x56, 0x78), record(0x4000, 0, 0xAB, 0xCD));
    }

    /** An .ehx of twoSectorApp for SIM28_CL232 in dir, pass phrase "pw", with the licence "Test benches only.". */
    public static File licensedEhx(File dir) throws Exception {
        File lic = new File(dir, "licence.txt");
        Files.write(lic.toPath(), "Test benches only.".getBytes());
        File ehx = new File(dir, "lic.ehx");
        assertEquals(0, app("-s", "-d=SIM28_CL232", "-h=" + twoSectorApp(), "-e=" + ehx, "-z=pw", "-a=" + lic).exitCode);
        return ehx;
    }
}
