/*
 * Wraps an RXTX serial port. Open acquires the port, its streams and an event listener and applies
 * the line settings; writes and control-line calls go to it while it is open. serialEvent passes
 * received bytes one at a time to the client. Stream access is serialized on ioMutex, while
 * eventMutex and eventActive let close wait for a read in progress before the streams are closed.
 * The portIsOpen flag gates the operations and is cleared first on close so the receive loop
 * stops.
 */
package meldatro.serial;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

public class SerialPortRxtx2_1 implements ManagedSerialPort, SerialPortEventListener {

	private InputStream serialInputStream;
	private OutputStream serialOutputStream;
	private SerialPort serialPort = null;
	private String portName;
	private boolean portIsOpen = false;
	/**
	 * Counts overrun events; reset only when open acquires the port afresh.
	 */
	private int overflowCtr;
	private SerialPortClient client;
	private IOMutex ioMutex = new IOMutex();
	private EventMutex eventMutex = new EventMutex();
	/**
	 * True while the receive loop is taking a byte from the input stream; close polls it before
	 * closing the streams.
	 */
	private volatile boolean eventActive = false;

	/**
	 * Last applied line settings; a fresh open sets them to -1 so the first setSerialPortParams
	 * call always happens.
	 */
	private int baudRate;
	private int dataBits;
	private int stopBits;
	private int parity;

	public SerialPortRxtx2_1(String portName) {
		super();
		this.portName = portName;
	}

	/**
	 * On a port that is already open, the connection is kept, the client is replaced, and line
	 * settings are resent only if one differs; e.g. opening twice with 19200, 8, 1, none skips the
	 * second setSerialPortParams. On any failure the flag is cleared and the finally block closes
	 * whichever streams and port exist before the IOException propagates.
	 */
	public void open(int baudRate, int dataBits, int stopBits, int parity, SerialPortClient client) throws IOException {
		try {
			synchronized (ioMutex) {
				if (!portIsOpen) {
					this.serialPort = null;
					// Start port
					this.serialPort = (SerialPort) CommPortIdentifier.getPortIdentifier(this.portName).open("MeldaTro", 2000);
					this.serialInputStream = this.serialPort.getInputStream();
					this.serialOutputStream = this.serialPort.getOutputStream();
					this.serialPort.addEventListener(this);
					// Only data-available and overrun notifications are enabled, matching the two
					// cases serialEvent acts on.
					this.serialPort.notifyOnDataAvailable(true);
					this.serialPort.notifyOnOverrunError(true);
					overflowCtr = 0;
					this.baudRate = -1;
					this.dataBits = -1;
					this.stopBits = -1;
					this.parity = -1;
				}
				this.client = client;
				// Set comm parameters
				if (this.baudRate != baudRate || this.dataBits != dataBits || this.stopBits != stopBits || this.parity != parity) {
					this.serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
					this.baudRate = baudRate;
					this.dataBits = dataBits;
					this.stopBits = stopBits;
					this.parity = parity;
				}
			}
			// This will set the flag when successful
			this.portIsOpen = true;
		} catch (NoSuchPortException e) {
			this.portIsOpen = false;
			e.printStackTrace();
			throw new IOException("No such port.");
		} catch (PortInUseException e) {
			this.portIsOpen = false;
			e.printStackTrace();
			throw new IOException("Port already in use.");
		} catch (UnsatisfiedLinkError e) {
			this.portIsOpen = false;
			e.printStackTrace();
			throw new IOException("Port already in use.");
		} catch (TooManyListenersException e) {
			this.portIsOpen = false;
			e.printStackTrace();
			throw new IOException("Too many listeners");
		} catch (IOException e) {
			this.portIsOpen = false;
			e.printStackTrace();
			throw e;
		} catch (UnsupportedCommOperationException e) {
			this.portIsOpen = false;
			e.printStackTrace();
			throw new IOException("Unsupported Comm Operation");
		} finally {
			if (!this.portIsOpen) {
				if (this.serialInputStream != null)
					this.serialInputStream.close();
				if (this.serialOutputStream != null)
					this.serialOutputStream.close();
				if (this.serialPort != null)
					this.serialPort.close();
			}
		}
	}

	/**
	 * Synchronized on this object rather than ioMutex, so it does not wait behind a write holding
	 * ioMutex.
	 */
	public synchronized boolean isOpen() {
		return this.portIsOpen;
	}

	/**
	 * Does nothing unless the port is open. The flag is cleared and notifications stopped first so
	 * serialEvent leaves its loop; the method then waits for any read in progress, and only then
	 * removes the listener and closes the streams and port.
	 */
	public void close() throws IOException {
		if (this.portIsOpen) {
			synchronized (ioMutex) {
				this.portIsOpen = false;
				this.serialPort.notifyOnDataAvailable(false);
				this.serialPort.notifyOnOverrunError(false);
				this.ioMutex.notifyAll();
			}
			// Wait for serialEvent to finish
			synchronized (eventMutex) {
				try {
					while (eventActive) {
						// The timed wait re-checks the flag every 100 ms even if a notify is
						// missed; on interrupt the wait is abandoned and closing continues.
						eventMutex.wait(100);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			synchronized (ioMutex) {
				this.serialPort.removeEventListener();
				this.serialInputStream.close();
				this.serialOutputStream.close();
				this.serialPort.close();
				this.serialPort = null;
			}
		}
	}

	/**
	 * Checks the flag before locking, then serializes with reads, open and close on ioMutex.
	 */
	public void write(int val) throws IOException {
		if (!this.portIsOpen)
			throw new IOException("Port is not open.");
		synchronized (ioMutex) {
			this.serialOutputStream.write(val);
		}
	}

	public void write(byte[] data) throws IOException {
		if (!this.portIsOpen)
			throw new IOException("Port is not open.");
		synchronized (ioMutex) {
			this.serialOutputStream.write(data);
		}
	}

	/**
	 * True once any overrun has been reported since the port was last opened afresh.
	 */
	public synchronized boolean overflowOccured() {
		return this.overflowCtr > 0;
	}

	public synchronized void setDTR(boolean val) throws IOException {
		if (!this.portIsOpen)
			throw new IOException("Port is not open.");
		this.serialPort.setDTR(val);
	}
	
	public synchronized void setRTS(boolean val) throws IOException {
		if (!this.portIsOpen)
			throw new IOException("Port is not open.");
		this.serialPort.setRTS(val);
	}

	public synchronized void sendBreak(int duration) throws IOException {
		if (!this.portIsOpen)
			throw new IOException("Port is not open.");
		this.serialPort.sendBreak(duration);
	}

	/**
	 * Runs on the RXTX event thread; apart from overrun and data-available, the event types are
	 * ignored.
	 */
	public void serialEvent(SerialPortEvent event) {
		switch (event.getEventType()) {
		case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
			break;
		case SerialPortEvent.CTS:
			break;
		case SerialPortEvent.DSR:
			break;
		case SerialPortEvent.RI:
			break;
		case SerialPortEvent.CD:
			break;
		case SerialPortEvent.OE:
			// Overrun Error
			this.overflowCtr++;
			break;
		case SerialPortEvent.PE:
			// Parity Error
			break;
		case SerialPortEvent.FE:
			break;
		case SerialPortEvent.BI:
			break;
		case SerialPortEvent.DATA_AVAILABLE:
			try {
				// Reads one byte per pass while the port stays open, ending as soon as available()
				// reports no bytes.
				while (this.portIsOpen) {
					boolean haveData = false;
					int inBuff = 0;
					// eventActive covers only the stream read, so close can proceed while the
					// client callback runs.
					synchronized (eventMutex) {
						eventActive = true;
					}
					synchronized (ioMutex) {
						if (this.serialInputStream.available() > 0) {
							haveData = true;
							inBuff = this.serialInputStream.read();
						}
					}
					synchronized (eventMutex) {
						eventActive = false;
						eventMutex.notifyAll();
					}
					if (haveData) {
						// The client's return value is ignored; the callback runs outside both
						// locks, so it can call write without blocking on ioMutex.
						client.serialPortInputParser(inBuff);
					} else {
						break;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				synchronized (eventMutex) {
					eventActive = false;
					eventMutex.notifyAll();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Private member-less types used only as two distinct lock objects.
	 */
	private class IOMutex {
	}

	private class EventMutex {
	}
}
