package meldatro.c2oooprog.sim;

/**
 * NewaveProtocolFrame
 * <p/>
 * <p/>
 * setzt die Daten in einen Frame ein
 * Checksumme: Summe aller Bytes vor der Checksumme, als 4 Hex-Zeichen
 */

public class NewaveProtocolFrame {
    /**
     * Header is '>', 2-digit addr, 'X' or 'G', 3-digit length and 4-digit seqno. It is 11 chars
     * only while addr <= 99, seqno <= 9999 and data <= 991 bytes. Length counts seqno, data and
     * checksum. Example: addr 1, seqno 101 and no data give ">01G0080101" + "0240", since the byte
     * sum 576 is 0x240.
     */
    public static String frameCmdReq(boolean fwVersionCmd, int addr, int seqno, byte[] data) {
        byte[] frame;
        String hdr;
        int check = 0;
        if (fwVersionCmd)
            hdr = String.format(">%02dX%03d%04d", addr, 8 + data.length, seqno); // header fuer fwVersion
        else
            hdr = String.format(">%02dG%03d%04d", addr, 8 + data.length, seqno); // header fuer cmd

        frame = new byte[15 + data.length]; // 15 =  header lenght + checksum lenght = 11+4
        // hdr.length() serves as a byte count because the header is ASCII only.
        System.arraycopy(hdr.getBytes(), 0, frame, 0, hdr.length());
        System.arraycopy(data, 0, frame, hdr.length(), data.length);

        for (int i = 0; i < frame.length - 4; i++) { //data may contain valid chars like $ or >
            // Bytes add as signed values; the 16-bit mask keeps the result to four hex digits.
            check += frame[i]; //calculate checksum
        }
        String chk = String.format("%04X", check & 0xFFFF);

        System.arraycopy(chk.getBytes(), 0, frame, frame.length - 4, 4);
        return new String(frame);
    }

    public static String frameReply(int addr, byte[] data) { // data is string
        byte[] frame;
        String hdr;
        int check = 0;
        // Header is '>', addr, 'A' and the length of data plus checksum. It is 7 chars while addr
        // <= 99 and data <= 995 bytes.
        hdr = String.format(">%02dA%03d", addr, 4 + data.length); // header fuer cmd reply
        frame = new byte[11 + data.length]; // 11 =  header lenght + checksum lenght = 7+4
        System.arraycopy(hdr.getBytes(), 0, frame, 0, hdr.length());
        System.arraycopy(data, 0, frame, hdr.length(), data.length);

        for (int i = 0; i < frame.length - 4; i++) { //data may contain valid chars like $ or >
            check += frame[i]; //calculate checksum
        }
        String chk = String.format("%04X", check & 0xFFFF);
        System.arraycopy(chk.getBytes(), 0, frame, frame.length - 4, 4);
        return new String(frame);
    }

    public static String frameAckn(int addr, int err) {
        // Short acknowledge with no length and no checksum; err must be 0..9 to stay one digit.
        return String.format(">%02d%01d", addr, err);
    }

    public static String frameExtAckn(int addr, int err, int cmd, byte[] data) {
        byte[] frame;
        String hdr;
        int check = 0;
        // Header is 6 chars: addr, one-digit err, and cmd as two hex digits (0..0xFF). There is no
        // length field.
        hdr = String.format(">%02d%01d%02X", addr, err, cmd); // header fuer acknowledge
        frame = new byte[10 + data.length]; // 10 = header lenght + checksum lenght = 6+4
        System.arraycopy(hdr.getBytes(), 0, frame, 0, hdr.length());
        System.arraycopy(data, 0, frame, hdr.length(), data.length);

        for (int i = 0; i < frame.length - 4; i++) { // data may contain valid chars like $ or >
            check += frame[i]; // calculate checksum
        }
        String chk = String.format("%04X", check & 0xFFFF);
        System.arraycopy(chk.getBytes(), 0, frame, frame.length - 4, 4);
        return new String(frame);
    }

    public static void main(String[] args) {
        System.out.println("Newave Protocol Frame Format Test");
        System.out.println(frameCmdReq(false, 0x01, 101, new byte[]{})); // no data
        System.out.println(frameCmdReq(true, 0x03, 3023, "1400057600".getBytes()));
        System.out.println(frameReply(5, "EXAMPLE CORP, Sampletown, Nowhereland".getBytes()));
        System.out.println(frameAckn(4, 1));
        System.out.println(frameExtAckn(1, 8, 0xC1, "00057600".getBytes()));
    }
}
