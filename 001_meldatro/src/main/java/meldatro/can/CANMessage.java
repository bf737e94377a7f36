/*
 * Holds one CAN frame: identifier, data bytes stored as ints, extended-ID and remote-frame flags,
 * and a receive timestamp in epoch milliseconds. The constructors and setData keep len equal to
 * the data array's length, and toString prints len entries.
 */
package meldatro.can;

public class CANMessage {
    private int id;
    private int data[], len;
    private boolean isExtendedMessage = false;
    private boolean isRemoteFrame = false;
    private long rxTimeStamp = 0;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int[] getData() {
        return data;
    }

    public void setData(int[] data) {
        this.data = data;
        // A null array throws NullPointerException here.
        this.len = data.length;
    }

    public void setExtended(boolean ext) {
        this.isExtendedMessage = ext;
    }

    public boolean isExtended() {
        return this.isExtendedMessage;
    }

    public boolean isRemoteFrame() {
        return this.isRemoteFrame;
    }

    public CANMessage(int id) {
        this(id, new int[0]);
    }

    public CANMessage(int id, int[] data) {
        this.id = id;
        len = data.length;
        this.data = data;
        isExtendedMessage = false;
        isRemoteFrame = false;
    }

    /**
     * Copies the fields but shares the same data array, so changing an element through one message
     * shows in the other.
     */
    public CANMessage(CANMessage canMessage) {
        this.id = canMessage.id;
        this.len = canMessage.len;
        this.data = canMessage.data;
        this.isExtendedMessage = canMessage.isExtendedMessage;
        this.isRemoteFrame = canMessage.isRemoteFrame;
        this.rxTimeStamp = canMessage.rxTimeStamp;
    }

    public long getRxTimeStamp() {
        return rxTimeStamp;
    }

    public void setRxTimeStampToCurrent() {
        this.rxTimeStamp = System.currentTimeMillis();
    }

    public String toString() {
        String out;
        if (isExtendedMessage) {
            // Extended IDs print as eight hex digits with an X marker, standard IDs as three; e.g.
            // id 0x123 with data {1, 255} gives "123   2: \t01 FF ".
            out = String.format("%08X X %d: \t", id, len);
        } else {
            out = String.format("%03X   %d: \t", id, len);
        }
        for (int i = 0; i < len; i++) {
            out = out.concat(String.format("%02X ",data[i]));
        }
        return out;
    }
}
