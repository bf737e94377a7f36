package meldatro.can;

import meldatro.serial.ManagedSerialPort;
import meldatro.serial.SerialPortClient;
import meldatro.serial.SerialPortManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Driver for an adapter that speaks an ASCII line protocol over a serial port. Use getPort to get
 * one shared instance per port name. The instance is its own default callback, so received frames
 * go into CANin until another callback is registered.
 */
public class JLawicel implements SerialPortClient, CANDriver, CANCallBack {
	/**
	 * Keyed by port name. Entries are added by getPort and never removed in this class.
	 */
	private final static Map<String, JLawicel> portMap = new HashMap<String, JLawicel>();

	private String portName;
	private ManagedSerialPort serialPort;
	private CANCallBack regCANCallBack;

	private boolean isBusOn = false;
	private int busStatus = 0;
	
	private int ac01, ac23; // acceptance filter codes
	private int am01, am23; // acceptance filter masks
	
	private final int INPUT_BUF_LEN = 50;
	private byte inputBuffer[] = new byte[INPUT_BUF_LEN];
	private int inputBufferLength = 0; // the number of bytes in the buffer

	private CANMessageBuffer CANin = new CANMessageBuffer();

	private CANStatusRecord canStatusRecord = new CANStatusRecord();

	private CANMessageBuffer CANTxAck = new CANMessageBuffer();

	private Timer timer; // simple timeout timer, made by open

	private Watchdog wd;

	/**
	 * Written by parseCommand from the serial input side and polled by waitForAcknowledge. Every
	 * command method sets it to 0 right before sending, so a stale reply cannot count for the new
	 * command.
	 */
	private volatile int acknowledge = 0; // -1 no, 0 still waiting, 1 yes

	private Timer statusTimer; // status polling timer, made by open
	
	private StatusMonitor sm;
	
	/**
	 * Left-pads with zeros to ml digits. A longer value is not truncated. Example: (0x1f, 4) gives
	 * "001f".
	 */
	private String longToHexString(long l, int ml) {
		String s = Long.toHexString(l);
		int len = s.length();

		for (int i = 0; i < (ml - len); i++) {
			s = "0".concat(s);
		}
		return s;
	}

	/**
	 * status register masks
	 */
	final static int RX_FIFO_FULL = 1;
	final static int TX_FIFO_FULL = 2;
	final static int ERROR_WARNING = 4;
	final static int DATA_OVERRUN = 8;
	final static int ERROR_PASSIVE = 32;
	final static int ARBITRATION_LOST = 64;
	final static int BUS_ERROR = 128;
	
	// Private CONSTRUCTOR
	private JLawicel(String portName) {
		regCANCallBack = this;
		this.portName = portName;
		isBusOn = false;
	}

	/**
	 *
	 *
	 * @return the buffer of received messages
	 */
	public CANMessageBuffer getMessageBuffer() {
		return CANin;
	}

	/**
	 *
	 *
	 * @return null on error, parsed message on success
	 */
	private CANMessage decodeString(String inStr) {
		CANMessage msg = null;

		String type = inStr.substring(0, 1);
		if ("t".equals(type)) {
			try {
				int id = Integer.parseInt(inStr.substring(1, 4), 16);
				int datasize = Integer.parseInt(inStr.substring(4, 5));
				int[] data = new int[datasize];
				for (int i = 0; i < datasize; i++) {
					data[i] = Integer.parseInt(inStr.substring(i * 2 + 5,
							i * 2 + 7), 16);
				}
				msg = new CANMessage(id, data);
				msg.setExtended(false);
			} catch (NumberFormatException e) {
				System.out.println("Number format exception!");
			}
		} else if ("T".equals(type)) {

			try {
				int id = Integer.parseInt(inStr.substring(1, 9), 16);
				int datasize = Integer.parseInt(inStr.substring(9, 10));
				int[] data = new int[datasize];
				for (int i = 0; i < datasize; i++) {
					data[i] = Integer.parseInt(inStr.substring(i * 2 + 10,
							i * 2 + 12), 16);
				}
				msg = new CANMessage(id, data);
				msg.setExtended(true);
			} catch (NumberFormatException e) {
				System.out.println("Number format exception!");
			}
		}

		return msg;
	}

	/**
	 * Zero-pads to len digits. Example: (0x7, 3) gives "007".
	 */
	private String toHexString(int i, int len) {
		String s = Integer.toHexString(i);
		int sl = s.length();
		for (int j = 0; j < (len - sl); j++) {
			s = "0".concat(s);
		}
		return s;
	}

	/**
	 * Converts a CANMessage to a String command for CAN-USB
	 *
	 * @param m
	 *            CANMessage to encode
	 * @return the encoded string
	 */
	private String encodeToString(CANMessage m) {
		String s;

		if (!m.isExtended()) {
			s = "t".concat(toHexString(m.getId(), 3));
		} else {
			s = "T".concat(toHexString(m.getId(), 8));
		}

		s = s.concat(toHexString(m.getData().length, 1));

		for (int i = 0; i < m.getData().length; i++) {
			s = s.concat(toHexString(m.getData()[i], 2));
		}

		return s;
	}

	/**
	 * Try to open the serial port using the given settings
	 *
	 * @param portName
	 * @param baudRate
	 * @return true if opened successfully, false otherwise
	 */
	private boolean openSerial(String portName, int baudRate) {
		serialPort = SerialPortManager.getPort(portName);
		if (serialPort != null) {
			// connection opened...
			try {
				serialPort.open(baudRate, 8, 1, 0, this);
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("Could not open port because "
						+ e.getMessage());
				return false;
			}
		} else {
			System.out.println("Problem opening COM port: " + portName);
			serialPort = null;
			return false;
		}

		return true;
	}

	/**
	 * Parses the input byte by byte
	 */
	public boolean serialPortInputParser(int in) {
		if (saveIncoming(in)) {
			parseCommand();
			clearBuffer();
		}
		return false;
	}

	private boolean sendSerialString(String s) {
		try {
			serialPort.write(s.getBytes());

		} catch (IOException e) {
			System.err.println("OutputStream write error: " + e);
			return false;
		}
		return true;
	}

	/**
	 *
	 * @param in
	 * @return true if carriage return '\r' or BEL received, false otherwise
	 */
	private boolean saveIncoming(int in) {
		if (inputBufferLength < INPUT_BUF_LEN) {
			inputBuffer[inputBufferLength] = (byte) in;
			inputBufferLength++;
		}
		if ((in == '\r') || (in == 0x07)) { // termination char
			return true;
		} else
			return false;
	}

	/**
	 * Handles a complete response line received from the adapter
	 */
	private void parseCommand() {
		byte command = inputBuffer[0];
		String decoded = new String(inputBuffer).substring(0, inputBufferLength);

		switch (command) {
		case 'F':
			// F - Read status flags
			busStatus = Integer.parseInt(decoded.substring(1, 3),16);
			// A zero status means error-active. BUS_ERROR takes precedence over
			// ERROR_PASSIVE.
			if(busStatus != 0)
			{
				if((busStatus & RX_FIFO_FULL) != 0)
				{
				}
				if((busStatus & DATA_OVERRUN) != 0)
				{
				}
				
				// tx fifo full?
				if((busStatus & TX_FIFO_FULL) != 0)
				{
				}
				//error warning
				if((busStatus & ERROR_WARNING) != 0)
				{
				}
				if((busStatus & ARBITRATION_LOST) != 0)
				{
				}
				if((busStatus & BUS_ERROR) != 0)
				{
					canStatusRecord.setStatus(CANStatusRecord.Status.BUS_OFF);
				}
				else if((busStatus & ERROR_PASSIVE) != 0)
				{
					canStatusRecord.setStatus(CANStatusRecord.Status.ERROR_PASSIVE);
				}
				else
				{
					canStatusRecord.setStatus(CANStatusRecord.Status.ERROR_ACTIVE);
				}
			}
			else
			{
				canStatusRecord.setStatus(CANStatusRecord.Status.ERROR_ACTIVE);
			}
			acknowledge = 1;
			break;
		case 'T':
		case 't':
			// T/t - received extended/standard frame
			CANMessage c = decodeString(decoded);
			if (c != null) {
				// data received
				c.setRxTimeStampToCurrent();
				regCANCallBack.callBack(c);
			}
			break;
		// An empty line is the adapter's OK for commands such as O, C, S, M, m and the ping.
		case '\r':
			// \r - OK
			acknowledge = 1;
			break;
		case 'Z':
		// Reply to a t/T transmit command.
		case 'z':
			// Z/z - frame transmitted
			acknowledge = 1;
			break;
		case 'N':
			// Serial Number
			System.out.println("Got Serial number.");
			acknowledge = 1;
			break;
		case 'V':
			// Version number
			System.out.println("Got Version number.");
			acknowledge = 1;
			break;
		// BEL marks a rejected command. It also makes pingAdapter fail.
		case 0x07:
			// BEL - error
			acknowledge = -1;
			break;
		default:
			System.out.println("Unknown command: " + command);
			acknowledge = -1;
		}
	}

	private void clearBuffer() {
		inputBufferLength = 0;
	}

	/**
	 * Wait for response for 5sec, then return with error... Ok or error
	 * messages are returned by CAN-USB at process ending explicitly!!! Do NOT
	 * forget to Ack every command when creating functions (closeConnection,
	 * openConnection, etc).
	 *
	 * @return true if Ok was received
	 */
	private boolean waitForAcknowledge() {

		wd.reset();

		try {
			while ((!wd.hasExpired()) && (acknowledge == 0)) {
				Thread.yield();
			}
		} catch (NullPointerException e) {
		}

		if (acknowledge == 0) {
			System.out.println("Response timeout!");
		} else if (acknowledge == -1) {
			
		}

		return (acknowledge == 1);
	}

	/***
	 *
	 * @param m
	 * @return true on success
	 */
	public synchronized boolean sendMessage(CANMessage m) {
		if (isBusOn == false)
			return false;

		acknowledge = 0;
		sendSerialString(encodeToString(m) + "\r");
		if (waitForAcknowledge()) {
			m.setRxTimeStampToCurrent();
			CANTxAck.push(m);
			return true;
		}
		return false;
	}

	/**
	 *
	 * @param baudrate
	 *            in b/s
	 * @return true on success, false otherwise
	 */
	public synchronized boolean setBaudRate(int baudrate) {
		String s = null;

		switch (baudrate) {
		case 10000:
			s = "S0\r";
			break;
		case 20000:
			s = "S1\r";
			break;
		case 50000:
			s = "S2\r";
			break;
		case 100000:
			s = "S3\r";
			break;
		case 125000:
			s = "S4\r";
			break;
		case 250000:
			s = "S5\r";
			break;
		case 500000:
			s = "S6\r";
			break;
		case 800000:
			s = "S7\r";
			break;
		case 1000000:
			s = "S8\r";
			break;
		}

		if (s != null) {
			acknowledge = 0;
			sendSerialString(s);
			return waitForAcknowledge();

		} else {
			return false;
		}
	}

	/**
	 *
	 * @return true on success, false otherwise
	 */
	private synchronized boolean openConnection() {
		if (isBusOn == false) {
			acknowledge = 0;
			sendSerialString("O\r");
			isBusOn = waitForAcknowledge();
			if (isBusOn) {
				getStatus();
			}
		}
		return isBusOn;
	}

	/**
	 *
	 * @return true on success, false otherwise
	 */
	private synchronized boolean closeConnection() {
		if (isBusOn) {
			acknowledge = 0;
			sendSerialString("C\r");
			isBusOn = !waitForAcknowledge();
		}
		return !isBusOn;
	}

	private synchronized boolean pingAdapter() {
			acknowledge = 0;
			sendSerialString("\r");
			return waitForAcknowledge();
	}

	/**
	 *
	 * @return true on success, false otherwise
	 */
	private synchronized boolean getStatus() {
		acknowledge = 0;
		sendSerialString("F\r");
		return waitForAcknowledge();
	}

	/**
	 * MUST be sent before opening a connection....
	 *
	 * @param ac0
	 * @param ac1
	 * @param am0
	 * @param am1
	 *
	 * @return true on success, false otherwise
	 */
	public synchronized boolean setMasks(int ac0, int ac1, int am0, int am1) {
		String s;

		if (isBusOn)
			return false;

		s = "M".concat(longToHexString(ac0, 4)).concat(longToHexString(ac1, 4))
				.concat("\r");
		String sm = "m".concat(longToHexString(am0, 4)).concat(
				longToHexString(am1, 4)).concat("\r");

		System.out.print(s);

		acknowledge = 0;
		sendSerialString(s);
		if (waitForAcknowledge()) {
			System.out.print(sm);
			acknowledge = 0;
			sendSerialString(sm);
			return waitForAcknowledge();
		} else {
			return false;
		}

	}

	/**
	 * Default all-pass filter is open
	 *
	 * @see #open(int, int, int, int, int)
	 * @param baudRate
	 * @return true on success, false otherwise
	 */
	public boolean open(int baudRate) {
		// Very simple filter... Considering all incoming CAN frames valid
		return open(baudRate, 0x00000000, 0x0000, 0xffff, 0x0000);
	}

	/**
	 * @param baudRate
	 * @param ac0
	 * @param ac1
	 * @param am0
	 * @param am1
	 * @return true on success, false otherwise
	 */
	public boolean open(int baudRate, int ac0, int ac1, int am0, int am1) {

		if (isBusOn)
			return false;

		///////////////////////////// Clear input buffer
		CANin.clear();

		// Watch-dog timer used during communication with CAN-USB adapter
		// Period 1 sec
		// close() cancels the timers, so each open makes its own
		timer = new Timer();
		statusTimer = new Timer();
		wd = new Watchdog();
		wd.configure(5);
		// Delay 0 and period 1000 ms, so the counter advances once per second.
		timer.schedule(wd, 0, 1000);

		// OPEN SERIAL PORT
		if (!openSerial(portName, 115200)) {
			System.out.println("Unable to open COM port: " + portName);
			close(); // the port and the watchdog timer are released again
			return false;
		}

		/** Ping... If response timeout -> adapter is not present */
		if (!pingAdapter()) {
			System.out.println("No response from CAN-USB adapter.");
			close();
			return false; // no point in continuing
		}

		//make sure channel is closed
		closeConnection();

		// Set bitrate
		if (!setBaudRate(baudRate)) {
			System.out.println("Unable to set baud-rate.");
			close();
			return false;
		}

		// SET MASKS....
		if (!setMasks(ac0, ac1, am0, am1)) {
			System.out.println("Unable to set masks.");
			close();
			return false;
		}
		
		//set filter codes
		ac01 = ac0;
		ac23 = ac1;
		
		//set masks
		am01 = am0;
		am23 = am1;

		sm = new StatusMonitor();
		// The first poll runs after 1 s, then every 1 s. Each poll sends "F" and waits for its
		// reply.
		statusTimer.schedule(sm, 1000, 1000);

		return true;
	}

	/**
	 * Opens the bus for data transfers
	 *
	 * @return true if successful, false otherwise
	 */
	public boolean goBusOn() {
		return openConnection();
	}

	/**
	 * Closes the bus for data transfers
	 *
	 * @return true if bus-off
	 */
	public boolean goBusOff() {
		return closeConnection();
	}

	/**
	 * @return the number of acceptance filters
	 */
	public int getNumberOfFilters() {
		return 2;
	}
	
	/**
	 * Sets the filter mask and filter code, then reopens the channel
	 * @param filterIdx
	 *            0 or 1 for CAN-USB
	 * @param code
	 * @param mask
	 * @param is_extended
	 *            true - accept only extended frames
	 * @return true if successful, false otherwise
	 */
	public boolean setAcceptanceFilter(int filterIdx, int code, int mask,
			boolean is_extended) {
		mask = (~mask) & (0x1fffffff);

		if (filterIdx == 0) {
			if (is_extended) {
				ac01 = (code >> 13) & 0x0000ffff;
				am01 = (mask >> 13) & 0x0000ffff;
			} else {
				ac01 = (code << 5) & 0x0000ffff;
				am01 = ((mask << 5) & 0x0000ffff) | 0x0000001f;

				am23 = am23 | 0x0000000f;
			}
		} else if (filterIdx == 1) {
			if (is_extended) {
				ac23 = (code >> 13) & 0x0000ffff;
				am23 = (mask >> 13) & 0x0000ffff;
			} else {
				ac23 = (code << 5) & 0x0000ffff;
				am23 = (mask << 5) & 0x0000ffff;
			}
		} else {
			return false;
		}

		if (!closeConnection()) {
			System.out.println("Unable to close!");
		}
		if (setMasks(ac01, ac23, am01, am23) == false) {
			System.out.println("Masks problem");
			return false;
		}
		
		boolean opened = openConnection();
		
		if (opened == false) {
			System.out.println("Unable to open!");
		}
		return opened;
	}

	/**
	 * closes the can connection this has to be the last method to invoke.
	 * (clean up)
	 */
	public void close() {
		if (statusTimer != null) {
			statusTimer.cancel();
		}
		
		if (serialPort != null) {
			//first try to close CAN bus
			closeConnection();

			//close serial port
			try {
				serialPort.close();
				serialPort = null;
			} catch (IOException e) { 
				e.printStackTrace();
			}
		}

		// close watchdog
		if (wd != null) {
			//signal to stop
			wd.stopRequest = true;
			
			while(wd.stopRequest);
			
			wd = null;
		}

		if (timer != null) {
			timer.cancel();
		}

		System.out.println("CANUSB CLOSED");
	}

	/**
	 * Default sink. Once registerCallBack installs another callback, CANin stops filling.
	 */
	public void callBack(CANMessage msg) {
		CANin.push(msg);

	}

	public void registerCallBack(CANCallBack canCB) {
		regCANCallBack = canCB;
	}

	public CANStatusRecord getCANStatusRecord() {
		return canStatusRecord;
	}

	public CANMessageBuffer getTxAcknowledgeBuffer() {
		return CANTxAck;
	}

	/**
	 * Updates the CAN status record (synchronous)
	 * -for CAN-USB connection - could be very slow since whole serial comm. could be involved
	 * @return true if the status request was acknowledged
	 */
	public boolean updateStatusRecord() {
		return getStatus();
	}

	/** Return a driver handle for the specified CAN interface (port) name.
	 * There can be multiple instances of the driver running, if it is used for communication with
	 * multiple CAN interfaces (CAN-USB adapters).
	 *
	 * @param portName
	 * @return a driver instance relevant for that specific CAN interface
	 */
	public static synchronized JLawicel getPort(String portName) {
		
		JLawicel p = portMap.get(portName);
		if (p == null) {
			p = new JLawicel(portName);
			portMap.put(portName, p);
		}
		
		return p;
	}
	
	//---------------------------------------------------------------------------
	private class Watchdog extends TimerTask {
		volatile boolean stopRequest = false;
		int timeout;
		volatile int counter;

		public void configure(int seconds) {
			timeout = seconds;
			counter = 0;
		}

		public void reset() {
			counter = 0;
		}

		public boolean hasExpired() {
			return ((counter == timeout) ? true : false);
		}

		/**
		 * Clearing stopRequest after cancel() is the signal that close() waits for.
		 */
		public void run() {
			if(stopRequest)
			{
				cancel();
				
				//signal back
				stopRequest = false;
			}
			
			if (counter < timeout)
				counter++;
		}
	}
	
	//---------------------------------------------------------------------------
//------------------------------ Status Monitor------------------------------
	
	/**
	 * Periodically updates CAN-USB status - 1 sec
	 *
	 *
	 */
	private class StatusMonitor extends TimerTask
	{
		boolean stopRequest = false;
		public void run()
		{
			if(stopRequest)
			{
				cancel();
				
				//signal back
				stopRequest = false;
			}
			else
			{
				getStatus();
			}
		}
	}
	
}
