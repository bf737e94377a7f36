package meldatro.can;

/**
 * Struct that a {@link CANDriver} can keep system status info in
 */
public class CANStatusRecord {
    /**
     * Internal state of the CAN interface
     */
    public enum Status {
        UNKNOWN, ERROR_ACTIVE, ERROR_PASSIVE, BUS_OFF
    }

    private Status status = Status.UNKNOWN;
    private int txErrorCtr = 0;
    private int rxErrorCtr = 0;

    public synchronized void setStatus(Status s) {
        status = s;
        // Wakes one thread waiting on this record's monitor.
        notify();
    }

    public Status getStatus() {
        return status;
    }

    public void setTxErrorCtr(int ctrVal) {
        txErrorCtr = ctrVal;
    }

    public int getTxErrorCtr() {
        return txErrorCtr;
    }

    public void setRxErrorCtr(int ctrVal) {
        rxErrorCtr = ctrVal;
    }

    public int getRxErrorCtr() {
        return rxErrorCtr;
    }


}
