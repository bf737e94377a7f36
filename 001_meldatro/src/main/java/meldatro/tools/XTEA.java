/*
 * Enciphers and deciphers one pair of ints in place, for a round count chosen by the caller that
 * both sides must match.
 */
package meldatro.tools;

/**
 * The XTEA block cipher: a 64-bit block in v[0..1], a 128-bit key in key[0..3], ciphered in place.
 */
public class XTEA {
    private static final int DELTA = 0x9E3779B9;

    public static void encode(int[] v, int[] key, int rounds) {
        int v0 = v[0], v1 = v[1], sum = 0;
        for (int i = 0; i < rounds; i++) {
            // The unsigned >>> keeps sign bits out of the mix; sum & 3 and (sum >>> 11) & 3 choose
            // a key word for each half.
            v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
            sum += DELTA;
            v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
        }
        v[0] = v0;
        v[1] = v1;
    }

    public static void decode(int[] v, int[] key, int rounds) {
        // The start value DELTA times rounds wraps in int arithmetic just as encode's repeated
        // additions do, so the rounds here undo encode's rounds in reverse order.
        int v0 = v[0], v1 = v[1], sum = DELTA * rounds;
        for (int i = 0; i < rounds; i++) {
            v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
            sum -= DELTA;
            v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
        }
        v[0] = v0;
        v[1] = v1;
    }
}
