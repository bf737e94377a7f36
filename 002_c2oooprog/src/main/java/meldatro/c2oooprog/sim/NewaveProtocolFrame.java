/*
 * Builds and parses the ASCII frames of a serial programming protocol. Static methods assemble
 * command, request, reply and acknowledge frames; all but the short acknowledge end in four hex
 * digits of a 16-bit byte sum. An instance wraps them with its fixed address and the download
 * sequence number. Receiving runs one char at a time through decoderIn, a state machine whose
 * progress lives in a shared DecoderRecord, and yields a DecodedMessage once a short acknowledge
 * or a full frame is in. The caller then picks a decode method on that message to parse the body
 * into sequence number, command and 16-bit words.
 */
package meldatro.c2oooprog.sim;

/*
 * 
 * Implements the frame encoding and decoding of the protocol.
 * Generates request/command/reply frames and parses received frames.
 * CRC calculation and CRC checking
 * 
 */

public class NewaveProtocolFrame {
	/**
	 * Acknowledge codes are sent as one digit after the address. The decoder accepts '0' to '2' as
	 * acknowledge types, and getAckn maps them back to these values.
	 */
	public static final int ACKN_NA = 0;
	public static final int ACKN_OK = 1;
	public static final int ACKN_CRCERROR = 2;
	/**
	 * Sequence number put into every request and command this class encodes. The decode methods
	 * reject frames carrying any other value. It is written and parsed as four decimal digits, not
	 * hex.
	 */
	private static final int xidDownload = 3023;
	/**
	 * Written as two digits into every frame the encode methods build, so it must stay within
	 * 0..99.
	 */
	private int address = 1;
	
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
	
	/**
	 * Builds '>', the two-digit address, 'A' and a three-digit length counting the data and the
	 * four checksum chars, followed by the data and the checksum. There is no sequence number, so
	 * the header is 7 chars and the array holds 7 + data + 4 bytes. Example: addr 5 and data
	 * "0001" give ">05A008" + "0001" + "023D", since the byte sum 573 is 0x23D.
	 */
	public static String frameReply(int addr, byte[] data){
		String s=String.format(">%02dA", addr);
		int count = 4+data.length;
		s+=String.format("%03d", count);
		byte[] b = new byte[11+data.length];
		System.arraycopy(s.getBytes(), 0, b, 0, s.length());
		System.arraycopy(data, 0, b, s.length(), data.length);
		
		int sum=0;
		// Same checksum as frameCmdReq: every byte before the four reserved slots.
		for (int i=0; i<b.length-4; i++) {
			sum+=b[i];
		}
		
		String crcS = String.format("%04X", sum & 0x0ffff);
		System.arraycopy(crcS.getBytes(), 0, b, b.length-4, 4);
		return new String(b);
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
	
	public NewaveProtocolFrame(int address){
		this.address = address;
	}

	public int getAddress() {
		return address;
	}

	/**
	 * Turns the command and each data value into four uppercase hex digits, and each value must
	 * lie in 0..0xFFFF to stay four digits. These are sent as a 'G' frame with the download
	 * sequence number. Example: cmd 0x2002 with data {0x10, 0x20} gives the body "200200100020",
	 * framed for address 1 as ">01G0203023" + body + checksum.
	 */
	public String encodeProgRequest(int cmd, int data[]) {
		String s;
		s=String.format("%04X", cmd);
		for (int i=0; i<data.length; i++) {
			s=s.concat(String.format("%04X", data[i]));
		}
		return frameCmdReq(false, address, xidDownload, s.getBytes());
	}

	/**
	 * Same body as encodeProgRequest, but framed by frameReply with no sequence number;
	 * decodeProgResponse reads it back.
	 */
	public String encodeProgResponse(int cmd, int data[]) {
		String s;
		s=String.format("%04X", cmd);
		for (int i=0; i<data.length; i++) {
			s=s.concat(String.format("%04X", data[i]));
		}
		return frameReply(address, s.getBytes());
	}

	/**
	 * Same body as encodeProgRequest, but sent as an 'X' frame, the type
	 * decodeProgEndSessionCommand accepts.
	 */
	public String encodeProgCommand(int cmd, int data[]) {
		String s;
		s=String.format("%04X", cmd);
		for (int i=0; i<data.length; i++) {
			s=s.concat(String.format("%04X", data[i]));
		}
		return frameCmdReq(true, address, xidDownload, s.getBytes());
	}

	/**
	 * Short acknowledges carry no checksum; ACKN_OK marks positive and ACKN_NA negative.
	 */
	public String encodeProgPositiveAckn(){
		return frameAckn(address, ACKN_OK);
	}
	
	public String encodeProgNegativeAckn(){
		return frameAckn(address, ACKN_NA);
	}
	
	/* 
	 * Decoder implementation
	 */
	
	private class DecoderRecord {
		/**
		 * Parser state kept between decoderIn calls. crc is the running byte sum from '>' on.
		 * section is the frame part being read: 0 idle, 1 address, 2 type, 3 length, 4 data, 5
		 * checksum. index counts chars within that part.
		 */
		private int crc;
		private int length;
		private int index;
		private int section;
		private byte[] crcS;
		private int addr;
		private boolean crcOK;
		private byte type;
		/**
		 * Sized length - 4 once the length is read; for 'G' and 'X' frames it holds the sequence
		 * number followed by the body.
		 */
		private byte[] data;
	}
	
	/**
	 * One record serves all decoderIn calls, so one byte stream feeds each instance; the methods
	 * touching it are synchronized.
	 */
	private DecoderRecord decoderRecord = new DecoderRecord();
	
	/**
	 * Returns to idle, where section 0 drops every byte until the next '>'. type and data keep
	 * their values until the next frame overwrites them.
	 */
	public synchronized void resetDecoder(){
		decoderRecord.crc = 0;
		decoderRecord.crcS = new byte[4];
		decoderRecord.length = 0;
		decoderRecord.index = 0;
		decoderRecord.section=0;
		decoderRecord.addr = 0;
		decoderRecord.crcOK = false;
	}
	
	/**
	 * Holds a received frame's type char and its body bytes. xid, cmd and data are set only when a
	 * decode method parses rawdata.
	 */
	public class DecodedMessage {
		private byte type;
		private int xid;
		private int cmd;
		private int[] data;
		private byte[] rawdata = new byte[0];
		public DecodedMessage(byte type, byte[] rawdata) {
			this.type = type;
			this.rawdata = rawdata;
		}
		public boolean isAckn(){
			return 	(type == (byte) '0') ||
					(type == (byte) '1') ||
					(type == (byte) '2');
		}
		public boolean isNegAckn(){
			return 	(type == (byte) '0') ||
					(type == (byte) '2');
		}
		public boolean isRequest(){
			return 	(type == (byte) 'G');
		}
		public boolean isCommand(){
			return 	(type == (byte) 'X');
		}
		public boolean isResponse(){
			return 	(type == (byte) 'A');
		}
		/**
		 * For types '0'..'2' this yields 0..2, matching the ACKN constants; other types give other
		 * numbers, e.g. 'A' gives 17.
		 */
		public int getAckn(){
			return type - '0';
		}
		public int getCmd() {
			return cmd;
		}
		public int[] getData() {
			return data;
		}
		
		private boolean decodeProgCommand(){
			if (!isCommand()) return false;
			if (xid != xidDownload) {
				return false;
			}
			return true;
		}
		
		/**
		 * Accepts a 'G' frame only if its sequence number is the download one. The parse must run
		 * first because only it sets xid. On success getCmd and getData return the parsed values.
		 */
		public boolean decodeProgRequest(){
			if (!isRequest()) return false;
			if (!decodeProgRequestOrCommand()) return false;
			if (xid != xidDownload) {
				return false;
			}
			return true;
		}
		
		public boolean decodeProgEndSessionCommand(){
			if (!isCommand()) return false;
			if (!decodeProgRequestOrCommand()) return false;
			if (xid != xidDownload) {
				return false;
			}
			return true;
		}
		
		/**
		 * Reads rawdata as four decimal digits of sequence number, four hex digits of command and
		 * any number of four-hex-digit words. Example: "302320020010" gives xid 3023, cmd 0x2002
		 * and data {0x10}. A body shorter than 8, or one whose tail is not a multiple of 4, fails
		 * before any field is set.
		 */
		private boolean decodeProgRequestOrCommand(){
			if (rawdata.length<8) return false;
			int count = rawdata.length-8;
			if (count%4 != 0) return false;
			String s = new String(rawdata);
			try {
				xid = Integer.parseInt(s.substring(0,4), 10);
				cmd = Integer.parseInt(s.substring(4,8), 16);
				data = new int[count/4];
				for (int i=0; i<data.length; i++) {
					data[i] = Integer.parseInt(s.substring(8+i*4,8+(i+1)*4), 16);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * A reply body has four hex digits of command and then four-hex-digit words, with no
		 * sequence number; e.g. "200000000001" gives cmd 0x2000 and data {0, 1}.
		 */
		public boolean decodeProgResponse(){
			if (!isResponse()) return false;
			if (rawdata.length<4) return false;
			int count = rawdata.length-4;
			if (count%4 != 0) return false;
			String s = new String(rawdata);
			try {
				cmd = Integer.parseInt(s.substring(0,4), 16);
				data = new int[count/4];
				for (int i=0; i<data.length; i++) {
					data[i] = Integer.parseInt(s.substring(4+i*4,4+(i+1)*4), 16);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		@Override
		public String toString() {
			return "Type: "+type+" Rawdata: " + new String(rawdata);
		}
	}
	
	/**
	 * Takes one received char and returns a message when a frame completes, otherwise null. A '>'
	 * anywhere, even inside the data part, drops any partial frame and starts a new one with the
	 * sum set to '>'. A bad digit or type char returns the parser to idle, and chars outside a
	 * frame are ignored.
	 */
	public synchronized DecodedMessage decoderIn(int data){
		if (data=='>') {
			resetDecoder();
			decoderRecord.section=1;
			decoderRecord.index=0;
			decoderRecord.crc=data;
			return null;
		}
		switch (decoderRecord.section){
		case 0:
			break;
		case 1:	// get address
			decoderRecord.crc+=data;
			if (data<'0' || data>'9'){
				resetDecoder();
				break;
			}
			// Two decimal digits build the address, e.g. '0' then '7' give 7.
			decoderRecord.addr = (decoderRecord.addr*10)+(data-'0');
			decoderRecord.index++;
			if (decoderRecord.index==2) {
				decoderRecord.index=0;
				decoderRecord.section=2;
			}
			break;
		case 2: // get type
			decoderRecord.crc+=data;
			if ((data=='X') || (data=='G') || (data=='A')){
				decoderRecord.type = (byte)data;
				decoderRecord.index=0;
				decoderRecord.section=3;
				break;
			}
			// A short acknowledge ends at its type char, so it is returned at once with an empty
			// body and no checksum check.
			if ((data>='0') && (data<='2')){
				decoderRecord.type = (byte)data;
				return new DecodedMessage(decoderRecord.type, new byte[0]);			
			}
			resetDecoder();
			break;
		case 3: // get length
			decoderRecord.crc+=data;
			if (data<'0' || data>'9'){
				resetDecoder();
				break;
			}
			// Three digits give the length, which counts the data part plus the four checksum
			// chars. For example, "012" leaves 8 data bytes: the sequence number and command of a
			// request without words.
			decoderRecord.length = (decoderRecord.length*10)+(data-'0');
			decoderRecord.index++;
			if (decoderRecord.index==3) {
				decoderRecord.index=0;
				// A length below 4 leaves no room for the checksum, so the frame is dropped.
				// Exactly 4 means no data and goes straight to the checksum.
				if (decoderRecord.length < 4) {
					resetDecoder();
					break;
				} else if (decoderRecord.length == 4) {
					decoderRecord.data = new byte[0];
					decoderRecord.section=5;
				} else {
					decoderRecord.data = new byte[decoderRecord.length-4];
					decoderRecord.section=4;
				}
			decoderRecord.data = new byte[decoderRecord.length-4];
			}
			break;
		case 4: // get data
			decoderRecord.crc+=data;
			decoderRecord.data[decoderRecord.index]=(byte)data;
			decoderRecord.index++;
			if (decoderRecord.index == decoderRecord.length-4) {
				decoderRecord.index=0;
				decoderRecord.section=5;
			}
			break;
		case 5: // get crc
			// Checksum chars are stored but not added to the sum.
			decoderRecord.crcS[decoderRecord.index]=(byte) data;
			decoderRecord.index++;
			if (decoderRecord.index==4) {
				String s=new String(decoderRecord.crcS);
				// The running sum is formatted as uppercase hex and compared with the received
				// chars, ignoring case.
				String s1 = String.format("%04X", decoderRecord.crc);
				decoderRecord.crcOK = (s.toLowerCase().equals(s1.toLowerCase()));
				decoderRecord.section=0; // the frame is complete; wait for the next '>'
				// the message is passed on regardless of the CRC check result
				return new DecodedMessage(decoderRecord.type, decoderRecord.data);
			}
			break;
		}
		return null;
	}

	/**
	 * Prints sample frames of each kind for inspection.
	 */
	public static void main(String args[]) {
		System.out.println("Newave Protocol Frame Format Test");
		System.out.println(frameCmdReq(false, 1, 101, new byte[0]));
		System.out.println(frameCmdReq(true, 3, 3023, "1400057600".getBytes()));
		System.out.println(frameReply(5, "EXAMPLE CORP, Sampleville, Exampleland".getBytes()));
		System.out.println(frameAckn(4, ACKN_OK));
		System.out.println(frameExtAckn(1, 8, 0xc1, "00057600".getBytes()));
		System.out.println(frameCmdReq(true, 90, 3023, "2100.00000000NW24083 PS ".getBytes()));
	}
	
}
