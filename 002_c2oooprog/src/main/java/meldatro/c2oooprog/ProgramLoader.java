/*
 * Declares a device loader: open a device at a given baud and stop bits, load data maps, program
 * it, then close.
 */
package meldatro.c2oooprog;

import meldatro.tools.AppIO;

import java.util.Map;

public interface ProgramLoader {
	public boolean open(String device, int baud, int stopbits);

	public void loadData(Map<String, int[]> filedata, Map<String, int[]> filedataancillary);

	public boolean program(Map<String, Object> props, AppIO io);

	public void close();
	public void configureTiming(int offset, int delay);
}
