/*
 * Operations a programmer backend provides to open a target at a baud rate, set timing, load data
 * and program it, with program given an AppIO to report through.
 */
package meldatro.c2oooprog;

import meldatro.tools.AppIO;

import java.io.IOException;
import java.util.Map;

public interface Bootloader {

	public boolean program(Map<String, Object> settings, AppIO app);

	public boolean open(String target, int baudrate, int timeout);

	public void close();

	public void closeButNotPort();

	public int loadData(byte[] hexStr) throws IOException;

	public void configureTiming(int pauseMs, int burst);

}
