/*
 * Each create method returns an SDU whose data begins with the UDS service id, followed by
 * big-endian parameter bytes. Each parse method reads a response SDU by fixed byte offsets into a
 * small record of public fields. The parsers do not check the response id or the length first;
 * bytes missing at a fixed offset throw ArrayIndexOutOfBoundsException.
 */
package meldatro.uds;

/**
 * Builds the ISO 14229 (UDS) requests of a flash download and parses their responses.
 */
public class UDSMessage {
    private final int reqId, respId;

    public static class DiagResponseRecord {
        public int session, P2CAN, P2EnhancedCAN;
    }

    public static class SecurityResponseRecord {
        public int level;
        public int[] seed;
    }

    public static class RemoteServiceResponseRecord {
        public int id, type;
        public int[] status;
    }

    public static class ResetResponseRecord {
        public int type;
    }

    public static class DownloadRequestResponseRecord {
        public int maxNumberOfBlockLength;
    }

    public static class TransferDataResponseRecord {
        public int blockSequenceCtr;
    }

    public static class RequestTransferExitRecord {
        public int checksum;
    }

    public UDSMessage(int reqId, int respId) {
        this.reqId = reqId;
        this.respId = respId;
    }

    public SDU createDiagRequest(int session) {
        return new SDU(0x10, session);
    }

    public SDU createTPRequest(boolean suppressResponse) {
        // Setting bit 0x80 of the sub-function asks the ECU to suppress its positive response.
        return new SDU(0x3E, suppressResponse ? 0x80 : 0x00);
    }

    public SDU createSecuritySeedRequest() {
        return new SDU(0x27, 0x01);
    }

    public SDU createSecurityKeyRequest(int[] key) {
        return new SDU(concat(new int[] {0x27, 0x02}, key));
    }

    /**
     * RoutineControl: each data value is sent as two bytes, high byte first.
     */
    public SDU createRemoteServiceRequest(int routineId, int controlType, int[] data) {
        int[] out = new int[4 + 2 * data.length];
        out[0] = 0x31;
        out[1] = controlType;
        // For example, routine 0xFF01 with control type 1 and data {0x1234} gives 31 01 FF 01 12
        // 34.
        out[2] = (routineId >> 8) & 0xFF;
        out[3] = routineId & 0xFF;
        for (int i = 0; i < data.length; i++) {
            out[4 + 2 * i] = (data[i] >> 8) & 0xFF;
            out[5 + 2 * i] = data[i] & 0xFF;
        }
        return new SDU(out);
    }

    /**
     * RequestDownload with a four-byte address and a four-byte length.
     */
    public SDU createRequestDownloadRequest(long address, int length) {
        // Byte 0x44 declares the four-byte length and four-byte address. Address bits above 32 are
        // dropped; for example, 0x08004000 is sent as 08 00 40 00.
        return new SDU(0x34, 0x00, 0x44, (int) (address >> 24) & 0xFF, (int) (address >> 16) & 0xFF,
                (int) (address >> 8) & 0xFF, (int) address & 0xFF, (length >> 24) & 0xFF, (length >> 16) & 0xFF,
                (length >> 8) & 0xFF, length & 0xFF);
    }

    public SDU createTransferDataRequest(int blockSequenceCtr, int[] data) {
        // The counter is masked to one byte, so 256 is sent as 0.
        return new SDU(concat(new int[] {0x36, blockSequenceCtr & 0xFF}, data));
    }

    public SDU createRequestTransferExitRequest() {
        return new SDU(0x37);
    }

    public SDU createResetRequest(int type, boolean suppressResponse) {
        return new SDU(0x11, type | (suppressResponse ? 0x80 : 0x00));
    }

    /**
     * Response byte 1 is the session that was entered; a shorter reply leaves both timings 0.
     */
    public DiagResponseRecord parseDiagResponse(SDU sdu) {
        int[] d = sdu.getData();
        DiagResponseRecord r = new DiagResponseRecord();
        r.session = d[1];
        if (d.length >= 6) {
            r.P2CAN = (d[2] << 8) | d[3];
            // The enhanced timeout arrives in units of 10 ms; bytes 00 32 01 F4 give a P2CAN of 50
            // and a P2EnhancedCAN of 500 * 10 = 5000.
            r.P2EnhancedCAN = ((d[4] << 8) | d[5]) * 10;
        }
        return r;
    }

    public SecurityResponseRecord parseSecurityResponse(SDU sdu) {
        SecurityResponseRecord r = new SecurityResponseRecord();
        r.level = sdu.getData()[1];
        // The seed is every byte after the level; a two-byte reply yields an empty seed.
        r.seed = tail(sdu.getData(), 2);
        return r;
    }

    public RemoteServiceResponseRecord parseRemoteServiceResponse(SDU sdu) {
        int[] d = sdu.getData();
        RemoteServiceResponseRecord r = new RemoteServiceResponseRecord();
        r.type = d[1];
        r.id = (d[2] << 8) | d[3];
        // The status holds every byte after the two-byte routine id, and may be empty.
        r.status = tail(d, 4);
        return r;
    }

    public ResetResponseRecord parseResetResponse(SDU sdu) {
        ResetResponseRecord r = new ResetResponseRecord();
        // The mask removes the suppress bit, so a reset that was sent as 0x81 is reported as type
        // 1.
        r.type = sdu.getData()[1] & 0x7F;
        return r;
    }

    /**
     * The length format's high nibble tells how many bytes hold the block length.
     */
    public DownloadRequestResponseRecord parseDownloadRequestResponse(SDU sdu) {
        int[] d = sdu.getData();
        DownloadRequestResponseRecord r = new DownloadRequestResponseRecord();
        // For example, 74 20 0F 02 has nibble 2 and reads two bytes, giving 0x0F02 = 3842; a
        // nibble of 0 leaves the length 0.
        for (int i = 0; i < d[1] >> 4; i++)
            r.maxNumberOfBlockLength = (r.maxNumberOfBlockLength << 8) | d[2 + i];
        return r;
    }

    public TransferDataResponseRecord parseTransferDataResponse(SDU sdu) {
        TransferDataResponseRecord r = new TransferDataResponseRecord();
        // Byte 1 echoes the block counter of the TransferData request.
        r.blockSequenceCtr = sdu.getData()[1];
        return r;
    }

    public RequestTransferExitRecord parseRequestTransferExitResponse(SDU sdu) {
        RequestTransferExitRecord r = new RequestTransferExitRecord();
        // A reply with fewer than three bytes throws here.
        r.checksum = (sdu.getData()[1] << 8) | sdu.getData()[2];
        return r;
    }

    public static String decodeNegativeAcknowledge(int nrc) {
        switch (nrc) {
        case 0x10: return "generalReject";
        case 0x11: return "serviceNotSupported";
        case 0x12: return "subFunctionNotSupported";
        case 0x13: return "incorrectMessageLengthOrInvalidFormat";
        case 0x21: return "busyRepeatRequest";
        case 0x22: return "conditionsNotCorrect";
        case 0x24: return "requestSequenceError";
        case 0x31: return "requestOutOfRange";
        case 0x33: return "securityAccessDenied";
        case 0x35: return "invalidKey";
        case 0x36: return "exceededNumberOfAttempts";
        case 0x37: return "requiredTimeDelayNotExpired";
        case 0x70: return "uploadDownloadNotAccepted";
        case 0x71: return "transferDataSuspended";
        case 0x72: return "generalProgrammingFailure";
        case 0x73: return "wrongBlockSequenceCounter";
        case 0x78: return "requestCorrectlyReceived-ResponsePending";
        case 0x7E: return "subFunctionNotSupportedInActiveSession";
        case 0x7F: return "serviceNotSupportedInActiveSession";
        // An unlisted code is shown in hex, so 0x99 becomes "unknown (0x99)".
        default: return "unknown (0x" + Integer.toHexString(nrc) + ")";
        }
    }

    private static int[] concat(int[] a, int[] b) {
        int[] out = new int[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static int[] tail(int[] d, int from) {
        // If from is past the end, the result is empty, and Math.min keeps the copy's source index
        // within the array.
        int[] out = new int[Math.max(0, d.length - from)];
        System.arraycopy(d, Math.min(from, d.length), out, 0, out.length);
        return out;
    }
}
