package meldatro.can;

/**
 * To be fulfilled by your app to determine how to handle any CAN messages
 * @see CANSimDriver
 */
public interface CANCallBack {
    /**
     * In the simulator, called from the receive thread once per message popped.
     */
    void callBack(CANMessage message);
}
