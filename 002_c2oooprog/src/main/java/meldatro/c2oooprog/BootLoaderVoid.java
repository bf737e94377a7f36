/*
 * Bootloader that performs no transfer: its methods do nothing or report success, and program just
 * signals a completed download to the application.
 */
package meldatro.c2oooprog;

import meldatro.tools.AppIO;

import java.io.IOException;
import java.util.Map;

public class BootLoaderVoid implements Bootloader {

	// Useful references
	AppIO app;

	public void configureTiming(int pauseMs, int burst) {
	}

	public boolean open(String target, int baudrate, int timeout) {
		return true;
	}

	public void close() {
	}

	public void closeButNotPort() {
	}

	public int loadData(byte[] hexStr) throws IOException {
		return 0;
	}

	public boolean program(Map<String, Object> settings, AppIO app) {

		this.app = app;

		// Calling run directly sends the signal on the caller's thread before program returns.
		new NoActionThread().run();

		return true;
	}

	class NoActionThread extends Thread {
		public void run() {
			app.signal("DOWNLD_OK");
		}
	}

}
