/*
 * Reports a fixed version string, "1.3", through one static method.
 */
package meldatro.opencs;

public class OpenCS {
	public static String getVersion() {
		return "1.3";
	}
}
