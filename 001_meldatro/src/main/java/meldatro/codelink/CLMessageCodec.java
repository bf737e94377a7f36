package meldatro.codelink;

import java.util.LinkedList;

/**
 * Frames CodeLink messages: STX (0x02), command, argument count, each argument high byte
 * first, and a checksum byte that makes the sum of all bytes after STX zero. Received bytes go
 * in one at a time; complete frames with a good checksum queue up as messages.
 */
public class CLMessageCodec {
    private static final int STX = 0x02;
    private static final int MAX_ARGS = 128;

    private LinkedList<CLMessage> messages = new LinkedList<CLMessage>();
    private int[] frame = new int[3 + 2 * MAX_ARGS + 1];
    private int index = 0;

    public static int[] encodeMessage(CLMessage msg) throws CLExceptions.ValueOutOfRangeException,
            CLExceptions.BufferOverflowException {
        int n = msg.getNumArgs();
        if (n > MAX_ARGS)
            throw new CLExceptions.BufferOverflowException(n + " arguments, at most " + MAX_ARGS);
        if (msg.getCmd() < 0 || msg.getCmd() > 0xFF)
            throw new CLExceptions.ValueOutOfRangeException("Command " + msg.getCmd());
        int[] out = new int[4 + 2 * n];
        out[0] = STX;
        out[1] = msg.getCmd();
        out[2] = n;
        for (int i = 0; i < n; i++) {
            int arg;
            try {
                arg = msg.getArg(i);
            } catch (CLExceptions.ArgIndexOutOfBoundsException e) {
                throw new IllegalStateException(e);
            }
            if (arg < 0 || arg > 0xFFFF)
                throw new CLExceptions.ValueOutOfRangeException("Argument " + i + ": " + arg);
            out[3 + 2 * i] = arg >> 8;
            out[4 + 2 * i] = arg & 0xFF;
        }
        int sum = 0;
        for (int i = 1; i < out.length - 1; i++)
            sum += out[i];
        out[out.length - 1] = (-sum) & 0xFF;
        return out;
    }

    /**
     * Takes one received byte; true when it completed a valid frame.
     */
    public synchronized boolean dataIn(int value) throws CLExceptions.ValueOutOfRangeException {
        if (value < 0 || value > 0xFF)
            throw new CLExceptions.ValueOutOfRangeException("Byte " + value);
        if (index == 0 && value != STX)
            return false;
        if (index == 2 && value > MAX_ARGS) {
            index = 0;
            return false;
        }
        frame[index++] = value;
        if (index < 4 || index < 4 + 2 * frame[2])
            return false;
        index = 0;
        int sum = 0;
        for (int i = 1; i < 4 + 2 * frame[2]; i++)
            sum += frame[i];
        if ((sum & 0xFF) != 0)
            return false;
        CLMessage msg = new CLMessage(frame[2], frame[1]);
        for (int i = 0; i < frame[2]; i++)
            msg.setArg(i, (frame[3 + 2 * i] << 8) | frame[4 + 2 * i]);
        messages.add(msg);
        return true;
    }

    public synchronized int available() {
        return messages.size();
    }

    public synchronized CLMessage getMessage() {
        return messages.poll();
    }
}
