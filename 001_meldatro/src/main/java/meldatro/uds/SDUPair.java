package meldatro.uds;

/**
 * A request and its response; the response is null when none came in time.
 */
public class SDUPair {
    public SDU reqSDU;
    public SDU respSDU;

    SDUPair(SDU reqSDU, SDU respSDU) {
        this.reqSDU = reqSDU;
        this.respSDU = respSDU;
    }
}
