/*
 * Fixed-capacity circular FIFO of CAN messages whose methods all synchronize on the buffer itself.
 * push stores at writePtr and pop reads at readPtr, each wrapping to zero at capacity, while len
 * counts held entries; each change to the contents calls notifyAll so threads waiting on the
 * buffer wake.
 */
package meldatro.can;

/**
 * Thread-safe buffer for CAN messages
 */
public class CANMessageBuffer {
    private CANMessage data[];
    private int BUFFER_SIZE;
    private int len, readPtr, writePtr;


    public CANMessageBuffer() {
        this(25);
    }

    public CANMessageBuffer(int bufSize) {
        BUFFER_SIZE = bufSize;
        data = new CANMessage[BUFFER_SIZE];
        clear();

    }

    public synchronized void clear() {
        len = 0;
        readPtr = writePtr = 0;
        notifyAll();

    }

    public synchronized boolean push(CANMessage message) {
        // A full buffer rejects the message and returns false rather than overwriting the oldest
        // entry.
        if (len == BUFFER_SIZE)
            return false;
        data[writePtr] = message;
        len++;
        writePtr++;
        if (writePtr == BUFFER_SIZE)
            writePtr = 0;
        notifyAll();
        return true;
    }

    public synchronized CANMessage pop() {
        CANMessage temp;
        if (len == 0) {
            return null;
        }
        temp = data[readPtr];
        len--;
        readPtr++;
        if (readPtr == BUFFER_SIZE)
            readPtr = 0;
        notifyAll();
        return temp;
    }

    public synchronized CANMessage look() {
        if (len == 0)
            return null;
        return data[readPtr];
    }

    public synchronized int available() {
        return len;
    }
}
