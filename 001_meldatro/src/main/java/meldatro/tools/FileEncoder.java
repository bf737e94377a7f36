/*
 * Writes and reads the container described below. writeData builds the whole file in memory and
 * then writes it in one call. loadData only parses a file into the fields, and getData then checks
 * the password against the check block, deciphers and verifies the CRC, so loadData must come
 * first. The key is the first 16 bytes of the SHA-256 of the UTF-8 password, and one XTEA counter
 * stream both enciphers and deciphers.
 */
package meldatro.tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The container of .ehx and .rhx files: "MTFE", a flag byte (1: protected), the data length,
 * for a protected file a password check block, the data (XTEA in counter mode under a key made
 * from the password when protected) and the CRC16 of the plain data.
 */
public class FileEncoder {
    private static final int MAGIC = 0x4D544645;
    /**
     * Enciphered under the key, this fixed block gives the password check stored in a protected
     * file; a different key gives different bytes.
     */
    private static final int[] CHECK = {0x4D454C44, 0x4154524F};
    private static final int ROUNDS = 32;

    private boolean isProtected;
    private byte[] check, body;
    private int crc;

    public static class ChecksumException extends Exception {
        public ChecksumException(String msg) {
            super(msg);
        }
    }

    public static class EncryptionException extends Exception {
        public EncryptionException(String msg) {
            super(msg);
        }
    }

    public void writeData(File out, byte[] data, String password) throws IOException, EncryptionException {
        // A null or empty password writes an unprotected file.
        boolean prot = password != null && password.length() > 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bytes);
        dout.writeInt(MAGIC);
        dout.writeByte(prot ? 1 : 0);
        // The plain length is stored, and the body has the same length because counter mode does
        // not pad.
        dout.writeInt(data.length);
        if (prot) {
            int[] key = makeKey(password);
            dout.write(checkBlock(key));
            dout.write(cipher(data, key));
        } else {
            dout.write(data);
        }
        // The CRC covers the plain data, so it also catches a wrong decipher.
        dout.writeShort(CRC16.calcCRC(toInts(data)));
        FileOutputStream fout = new FileOutputStream(out);
        try {
            fout.write(bytes.toByteArray());
        } finally {
            fout.close();
        }
    }

    /**
     * A file that is cut short or not a container throws IOException.
     */
    public void loadData(URL url) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(CSUtils.getBytesFromFile(url));
        try {
            if (in.getInt() != MAGIC)
                throw new IOException("Not an encoded file: " + url);
            isProtected = in.get() == 1;
            int len = in.getInt();
            // The check block is read only for a protected file; for an unprotected one an empty
            // read leaves the position unchanged.
            check = new byte[isProtected ? 8 : 0];
            in.get(check);
            // Exactly the body and the two CRC bytes must remain: with len 10, remaining must be
            // 12, so both trailing and missing bytes are rejected.
            if (len < 0 || len + 2 != in.remaining())
                throw new IOException("Incomplete file: " + url);
            body = new byte[len];
            in.get(body);
            crc = in.getShort() & 0xFFFF;
        } catch (RuntimeException e) {
            throw new IOException("Incomplete file: " + url);
        }
    }

    public boolean isProtected() {
        return isProtected;
    }

    public byte[] getData() throws ChecksumException {
        try {
            // Uses an empty password; an EncryptionException from a protected file is rethrown as
            // ChecksumException.
            return getData("");
        } catch (EncryptionException e) {
            throw new ChecksumException(e.getMessage());
        }
    }

    /**
     * The password is ignored for an unprotected file; a wrong one for a protected file throws
     * EncryptionException.
     */
    public byte[] getData(String password) throws EncryptionException, ChecksumException {
        byte[] data = body;
        if (isProtected) {
            // A null password is treated as empty.
            int[] key = makeKey(password == null ? "" : password);
            if (!Arrays.equals(check, checkBlock(key)))
                throw new EncryptionException("Invalid password");
            data = cipher(body, key);
        }
        if (CRC16.calcCRC(toInts(data)) != crc)
            throw new ChecksumException("Checksum error");
        return data;
    }

    private static int[] makeKey(String password) throws EncryptionException {
        try {
            // Only the first 16 of the 32 digest bytes form the key, as four big-endian ints;
            // UnsupportedEncodingException is an IOException, which is why it is caught here.
            ByteBuffer hash = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8")));
            return new int[] {hash.getInt(), hash.getInt(), hash.getInt(), hash.getInt()};
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new EncryptionException(e.getMessage());
        }
    }

    private static byte[] checkBlock(int[] key) {
        // encode works in place (its result is read back from v), so the shared constant is cloned
        // first.
        int[] v = CHECK.clone();
        XTEA.encode(v, key, ROUNDS);
        return ByteBuffer.allocate(8).putInt(v[0]).putInt(v[1]).array();
    }

    /** Counter mode: the same call enciphers and deciphers. */
    private static byte[] cipher(byte[] in, int[] key) {
        byte[] out = new byte[in.length];
        ByteBuffer stream = ByteBuffer.allocate(8);
        for (int i = 0; i < in.length; i++) {
            // Every 8 bytes a new keystream block is made by enciphering the block number with
            // MAGIC: byte 19 uses block 2, byte 3 of it.
            if (i % 8 == 0) {
                int[] v = {i / 8, MAGIC};
                XTEA.encode(v, key, ROUNDS);
                stream.clear();
                stream.putInt(v[0]).putInt(v[1]);
            }
            // XOR with the same stream a second time restores the input.
            out[i] = (byte) (in[i] ^ stream.get(i % 8));
        }
        return out;
    }

    /**
     * Turns signed bytes into 0..255 for CRC16.
     */
    private static int[] toInts(byte[] data) {
        int[] out = new int[data.length];
        for (int i = 0; i < data.length; i++)
            out[i] = data[i] & 0xFF;
        return out;
    }
}
