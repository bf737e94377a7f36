package meldatro.uds;

/**
 * One UDS service data unit: the service id followed by its parameter bytes (ints 0..255).
 */
public class SDU {
    private final int[] data;

    SDU(int... data) {
        this.data = data;
    }

    public int[] getData() {
        return data;
    }
}
