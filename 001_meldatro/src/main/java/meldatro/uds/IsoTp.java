package meldatro.uds;

import meldatro.can.CANCallBack;
import meldatro.can.CANDriver;
import meldatro.can.CANMessage;
import meldatro.tools.RingBuffer;

/**
 * ISO 15765-2 transport on one pair of CAN ids: single frames, first and consecutive frames, and
 * flow control. Frames are only queued by the driver's callback; sending and receiving run on
 * the caller's thread.
 */
public class IsoTp implements CANCallBack {
    private final CANDriver driver;
    private final int txId, rxId, blockSize, stMin;
    private final RingBuffer frames = new RingBuffer(1000);

    /**
     * blockSize and stMin are what this end asks of its peer in its flow control frames.
     */
    public IsoTp(CANDriver driver, int txId, int rxId, int blockSize, int stMin) {
        this.driver = driver;
        this.txId = txId;
        this.rxId = rxId;
        this.blockSize = blockSize;
        this.stMin = stMin;
        driver.registerCallBack(this);
    }

    public void callBack(CANMessage message) {
        if (message.getId() == rxId)
            frames.push(message);
    }

    private int[] nextFrame(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (frames) {
            while (frames.available() == 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return null;
                frames.wait(left);
            }
            return ((CANMessage) frames.pop()).getData();
        }
    }

    private void sendFrame(int... data) {
        driver.sendMessage(new CANMessage(txId, data));
    }

    /**
     * The next complete payload, or null when no frame came within the timeout.
     */
    public int[] receive(long timeoutMs) throws InterruptedException {
        while (true) {
            int[] f = nextFrame(timeoutMs);
            if (f == null)
                return null;
            if (f[0] >> 4 == 0) {
                int[] payload = new int[f[0] & 0x0F];
                System.arraycopy(f, 1, payload, 0, payload.length);
                return payload;
            }
            if (f[0] >> 4 != 1)
                continue; // flow control or a stray consecutive frame
            int[] payload = new int[((f[0] & 0x0F) << 8) | f[1]];
            int len = Math.min(6, payload.length);
            System.arraycopy(f, 2, payload, 0, len);
            int sn = 1, inBlock = 0;
            sendFrame(0x30, blockSize, stMin);
            while (len < payload.length) {
                f = nextFrame(1000);
                if (f == null || f[0] != (0x20 | sn))
                    return null;
                int n = Math.min(7, payload.length - len);
                System.arraycopy(f, 1, payload, len, n);
                len += n;
                sn = (sn + 1) & 0x0F;
                if (++inBlock == blockSize && len < payload.length) {
                    inBlock = 0;
                    sendFrame(0x30, blockSize, stMin);
                }
            }
            return payload;
        }
    }

    /**
     * Sends a payload of up to 4095 bytes; false when the peer's flow control does not come.
     */
    public boolean send(int[] payload) throws InterruptedException {
        if (payload.length <= 7) {
            int[] f = new int[payload.length + 1];
            f[0] = payload.length;
            System.arraycopy(payload, 0, f, 1, payload.length);
            sendFrame(f);
            return true;
        }
        int[] f = new int[8];
        f[0] = 0x10 | (payload.length >> 8);
        f[1] = payload.length & 0xFF;
        System.arraycopy(payload, 0, f, 2, 6);
        sendFrame(f);
        int sent = 6, sn = 1;
        while (sent < payload.length) {
            int[] fc = nextFrame(1000);
            if (fc == null)
                return false;
            if (fc[0] != 0x30)
                continue;
            int bs = fc[1], st = fc[2] <= 0x7F ? fc[2] : 1;
            for (int i = 0; sent < payload.length && (bs == 0 || i < bs); i++) {
                if (st > 0)
                    Thread.sleep(st);
                int n = Math.min(7, payload.length - sent);
                f = new int[n + 1];
                f[0] = 0x20 | sn;
                System.arraycopy(payload, sent, f, 1, n);
                sendFrame(f);
                sent += n;
                sn = (sn + 1) & 0x0F;
            }
        }
        return true;
    }
}
