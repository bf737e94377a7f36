package meldatro.c2oooprog;

import meldatro.serial.ManagedSerialPort;
import meldatro.serial.SerialPortClient;
import meldatro.serial.SerialPortManager;
import meldatro.tools.AppIO;
import meldatro.tools.ApplicationOutput;

import java.io.IOException;
import java.util.Map;

/**
 * Ping the target until it answers with pingRxByte, then send the cells in bursts and check that
 * each byte is echoed back in order.
 */
abstract class BootLoader2xxx implements Bootloader, SerialPortClient {

	final boolean VERBOSE_MODE = false;

	// Configurable parameters
	int PING_DELAY_MS = 1000; // Pause between individual ping signals
	int DOWNLOAD_PAUSE_MS = 100; // Pause between two bursts
	int DOWNLOAD_BURST = 10; // Maximum number of cells sent per burst

	// Useful references
	AppIO app;
	ManagedSerialPort serialPort;

	int pingTimeout, txTimeout;
	TransmitTask txTask;
	PingTask pingTask;
	ProgramThread programThread;
	/**
	 * Shared by every thread and by the serial callback. It is the lock and wait/notify monitor
	 * for the state and both indices.
	 */
	private LoaderData loaderData = new LoaderData();

	private class LoaderData {
		int[] dataArray;
		int txIndex, rxIndex; // Number of characters sent, number of echo chars
								// confirmed

		static final int RESET = 0;
		static final int PINGING = 1;
		static final int PINGING_ERROR = 2;
		static final int PINGING_DONE = 3;
		static final int TRANSMITTING = 4;
		static final int TRANSMITTING_TIMEDOUT = 5;
		static final int TRANSMITTING_ERROR = 6;
		static final int TRANSMITTING_DONE = 7;

		int loaderState = RESET;
	}

	/**
	 * Sent as the ping, and expected back once the target is ready.
	 */
	byte pingTxByte, pingRxByte;
	

	public BootLoader2xxx(byte pingTxChar, byte pingRxChar, int pingDelayMs) {
		pingTxByte = pingTxChar;
		pingRxByte = pingRxChar;
		PING_DELAY_MS = pingDelayMs;
	}

	abstract int[] getBootArray(byte[] buffer) throws IOException;

	public void configureTiming(int pauseMs, int burst) {
		DOWNLOAD_PAUSE_MS = pauseMs;
		DOWNLOAD_BURST = burst;
	}
	
	/**
	 * Call configureTiming first, because the tick counts are fixed here. For example, timeout
	 * 5000 gives 5 pings at 1000 ms and 50 pauses at 100 ms. A timeout below the delay gives 0
	 * ticks, so pinging fails on its first tick.
	 */
	public boolean open(String target, int baudrate, int timeout) {

		// Convert clock timeouts into ping ticks and transmitter ticks
		pingTimeout = timeout / PING_DELAY_MS;
		txTimeout = timeout / DOWNLOAD_PAUSE_MS;

		serialPort = SerialPortManager.getPort(target);
		if (serialPort == null)
			return false;

		try {
			serialPort.open(baudrate, 8, 1, 0, this);
		} catch (IOException e) {
			e.printStackTrace();
			ApplicationOutput.println("Could not open port because " + e.getMessage());
			return false;
		}

		return true;
	}

	public void close() {
		closeButNotPort();
		if (serialPort != null) {
			try {
				serialPort.close();
				serialPort = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void closeButNotPort() {

		ApplicationOutput.println("Closing 28xx Bootloader");

		// Leaving PINGING makes the ping task quit. notifyAll wakes any thread in wait so it sees
		// the change before the joins.
		synchronized (loaderData) {
			loaderData.loaderState = LoaderData.RESET;
			loaderData.notifyAll();
		}

		try {
			if (pingTask != null) {
				pingTask.stopRequest = true;
				pingTask.join();
			}
			if (txTask != null) {
				txTask.stopRequest = true;
				txTask.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public int loadData(byte[] hexStr) throws IOException {

		int[] bootArray = getBootArray(hexStr);

		if (bootArray == null) {
			ApplicationOutput.println("Could not read loader data!");
			return 0;
		}

		loaderData.dataArray = bootArray;
		return bootArray.length;
	}

	class PingTask extends Thread {

		boolean stopRequest = false;
		int attempts = -1;

		public void configure(int attempts) {
			this.attempts = attempts;
		}

		public void run() {

			try {
				while (stopRequest == false) {

					synchronized (loaderData) {
						loaderData.wait(PING_DELAY_MS);

						if (loaderData.loaderState == LoaderData.PINGING) {
							// A negative count never reaches zero, so pinging continues until
							// stopped. The ProgramThread polls every 100 ms and sees PINGING_ERROR
							// without a notify.
							if (attempts == 0) {
								loaderData.loaderState = LoaderData.PINGING_ERROR;
								break;

							} else {
								try {
									serialPort.write(pingTxByte);
								} catch (IOException e) {
									e.printStackTrace();
								}
								loaderData.notifyAll();
								if (attempts > 0)
									attempts -= 1;
							}
							loaderData.notifyAll();
						} else {
							// Pinging is over
							break;
						}
					}
				}
				stopRequest = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	class TransmitTask extends Thread {

		boolean stopRequest = false;
		boolean endOfArray = false;
		int attempts = -1;

		public void configure(int attempts) {
			this.attempts = attempts;
		}

		public void run() {

			int wt_len;
			byte[] txBuffer;

			// The lock is held for the whole loop and is released only inside wait. Echoes can
			// therefore be parsed only during the pauses between bursts.
			synchronized (loaderData) {
				while (stopRequest == false) {

					if (!endOfArray) {
						try {
							// Determine number of cells to send this
							// tick (maximum of DOWNLOAD_BURST)
							wt_len = loaderData.dataArray.length - loaderData.txIndex;
							if (wt_len > DOWNLOAD_BURST)
								wt_len = DOWNLOAD_BURST;

							// Copy required number of cells
							txBuffer = new byte[wt_len];
							for (int k = 0; k < wt_len; k++) {
								// Only the low 8 bits of each cell are sent.
								txBuffer[k] = (byte) loaderData.dataArray[loaderData.txIndex];
								loaderData.txIndex += 1;
							}

							serialPort.write(txBuffer);

							// Check for end of array
							if (loaderData.txIndex >= loaderData.dataArray.length) {
								endOfArray = true;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

					} else {
						// Check for timeout condition

						if (attempts > 0)
							attempts -= 1;
						if (attempts == 0) {
							loaderData.loaderState = LoaderData.TRANSMITTING_TIMEDOUT;
							loaderData.notifyAll();
							break;
						}
					}

					try {
						loaderData.wait(DOWNLOAD_PAUSE_MS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				stopRequest = false;
			}
		}
	}

	public void resetInBootMode(ManagedSerialPort serialPort) {
		try {

			// wait needs this object's monitor, and it gives three 400 ms pauses between line
			// changes. The sequence ends with RTS set and DTR cleared.
			synchronized (this) {

				serialPort.setDTR(true);
				wait(400);
				serialPort.setRTS(true);
				wait(400);
				serialPort.setDTR(false);
				wait(400);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns at once. The result arrives later through app.signal. open and loadData must have
	 * succeeded first.
	 */
	public boolean program(Map<String, Object> settings, AppIO app) {

		this.app = app;

		loaderData.txIndex = 0;
		loaderData.rxIndex = 0;
		loaderData.loaderState = LoaderData.RESET;

		resetInBootMode(serialPort);

		// Start main programming thread
		programThread = new ProgramThread();
		programThread.start();

		return true;
	}

	class ProgramThread extends Thread {

		public void run() {

			// Set before the ping task starts, which exits as soon as the state is not PINGING.
			loaderData.loaderState = LoaderData.PINGING;

			pingTask = new PingTask();
			pingTask.configure(pingTimeout);
			pingTask.start();

			app.statusWrite("*** PLEASE RESET TARGET IN SCI BOOT-LOADER MODE ***\n");
			app.statusWrite("Pinging target... ");

			synchronized (loaderData) {
				try {
					while (loaderData.loaderState == LoaderData.PINGING) {
						loaderData.wait(100);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				pingTask.stopRequest = true;

				if (loaderData.loaderState == LoaderData.PINGING_ERROR) {
					app.statusWrite(" no response!\n");
					app.signal("DOWNLD_PING_ERROR");
					// Error Stop loop
					return;
				}

				if (loaderData.loaderState == LoaderData.PINGING_DONE) {
					app.statusWrite("Baudrate locked.\n");
					app.statusWrite("Bootloading... ");
				} else {
					// Error Stop loop
					return;
				}

				loaderData.loaderState = LoaderData.TRANSMITTING;

				txTask = new TransmitTask();
				txTask.configure(txTimeout);
				txTask.start();

				try {
					while (loaderData.loaderState == LoaderData.TRANSMITTING) {
						loaderData.wait(100);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				txTask.stopRequest = true;

				// Check how the transmission ended
				if (loaderData.loaderState == LoaderData.TRANSMITTING_DONE) {
					loaderData.loaderState = LoaderData.TRANSMITTING_DONE;
					app.statusWrite("OK. ");
					app.signal("DOWNLD_OK");
				} else {
					// Every other end state, including RESET, is reported as an echo error.
					if (loaderData.loaderState == LoaderData.TRANSMITTING_TIMEDOUT) {
						app.statusWrite(" communication timed out!\n");
						app.signal("DOWNLD_TIMEOUT_ERROR");
					} else {
						app.statusWrite(" echo error!\n");
						app.signal("DOWNLD_ECHO_ERROR");
					}
				}
			}
		}
	}

	// Input parser for the serial port
	public boolean serialPortInputParser(int c) {

		byte rxByte = (byte) c;

		synchronized (loaderData) {

			// Check for various process states
			if (loaderData.loaderState == LoaderData.PINGING) {
				// Other bytes received while pinging are ignored.
				if (rxByte == pingRxByte) {
					loaderData.loaderState = LoaderData.PINGING_DONE;
					loaderData.notifyAll();

				}
			} else if (loaderData.loaderState == LoaderData.TRANSMITTING) {

				// Check if this is an echo
				if (loaderData.rxIndex < loaderData.dataArray.length) {

					if (rxByte != (byte) loaderData.dataArray[loaderData.rxIndex]) {
						loaderData.loaderState = LoaderData.TRANSMITTING_ERROR;
						loaderData.notifyAll();

					} else {
						loaderData.rxIndex += 1;
						// For example, 10 of 25 echoes confirmed reports 0.4.
						app.updateProcess((double) loaderData.rxIndex / (double) loaderData.dataArray.length);

						if (loaderData.dataArray.length == loaderData.rxIndex) {
							loaderData.loaderState = LoaderData.TRANSMITTING_DONE;
							loaderData.notifyAll();
						}
					}
				}
			}
		}
		return true;
	}

}
