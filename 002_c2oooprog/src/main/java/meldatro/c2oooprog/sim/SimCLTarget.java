/*
 * Simulates a bootloader on the simulated target port. Received bytes feed a CLMessageCodec, and a
 * background thread takes each completed message and sends a fixed reply chosen by its command
 * code. The byte callback and the thread share the codec, whose monitor the callback signals on
 * each complete message. open must run before messages flow, and close stops the thread before
 * closing the port.
 */
package meldatro.c2oooprog.sim;

import meldatro.codelink.CLExceptions;
import meldatro.codelink.CLMessage;
import meldatro.codelink.CLMessageCodec;
import meldatro.serial.ManagedSerialPort;
import meldatro.serial.SerialPortClient;
import meldatro.simlink.SimSerialPort;
import meldatro.tools.ApplicationOutput;

import java.io.IOException;

/**
 * This example implements a sample communication partner similar to a 
 * very simple programming bootloader.
 */

public class SimCLTarget implements SerialPortClient {
	private ManagedSerialPort serialPort;
	private CLMessageCodec rlInCodec = new CLMessageCodec();
	private ReceiveThread rxThread;
	
	public SimCLTarget (){
		System.out.println("Simulated bootloader selected!");
		serialPort = SimSerialPort.getPort("SimPortTarget");
	}

	/**
	 * Registers this object as the port's client, then starts the receive thread; if opening
	 * throws, no thread starts.
	 */
	public void open() {
		try {
			serialPort.open(0,0,0,0, this);
			rxThread = new ReceiveThread(); 
			rxThread.start();
		} catch (IOException e) {
		}
	}

	/**
	 * The thread notices stopRequest within one 10 ms wait, so join returns shortly.
	 */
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

	/**
	 * The cast and mask pass each received byte as 0..255. notifyAll wakes the receive thread
	 * instead of leaving it to its 10 ms timeout.
	 */
	public boolean serialPortInputParser(int rxData){
		boolean complete = false;
		try {
			complete = rlInCodec.dataIn((byte)rxData & 0x0ff);
		} catch (CLExceptions.ValueOutOfRangeException e) {
			e.printStackTrace();
		}
		if (complete) {
			synchronized(rlInCodec) {
				rlInCodec.notifyAll();
			}
		}
		return complete;
	}

	private class ReceiveThread extends Thread {
		boolean stopRequest = false;
		public void run() {
			try {
				while (!stopRequest) {
					while (rlInCodec.available()>0){
						handleMessage(rlInCodec.getMessage());
						Thread.yield();
					}
					synchronized (rlInCodec) {
						// The timed wait lets the loop check stopRequest even when nothing
						// arrives.
						rlInCodec.wait(10); // Wait max. 10ms
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Each reply reuses the request's command code. 0xD0 is echoed unchanged. 0xD2 and 0xD5 echo
	 * their leading arguments and add a 0, and 0xD6 returns 0 and 1. 0xD7 returns 0xBEEF, while
	 * 0xD1 and 0xD4 return a single 0. Unknown commands are only logged and get no reply.
	 */
	public void handleMessage(CLMessage msg){
		switch (msg.getCmd()) {
		case 0xD0:
		{
			sendMessage(msg);
			break;
		}
		case 0xD1:
		{
			CLMessage m1 = new CLMessage(1,0xD1);
			m1.setArg(0, 0);
			sendMessage(m1);
			break;
		}
		case 0xD2:
		{
			CLMessage m1 = new CLMessage(2,0xD2);
			try {
				m1.setArg(0, msg.getArg(0));
			} catch (CLExceptions.ArgIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			m1.setArg(1, 0);
			sendMessage(m1);
			break;
		}
		case 0xD4:
		{
			CLMessage m1 = new CLMessage(1,0xD4);
			m1.setArg(0, 0);
			sendMessage(m1);
			break;
		}
		case 0xD5:
		{
			CLMessage m1 = new CLMessage(3,0xD5);
			try {
				m1.setArg(0, msg.getArg(0));
				m1.setArg(1, msg.getArg(1));
			} catch (CLExceptions.ArgIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			m1.setArg(2, 0);
			sendMessage(m1);
			break;
		}
		case 0xD6:
		{
			CLMessage m1 = new CLMessage(2,0xD6);
			m1.setArg(0, 0);
			m1.setArg(1, 1);
			sendMessage(m1);
			break;
		}
		case 0xD7:
		{
			CLMessage m1 = new CLMessage(1,0xD7);
			m1.setArg(0, 0xBEEF);
			sendMessage(m1);
			break;
		}
		default:
			System.out.println("Unknown command:"+Integer.toHexString(msg.getCmd()));
			break;
		}
	}

	/**
	 * If encoding throws, nothing is written; otherwise each encoded value goes to the port one at
	 * a time.
	 */
	public void sendMessage(CLMessage msg){
		try {
			int[] buffer = CLMessageCodec.encodeMessage(msg);
			for (int i=0; i<buffer.length; i++){
				serialPort.write(buffer[i]);
			}
		} catch (IOException e) {
			ApplicationOutput.println("OutputStream write error: "+e);
		} catch (CLExceptions.ValueOutOfRangeException e) {
			e.printStackTrace();
		} catch (CLExceptions.BufferOverflowException e) {
			e.printStackTrace();
		}
	}

}
