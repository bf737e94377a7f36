package meldatro.tools;

/**
 * Thread-safe FIFO of objects; a push wakes the threads waiting on the buffer.
 */
public class RingBuffer {
    private Object data[];
    private int len, readPtr, writePtr;

    public RingBuffer() {
        this(100);
    }

    public RingBuffer(int bufSize) {
        data = new Object[bufSize];
    }

    /**
     * A full buffer drops the object and returns false.
     */
    public synchronized boolean push(Object obj) {
        if (len == data.length)
            return false;
        data[writePtr] = obj;
        len++;
        writePtr = (writePtr + 1) % data.length;
        notifyAll();
        return true;
    }

    public synchronized Object pop() {
        if (len == 0)
            return null;
        Object temp = data[readPtr];
        data[readPtr] = null;
        len--;
        readPtr = (readPtr + 1) % data.length;
        notifyAll();
        return temp;
    }

    public synchronized int available() {
        return len;
    }
}
