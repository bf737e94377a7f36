/*
 * Manual test that lists the serial ports, opens one at 19200 baud, 8 data bits, 1 stop bit and no
 * parity, and shows an SWT dialog whose two check boxes drive the RTS and DTR lines. The port is
 * closed once the dialog is dismissed and the display disposed.
 */
package meldatro.serial;

import gnu.io.SerialPort;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SerialTest implements SerialPortClient {

	/**
	 * Discards received bytes; only the control lines are exercised here.
	 */
	public boolean serialPortInputParser(int in) {
		return false;
	}

	public void DTRRTSTest(String portident) {
		// Print all serial port identifiers
		String[] portidents = SerialPortManager.getSerialPortIdentifiers();
		for (int idx = 0; idx < portidents.length; idx++) {
			System.out.println(portidents[idx]);
		}
		if (SerialPortManager.serialPortIdentifierExists(portident)) {
			System.out.println("Port exists.");
		}
		else {
			System.out.println("No such port!!!");
		}
		// getPort returns null for an unknown identifier, which ends the test before any window is
		// created.
		final ManagedSerialPort serport = SerialPortManager.getPort(portident);
		if (serport == null)
			return;
		try {
			serport.open(19200, SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1, SerialPort.PARITY_NONE, this);
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		Display display = new Display();
		Shell shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("RS-232 Test");
		shell.setLayout(new RowLayout());
		
		Composite panel = new Composite(shell, SWT.NONE);
		panel.setLayout(new GridLayout(1, false));
		
		Composite panel2 = new Composite(panel, SWT.BORDER);
		panel2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		panel2.setLayout(new GridLayout(1, false));

		Label lab = new Label(panel2, SWT.SEPARATOR | SWT.HORIZONTAL);
		lab.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite panel3 = new Composite(panel2, SWT.NONE);
		panel3.setLayout(new RowLayout(SWT.VERTICAL));
		
		final Button controlRTS = new Button(panel3, SWT.CHECK);
		controlRTS.setText("RTS");
		controlRTS.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Sets RTS to the check box's new state; failures are printed, not shown in
					// the dialog.
					serport.setRTS(controlRTS.getSelection());
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});
		final Button controlDTR = new Button(panel3, SWT.CHECK);
		controlDTR.setText("DTR");
		controlDTR.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					serport.setDTR(controlDTR.getSelection());
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});
		
		shell.pack();
		shell.open();
		// Standard SWT event loop, which blocks here until the dialog is closed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
		try {
			// Runs only after the dialog closes; an exception during close is printed.
			serport.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		SerialTest st = new SerialTest();
		// Fixed identifier; if it is not a serial port, the test prints the port list and returns.
		st.DTRRTSTest("COM24");
	}

}
