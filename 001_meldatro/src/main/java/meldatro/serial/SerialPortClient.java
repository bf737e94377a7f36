/*
 * Callback that is handed incoming port bytes as ints.
 */
package meldatro.serial;

public interface SerialPortClient {
	public boolean serialPortInputParser(int in);
}
