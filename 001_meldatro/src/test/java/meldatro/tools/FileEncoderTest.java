/*
 * Checks FileEncoder round trips through a temporary file, for a protected and an unprotected
 * file, and that a wrong password or a damaged byte raises its exception.
 */
package meldatro.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

public class FileEncoderTest {
    private final byte[] data = "<ehx-data>some content</ehx-data>".getBytes();

    /**
     * Reads with a fresh FileEncoder, so only what reached the file can bring the data back.
     */
    private FileEncoder roundTrip(String password) throws Exception {
        File f = File.createTempFile("enc", ".ehx");
        f.deleteOnExit();
        new FileEncoder().writeData(f, data, password);
        FileEncoder in = new FileEncoder();
        in.loadData(f.toURI().toURL());
        return in;
    }

    @Test
    public void protectedAndUnprotectedRoundTrip() throws Exception {
        FileEncoder prot = roundTrip("secret");
        assertTrue(prot.isProtected());
        assertArrayEquals(data, prot.getData("secret"));
        FileEncoder plain = roundTrip("");
        assertFalse(plain.isProtected());
        assertArrayEquals(data, plain.getData());
        // The unprotected file gives the same data whatever password is passed.
        assertArrayEquals(data, plain.getData("anything"));
    }

    @Test(expected = FileEncoder.EncryptionException.class)
    public void wrongPasswordIsRefused() throws Exception {
        // The password differs from the one written only in the case of its first letter.
        roundTrip("secret").getData("Secret");
    }

    @Test(expected = FileEncoder.ChecksumException.class)
    public void damagedByteIsDetected() throws Exception {
        File f = File.createTempFile("enc", ".ehx");
        f.deleteOnExit();
        new FileEncoder().writeData(f, data, "secret");
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        // Flips one bit of a single byte in the written file; getData must then throw
        // ChecksumException.
        raf.seek(25);
        int b = raf.read();
        raf.seek(25);
        raf.write(b ^ 0x10);
        raf.close();
        FileEncoder in = new FileEncoder();
        in.loadData(f.toURI().toURL());
        in.getData("secret");
    }
}
