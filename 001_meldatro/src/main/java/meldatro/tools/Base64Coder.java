package meldatro.tools;

import java.util.Base64;

/**
 * Base64 (RFC 4648) for files embedded in a target configuration.
 */
public class Base64Coder {
    public static char[] encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data).toCharArray();
    }

    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
