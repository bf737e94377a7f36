/*
 * Looks up serial ports by identifier through the RXTX comm API and hands out one shared port
 * object per identifier. Each object is created on first request and cached in a static map for
 * later callers.
 */
package meldatro.serial;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SerialPortManager {

	private static Map<String, ManagedSerialPort> portMap = new HashMap<String, ManagedSerialPort>();
	
	/**
	 * Returns true only for a known identifier whose type is serial; an unknown name yields false
	 * rather than an exception.
	 */
	public static boolean serialPortIdentifierExists(String portident) {
		boolean retVal = false;
		CommPortIdentifier pId;
		try {
			pId = CommPortIdentifier.getPortIdentifier(portident);
			if (pId.getPortType() == CommPortIdentifier.PORT_SERIAL)
				retVal = true;
		} catch (NoSuchPortException e) {
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Returns serial port names sorted case-insensitively; map keys collapse duplicate names, and
	 * with no serial ports the result is an empty array.
	 */
	public static String[] getSerialPortIdentifiers() {
		String[] retVal = new String[0];
		Enumeration<?> portEnum = CommPortIdentifier.getPortIdentifiers();
		Map<String, String> portSortMap = new HashMap<String, String>();
		while (portEnum.hasMoreElements()) {
			CommPortIdentifier cpi = (CommPortIdentifier) portEnum.nextElement();
			if (cpi.getPortType() == CommPortIdentifier.PORT_SERIAL)
				portSortMap.put(cpi.getName(), "");
			retVal = new String[portSortMap.size()];
			int i = 0;
			for (Iterator<String> iter = portSortMap.keySet().iterator(); iter.hasNext();) {
				retVal[i++] = iter.next();
			}
			Arrays.sort(retVal, String.CASE_INSENSITIVE_ORDER);
		}
		return retVal;
	}

	/**
	 * Synchronized so concurrent first requests for one identifier share a single instance;
	 * returns null when the port is neither cached nor present.
	 */
	public synchronized static ManagedSerialPort getPort(String portident) {
		ManagedSerialPort retVal = portMap.get(portident);
		if (retVal == null && serialPortIdentifierExists(portident)) {
			retVal = new SerialPortRxtx2_1(portident);
			portMap.put(portident, retVal);
		}
		return retVal;
	}

}
