package meldatro.tools;

/**
 * CRC-16/CCITT (polynomial 0x1021, start 0xFFFF) over bytes given as ints 0..255.
 */
public class CRC16 {
    public static int calcCRC(int[] bytes) {
        int crc = 0xFFFF;
        for (int b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            crc &= 0xFFFF;
        }
        return crc;
    }
}
