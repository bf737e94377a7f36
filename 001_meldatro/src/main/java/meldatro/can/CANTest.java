/*
 * Runs a small SWT window for testing a CAN interface: the form is built once, then handleClick
 * drives whichever driver the hardware combo selects through open, bus-on, filter updates, sending
 * and close. Received frames reach callBack once the driver has this object registered, while two
 * inner threads report status changes and transmit acknowledgements. All three paths post their
 * text through writeLine, which queues the insert onto the UI thread. The open branch stores
 * canStatusRecord and canTxAckBuffer before starting the threads that read them, and at window
 * close the threads are halted before the driver is closed.
 */
package meldatro.can;

import meldatro.opencs.OpenCS;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Implements CANCallBack so the driver can hand received frames to callBack after the open branch
 * calls registerCallBack(this).
 */
public class CANTest implements CANCallBack {
	Shell shell;
	Image image;
	Color col;
	/**
	 * Eight hex byte fields; the length combo enables only the first n of them, and the send
	 * branch reads only those first n.
	 */
	Text[] dataText = new Text[8];
	Combo hwCombo;
	Combo lengthCombo;
	Combo baudCombo;
	Button bSend, bConnect, bDisconnect, bExt, bMasks;
	Text idText, acText, amText;
	Button bmExt;
	Text portText;
	Text msgText;
	/**
	 * Replaced on each Connect; the close and masks branches use whichever driver the last Connect
	 * created.
	 */
	CANDriver canDriver;
	CANStatusRecord canStatusRecord;
	StatusThread statusThread;
	CANMessageBuffer canTxAckBuffer;
	TxAckThread txAckThread;
	/**
	 * Reference for the printed timestamps: a message stamped 1234 ms after this value prints as
	 * 1.234.
	 */
	long zeroTime = System.currentTimeMillis();

	/**
	 * Creates a composite with a RowLayout within another Composite
	 */
	private Composite createRowInGridComposite(Composite composite) {
		return createRowInGridComposite(composite, SWT.NONE);
	}

	/**
	 * Creates a composite with a RowLayout within another Composite
	 */
	private Composite createRowInGridComposite(Composite composite, int style) {
		Composite tmpComposite = new Composite(composite, style);
		tmpComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		RowLayout tmpLayout = new RowLayout();
		tmpLayout.wrap = true;
		tmpLayout.pack = true;
		tmpLayout.justify = false;
		tmpLayout.type = SWT.HORIZONTAL;
		tmpComposite.setLayout(tmpLayout);
		return tmpComposite;
	}

	/**
	 * Single-column grid with no vertical spacing, used to stack several row composites inside one
	 * bordered box; like the row variant, its parent must use a GridLayout.
	 */
	private Composite createGridInGridComposite(Composite composite, int style) {
		Composite tmpComposite = new Composite(composite, style);
		tmpComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout tmpLayout = new GridLayout(1, false);
		tmpLayout.numColumns = 1;
		tmpLayout.verticalSpacing = 0;
		tmpLayout.marginWidth = 2;
		tmpComposite.setLayout(tmpLayout);
		return tmpComposite;
	}

	/**
	 * handleClick compares hwCombo's text with these exact item strings to pick a driver, so
	 * renaming an item breaks that branch; portText goes to getPort for Kvaser and Lawicel-VCP and
	 * is not used for Lawicel-DLL.
	 */
	private void createPortComposite(Composite composite) {
		Composite portComposite = createRowInGridComposite(composite, SWT.BORDER);
		Composite tmpComposite = createdField(portComposite, "Hardware");
		hwCombo = new Combo(tmpComposite, SWT.DROP_DOWN);
		hwCombo.setItems(new String[] { "Kvaser", "Lawicel-DLL", "Lawicel-VCP" });
		hwCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		hwCombo.select(0);
		hwCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		tmpComposite = createdField(portComposite, "Port/COM");
		portText = new Text(tmpComposite, SWT.BORDER);
		portText.setText("0");
		portText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/**
	 * Returns a one-column composite that already holds the label, so the caller's widget lands
	 * directly under it.
	 */
	private Composite createdField(Composite composite, String label) {
		Composite tmpComposite = new Composite(composite, SWT.NONE);
		GridLayout tmpLayout = new GridLayout();
		tmpLayout.numColumns = 1;
		tmpComposite.setLayout(tmpLayout);
		Label tmpLabel = new Label(tmpComposite, SWT.NONE);
		tmpLabel.setText(label);
		return tmpComposite;
	}

	/**
	 * Connect and Disconnect start in opposite enabled states, and handleClick swaps them; the
	 * acceptance code and mask are read later as hexadecimal text.
	 */
	private void createConfigComposite(Composite composite) {
		Composite configComposite = createGridInGridComposite(composite, SWT.BORDER);
		Composite tmpComposite = createRowInGridComposite(configComposite);
		bConnect = new Button(tmpComposite, SWT.PUSH);
		bConnect.setText("Connect");
		bConnect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleClick("open");
			}
		});
		bDisconnect = new Button(tmpComposite, SWT.PUSH);
		bDisconnect.setText("Disconnect");
		bDisconnect.setEnabled(false);
		bDisconnect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleClick("close");
			}
		});
		new Label(tmpComposite, SWT.NONE);
		new Label(tmpComposite, SWT.NONE).setText("Baudrate:");
		baudCombo = new Combo(tmpComposite, SWT.DROP_DOWN);
		// Items are in kbit/s: handleClick multiplies by 1000, so "500" becomes 500000.
		baudCombo.setItems(new String[] { "500", "250", "125" });
		baudCombo.select(0);

		// Separator
		new Label(configComposite, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		tmpComposite = createRowInGridComposite(configComposite);
		Composite c1 = createdField(tmpComposite, "");
		bMasks = new Button(c1, SWT.PUSH);
		bMasks.setText("Update");
		bMasks.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleClick("masks");
			}
		});
		// Stays disabled until a connection exists, because the masks branch calls canDriver
		// directly.
		bMasks.setEnabled(false);
		Composite c2 = createdField(tmpComposite, "Accept. Code");
		acText = new Text(c2, SWT.BORDER);
		acText.setText("0");
		acText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite c3 = createdField(tmpComposite, "Accept. Mask");
		amText = new Text(c3, SWT.BORDER);
		amText.setText("0");
		amText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite c4 = createdField(tmpComposite, "Type");
		bmExt = new Button(c4, SWT.CHECK);
		bmExt.setText("Extended");
	}

	private void createSendComposite(Composite composite) {
		Composite sendComposite = createGridInGridComposite(composite, SWT.BORDER);
		// Upper Row
		Composite tmpComposite = createRowInGridComposite(sendComposite);
		bSend = new Button(tmpComposite, SWT.PUSH);
		bSend.setText("Send Message");
		bSend.setEnabled(false);
		bSend.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleClick("send");
			}
		});

		// Middle Row
		tmpComposite = createRowInGridComposite(sendComposite);
		Composite tmpComposite2 = createRowInGridComposite(createdField(tmpComposite, "Identifier"));
		idText = new Text(tmpComposite2, SWT.BORDER);
		idText.setText("0");
		idText.setLayoutData(new RowData(50, SWT.DEFAULT));
		Composite c3 = createdField(tmpComposite, "Type");
		bExt = new Button(c3, SWT.CHECK);
		bExt.setText("Extended");
		Composite c4 = createdField(tmpComposite, "Length");
		lengthCombo = new Combo(c4, SWT.DROP_DOWN);
		// Nine items, "0" through "8", one for each allowed data length.
		String[] messageLength = new String[9];
		for (int i = 0; i < messageLength.length; i++) {
			messageLength[i] = Integer.toString(i);
		}
		lengthCombo.setItems(messageLength);
		lengthCombo.select(0);
		lengthCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Choosing 3, for example, enables boxes 0 to 2 and disables 3 to 7.
				int numberOfBoxes = Integer.parseInt(lengthCombo.getText());
				for (int i = 0; i < 8; i++) {
					if (i >= numberOfBoxes) {
						dataText[i].setEnabled(false);
					} else {
						dataText[i].setEnabled(true);
					}
				}
			}
		});

		// Lower Row
		tmpComposite = createRowInGridComposite(sendComposite);
		for (int i = 0; i < 8; i++) {
			Composite c = createdField(tmpComposite, "Byte-" + i);
			dataText[i] = new Text(c, SWT.BORDER);
			dataText[i].setText("0");
			// Disabled at first to match the initial length selection of 0.
			dataText[i].setEnabled(false);
			dataText[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		}
	}

	/**
	 * The log spans the remaining width and height and is read-only; its text comes from writeLine
	 * and from the send branch.
	 */
	private void createRxComposite(Composite composite) {
		Composite tmpComposite = new Composite(composite, SWT.NONE);
		GridData data = new GridData();
		data.horizontalSpan = 2;
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		data.verticalAlignment = GridData.FILL;
		data.grabExcessVerticalSpace = true;
		tmpComposite.setLayoutData(data);
		tmpComposite.setLayout(new FillLayout());
		msgText = new Text(tmpComposite, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
		msgText.setEditable(false);
	}

	/**
	 * Uses col and image, so openDisplay must create both before createContents runs.
	 */
	private void createBanner(Composite composite) {
		Composite bannerComposite = new Composite(composite, SWT.BORDER);
		bannerComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 0;
		layout.makeColumnsEqualWidth = false;
		layout.marginRight = -8;
		bannerComposite.setLayout(layout);
		bannerComposite.setBackground(col);
		Label picLabel = new Label(bannerComposite, SWT.NONE);
		picLabel.setImage(image);
		GridData gridData = new GridData(GridData.FILL_VERTICAL);
		gridData.verticalAlignment = GridData.END;
		picLabel.setLayoutData(gridData);
		bannerComposite.pack();
	}

	/**
	 * Each create call adds a row to the single-column grid, so the call order sets the
	 * top-to-bottom order of the window.
	 */
	private void createContents() {
		shell.setLayout(new FillLayout());
		Composite composite = new Composite(this.shell, SWT.BORDER);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		composite.setLayout(gridLayout);

		// Place UI components
		createBanner(composite);
		createPortComposite(composite);
		createConfigComposite(composite);
		createSendComposite(composite);
		createRxComposite(composite);

		// Add menu
		Menu menuBar = new Menu(shell, SWT.BAR);
		MenuItem fileMenuHeader = new MenuItem(menuBar, SWT.CASCADE);
		fileMenuHeader.setText("File");
		Menu fileMenu = new Menu(menuBar);
		fileMenuHeader.setMenu(fileMenu);
		MenuItem fileExitItem = new MenuItem(fileMenu, SWT.NONE);
		fileExitItem.setText("Quit");
		fileExitItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		MenuItem helpMenuHeader = new MenuItem(menuBar, SWT.CASCADE);
		helpMenuHeader.setText("Help");
		Menu helpMenu = new Menu(menuBar);
		helpMenuHeader.setMenu(helpMenu);
		MenuItem helpGetHelpItem = new MenuItem(helpMenu, SWT.NONE);
		helpGetHelpItem.setText("About");
		helpGetHelpItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
				mb.setText("About");
				mb.setMessage("(c) 2009 Sample Works\n" + "OpenCS v" + OpenCS.getVersion());
				mb.open();
			}
		});
		shell.setMenuBar(menuBar);
	}

	/**
	 * Runs the SWT event loop until the shell is disposed, then frees the image and color, stops
	 * both threads and closes any driver.
	 */
	private void openDisplay() {
		Display display = new Display();
		shell = new Shell(display);
		shell.setText("CAN Test");
		// The image path is resolved relative to this class's package.
		image = new Image(shell.getDisplay(), this.getClass().getResourceAsStream("images/jCANBanner.png"));
		col = new Color(display, 136, 135, 36);
		createContents();
		shell.setSize(400, 600);
		shell.open();
		while (!shell.isDisposed())
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		image.dispose();
		col.dispose();
		// The threads are stopped first so that none of them is still reading the status record or
		// the acknowledge buffer when the driver closes.
		if (statusThread != null) {
			statusThread.halt();
		}
		if (txAckThread != null) {
			txAckThread.halt();
		}
		if (canDriver != null) {
			canDriver.close();
		}
	}

	/**
	 * Dispatches the four button actions by string; an unknown string does nothing.
	 */
	private void handleClick(String action) {
		if (action.equals("open")) {
			try {
				// Connect reads every field before any driver is created: "250" gives 250000, and
				// a hex mask "7FF" gives 2047; a NumberFormatException from any field only prints
				// a stack trace.
				int bitRate = Integer.parseInt(baudCombo.getText()) * 1000;
				int accCode = Integer.parseInt(acText.getText(), 16);
				int accMask = Integer.parseInt(amText.getText(), 16);
				boolean isOpened = false;
				String hardwareOption = hwCombo.getText();
				if (hardwareOption.equals("Kvaser")) {
					canDriver = JKvaser.getPort(portText.getText());
					if (canDriver != null) {
						isOpened = ((JKvaser) canDriver).open(bitRate, accCode, accMask, bmExt.getSelection());
					}
				} else if (hardwareOption.equals("Lawicel-VCP")) {
					canDriver = JLawicel.getPort(portText.getText());
					if (canDriver != null) {
						isOpened = ((JLawicel) canDriver).open(bitRate);
						if (isOpened) {
							canDriver.setAcceptanceFilter(0, accCode, accMask, bmExt.getSelection());
							canDriver.setAcceptanceFilter(1, accCode, accMask, bmExt.getSelection());
						}
					}
				} else if (hardwareOption.equals("Lawicel-DLL")) {
					canDriver = new JLawicelNative();
					if (canDriver != null) {
						isOpened = ((JLawicelNative) canDriver).open(bitRate, accCode, accMask, bmExt.getSelection());
					}
				}
				if (!isOpened) {
					MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
					mb.setText("Error!");
					mb.setMessage("Unable to open port.");
					mb.open();
				} else {
					// Both threads start before bus-on is tried, so if bus-on fails, the close
					// branch below has to halt them again.
					canStatusRecord = canDriver.getCANStatusRecord(); // Create status record
					statusThread = new StatusThread();
					statusThread.start();
					canTxAckBuffer = canDriver.getTxAcknowledgeBuffer(); // create tx buffer
					txAckThread = new TxAckThread();
					txAckThread.start();
					if (canDriver.goBusOn()) {
						bConnect.setEnabled(false);
						bSend.setEnabled(true);
						bDisconnect.setEnabled(true);
						canDriver.registerCallBack(this);
						baudCombo.setEnabled(false);
						bMasks.setEnabled(true);
					} else {
						// Not bus-on: the port is closed again as Disconnect does, so the next
						// Connect starts afresh.
						handleClick("close");
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else if (action.equals("close")) {
			// Each halt joins its thread, so this branch waits for both threads to end before
			// closing the driver.
			if (statusThread != null) {
				statusThread.halt();
			}
			if (txAckThread != null) {
				txAckThread.halt();
			}
			canDriver.close();
			bConnect.setEnabled(true);
			bSend.setEnabled(false);
			bDisconnect.setEnabled(false);
			baudCombo.setEnabled(true);
			bMasks.setEnabled(false);
		} else if (action.equals("masks")) {
			try {
				int accCode = Integer.parseInt(acText.getText(), 16);
				int accMask = Integer.parseInt(amText.getText(), 16);
				// The same code, mask and frame type are written to every filter index from 0 to
				// getNumberOfFilters() - 1.
				int numberOfFilters = canDriver.getNumberOfFilters();
				for (int i = 0; i < numberOfFilters; i++) {
					canDriver.setAcceptanceFilter(i, accCode, accMask, bmExt.getSelection());
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else if (action.equals("send")) {
			try {
				// The identifier is hexadecimal, so "1A0" gives 416; each data byte below is
				// parsed the same way.
				int id = Integer.parseInt(idText.getText(), 16);
				int rlength = Integer.parseInt(lengthCombo.getText());
				// Length 0 gives an empty data array; a length outside 0..8 is refused like a bad number.
				if (rlength < 0 || rlength > dataText.length)
					throw new NumberFormatException("Length " + rlength);
				int[] data = new int[rlength];
				for (int i = 0; i < rlength; i++) {
					data[i] = Integer.parseInt(dataText[i].getText(), 16);
				}
				CANMessage message = new CANMessage(id, data);
				message.setExtended(bExt.getSelection());
				// The send branch runs on the UI thread, so it writes to the log directly instead
				// of going through writeLine.
				if (!canDriver.sendMessage(message)) {
					msgText.insert("Unable to send!\n");
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Callable from any thread, because asyncExec queues the insert for the UI thread.
	 * NullPointerException and SWTException are swallowed both when queueing and when inserting,
	 * so a message that arrives after the window is disposed is dropped without ending the
	 * caller's thread.
	 */
	private void writeLine(final String msgString) {
		try {
			msgText.getDisplay().asyncExec(new Runnable() {
				public void run() {
					try {
						msgText.insert(msgString + "\n");
					} catch (java.lang.NullPointerException e) {
						
					} catch(org.eclipse.swt.SWTException e){
						
					}
				}
			});
		} catch (java.lang.NullPointerException e) {
			
		} catch(org.eclipse.swt.SWTException e){
			
		}
	}

	/**
	 * Tags received frames with "R"; a frame stamped 2500 ms after zeroTime is logged as its
	 * toString, then "2.500 R".
	 */
	public void callBack(CANMessage m) {
		double timeStamp = (m.getRxTimeStamp() - zeroTime) / 1000.0;
		String str = m.toString() + " " + String.format("%5.3f", timeStamp) + " R";
		writeLine(str);
	}

	public static void main(String[] args) {
		CANTest canTest = new CANTest();
		canTest.openDisplay();
	}

	/**
	 * Wakes each time canStatusRecord is notified and logs the status only when it differs from
	 * the last one seen; since status starts as UNKNOWN, an UNKNOWN status is never printed.
	 */
	protected class StatusThread extends Thread {
		private boolean stopRequest = false;
		private CANStatusRecord.Status status = CANStatusRecord.Status.UNKNOWN;

		/**
		 * The notifyAll must be issued under the record's lock to wake the run loop from its wait;
		 * the join then blocks the caller until run returns.
		 */
		public void halt() {
			stopRequest = true;
			synchronized (canStatusRecord) {
				canStatusRecord.notifyAll();
			}
			try {
				this.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		public void run() {
			String s;
			try {
				while (!stopRequest) {
					if (canStatusRecord.getStatus() != status) {
						status = canStatusRecord.getStatus();
						s = "CAN Status: " + status;
						writeLine(s);
					}
					synchronized (canStatusRecord) {
						// Checked under the lock that halt takes to notify, so its notifyAll cannot
						// fall between the check and the wait.
						if (!stopRequest)
							canStatusRecord.wait();

					}
				}
			} catch (InterruptedException e) {

			}
		}
	}

	/**
	 * Drains the acknowledge buffer and logs each entry with a "T" tag. The timed wait of 100 ms
	 * means the loop also checks its stop flag without a notify, so halt can block for up to about
	 * that long.
	 */
	private class TxAckThread extends Thread {
		private boolean stopRequest = false;

		public void halt() {
			stopRequest = true;
			try {
				this.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		public void run() {
			try {
				while (!stopRequest) {
					while (canTxAckBuffer.available() > 0) {
						CANMessage m = canTxAckBuffer.pop();
						// Acknowledged frames take their timestamp from getRxTimeStamp as well,
						// with zeroTime as the reference.
						double timeStamp = (m.getRxTimeStamp() - zeroTime) / 1000.0;
						String str = m.toString() + " " + String.format("%5.3f", timeStamp) + " T";
						writeLine(str);
						Thread.yield();
					}
					synchronized (canTxAckBuffer) {
						canTxAckBuffer.wait(100);
					}
				}

			} catch (InterruptedException e) {

			}
		}
	}
}
