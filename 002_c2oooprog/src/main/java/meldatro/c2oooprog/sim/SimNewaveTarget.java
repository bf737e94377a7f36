/*
 * Simulates a bootloader for the NewaveProtocolFrame protocol on the simulated target port. Each
 * received byte goes into the frame decoder, finished messages queue in a ring buffer, and a
 * background thread pops and answers them. Requests get reply frames with fixed values per
 * command, and a valid 'X' command gets a positive acknowledge. Anything invalid or unknown gets a
 * negative acknowledge.
 */
package meldatro.c2oooprog.sim;

import meldatro.serial.ManagedSerialPort;
import meldatro.serial.SerialPortClient;
import meldatro.simlink.SimSerialPort;
import meldatro.tools.RingBuffer;

import java.io.IOException;

/**
 * Implements a Newave test bootloader.
 */

public class SimNewaveTarget implements SerialPortClient {
	private ManagedSerialPort serialPort;
	private ReceiveThread rxThread;
	private NewaveProtocolFrame protocolFrame;
	private RingBuffer msgInBuffer = new RingBuffer();
	
	public SimNewaveTarget (int address){
		System.out.println("Simulated newave bootloader selected!");
		serialPort = SimSerialPort.getPort("SimPortTarget");
		// The address is written into every frame this target sends.
		protocolFrame = new NewaveProtocolFrame(address);
	}

	public void open() {
		try {
			serialPort.open(0,0,0,0, this);
			rxThread = new ReceiveThread(); 
			rxThread.start();
		} catch (IOException e) {
		}
	}

	public void close() {
		if (rxThread != null) {
			rxThread.stopRequest = true;
			try {
				rxThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		try {
			serialPort.close();
		} catch (IOException e) {
		}
	}

	public boolean serialPortInputParser(int rxData){
		// The byte cast makes chars above 0x7F negative, the same signed values the encoders add
		// into their checksums.
		NewaveProtocolFrame.DecodedMessage m = protocolFrame.decoderIn((byte)rxData);
		if (m != null) msgInBuffer.push(m);
		return (m != null);
	}

	private class ReceiveThread extends Thread {
		boolean stopRequest = false;
		public void run() {
			try {
				while (!stopRequest) {
					while (msgInBuffer.available()>0){
						handleMessage((NewaveProtocolFrame.DecodedMessage) msgInBuffer.pop());
						Thread.yield();
					}
					synchronized (msgInBuffer) {
						// Waits only while the queue is empty, at most 10 ms, so stopRequest is
						// checked regularly.
						if (msgInBuffer.available() == 0) { 
							msgInBuffer.wait(10); // Wait max. 10ms
						}
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Among non-request frames, only an 'X' frame with the download sequence number is
	 * acknowledged positively. Responses, acknowledges and malformed commands get a negative
	 * acknowledge.
	 */
	public void handleMessage(NewaveProtocolFrame.DecodedMessage msg){
		if (!msg.isRequest()) {
			if (!msg.isCommand()) {
				System.out.println("Frame type invalid!");
				sendMessage(protocolFrame.encodeProgNegativeAckn());			
			} else if (!msg.decodeProgEndSessionCommand()) {
				System.out.println("Command contents invalid!");
				sendMessage(protocolFrame.encodeProgNegativeAckn());			
			} else {
				sendMessage(protocolFrame.encodeProgPositiveAckn());
			}
			return;
		}
		if (!msg.decodeProgRequest()){
			System.out.println("Invalid Request");
			sendMessage(protocolFrame.encodeProgNegativeAckn());			
			return;
		}
		// Each known request is answered with a reply frame that repeats its command code.
		switch (msg.getCmd()) {
		case 0x2000:
		{
			System.out.println("Chip ID Request received!");
			int data[] = new int[2];
			data[0] = 0;
			data[1] = 1;
			sendMessage(protocolFrame.encodeProgResponse(msg.getCmd(),data));
			break;
		}
		// Reads data words 0 and 1, so the request must carry at least two words.
		case 0x2002:
		{
			// program: echo the address words, error word 0
			int data[] = new int[] {msg.getData()[0], msg.getData()[1], 0};
			sendMessage(protocolFrame.encodeProgResponse(msg.getCmd(),data));
			break;
		}
		case 0x2003:
			sendMessage(protocolFrame.encodeProgResponse(msg.getCmd(),new int[0]));
			break;
		case 0x2004:
			sendMessage(protocolFrame.encodeProgResponse(msg.getCmd(),new int[] {0xbeef}));
			break;
		case 0x2001:
		case 0x2005:
			// unlock and erase succeed
			sendMessage(protocolFrame.encodeProgResponse(msg.getCmd(),new int[] {0}));
			break;
		default:
			System.out.println("Unknown command:"+Integer.toHexString(msg.getCmd()));
			sendMessage(protocolFrame.encodeProgNegativeAckn());			
			break;
		}
	}

	
	/**
	 * Writes the whole frame in one call; write errors are only printed.
	 */
	public void sendMessage(String msg){
		try {
				serialPort.write(msg.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}

}
