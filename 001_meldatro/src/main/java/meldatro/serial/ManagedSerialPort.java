/*
 * Defines a serial port that is opened with line settings and a receiving client, then written to,
 * driven on DTR, RTS or break, and finally closed.
 */
package meldatro.serial;

import java.io.IOException;

public interface ManagedSerialPort {

	public void open(int baudRate, int dataBits, int stopBits, int parity, SerialPortClient client) throws IOException;

	public boolean isOpen();

	public void close() throws IOException;

	public void write(int val) throws IOException;

	public void write(byte[] data) throws IOException;

	public boolean overflowOccured();
	
	public void setDTR(boolean val) throws IOException;
	
	public void setRTS(boolean val) throws IOException;

	public void sendBreak(int duration) throws IOException;
}
