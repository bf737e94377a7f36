/*
 * Contract for a CAN bus driver: bus on/off and baud-rate control, acceptance filters, sending,
 * callback registration, received and transmit-acknowledge message buffers, and a status record
 * refreshed on request.
 */
package meldatro.can;

/**
 * The interface that all CAN drivers should fulfill.
 */
public interface CANDriver {
    boolean goBusOn();

    boolean goBusOff();

    boolean setBaudRate(int baudRate);

    int getNumberOfFilters();

    boolean setAcceptanceFilter(int filter, int code, int code_mask, boolean extended);

    void registerCallBack(CANCallBack cancallback);

    CANMessageBuffer getMessageBuffer();

    boolean sendMessage(CANMessage message);

    void close();

    CANStatusRecord getCANStatusRecord();

    boolean updateStatusRecord();

    CANMessageBuffer getTxAcknowledgeBuffer();

}
