/*
 * Shows a modal SWT dialog for choosing a serial port name and returns the choice from open, which
 * builds the widgets, centres the window over its parent and blocks in an event loop until the
 * window is disposed. The result is held in selectedCom: it starts as defaultCom, OK sets it to
 * the combo text, and Cancel sets it back to defaultCom. The Scan button refills the combo from
 * SerialPortManager and keeps the text already entered. populateCANComposite separately lays out
 * CAN settings widgets into a caller's composite.
 */
package meldatro.c2oooprog;

import meldatro.serial.SerialPortManager;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PortDialog extends Dialog {
	private String[] portOptions;
    private Map<String, String> portOptionsMap; 
    private String selectedCom;
    private String defaultCom;

    /**
     * Open a com port selection dialog window.
     * 
     * @param parent A parent shell.
     */
	public PortDialog(Shell parent) {
		// Title-bar trim with application modality, so other windows of the application take no
		// input until this one closes.
		this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	}

	public PortDialog(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Must be called before open, since createContents reads it to pre-fill the combo and to set
	 * the initial result.
	 */
	public void setDefaultPort(String comselected) {
		defaultCom = comselected;
	}

	/**
	 * Makes the dialog visible.
	 * 
	 * @return The selected port.
	 */
	public String open() {
		Shell parent = getParent();
		final Shell shell = new Shell(parent, getStyle());
		shell.setText(getText());

		createContents(shell);

		shell.pack();

		Rectangle pb = parent.getBounds();
		Rectangle sb = shell.getBounds();
		// Centres the dialog on the parent, e.g. parent x=100, width 800 and dialog width 300 give
		// (800-300)/2+100 = 350; a dialog wider than its parent lands partly left of it.
		int x = (pb.width - sb.width)/2 + pb.x;
		int y = (pb.height - sb.height)/2 + pb.y;
		shell.setLocation(x, y);

		shell.open();
		final Display display = parent.getDisplay();
		// Blocks here until OK, Cancel or the window's close box disposes the shell; closing by
		// the title bar leaves selectedCom at its initial defaultCom, which may be null.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return selectedCom;
	}

	private void createContents(final Shell shell) {
		shell.setLayout(new GridLayout(1, true));

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		gl.verticalSpacing = 4;
		composite.setLayout(gl);

		Label label = new Label(composite, SWT.NONE);
		label.setText("Please configure serial port:");

		final Composite portComposite = new Composite(composite, SWT.NONE);
		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
	    portComposite.setLayout(layout);

		final Combo portCombo = new Combo(portComposite, SWT.DROP_DOWN);
		portCombo.setToolTipText("Communication Port");
			String[] list = new String[0];
			// With no default the list is empty, so select(0) has no item and the combo starts
			// blank.
			if (defaultCom != null) {
				list = new String[1];
				list[0] = defaultCom;
			}
		portCombo.setItems(list);
		portCombo.select(0);		// Show first entry.

		final Button scanButton = new Button(portComposite, SWT.PUSH);
		scanButton.setText("Scan Ports");
		scanButton.setToolTipText("Discover all serial ports (may take a while)");
		scanButton.addSelectionListener(new SelectionAdapter () {
			public void widgetSelected(SelectionEvent event) {
					// The current text is read before setItems replaces the list, and it is also
					// stored in defaultCom, so a later Cancel returns this text rather than the
					// value passed to setDefaultPort.
					defaultCom = portCombo.getText();
					String[] ports = SerialPortManager.getSerialPortIdentifiers();
					portCombo.setItems(ports);
					// Puts the text back even when the scan did not find that port, so a typed
					// name survives the rescan.
					portCombo.setText(defaultCom);

					// In case we got a new port list, look for it.
					for (int i = 0; i < ports.length; i++) {
						if (ports[i].equals(defaultCom)) {
							portCombo.select(i);	// Preserve selection.
							break;
						}
					}
					// Trigger layout.
					portComposite.pack();
			}
		});

			RowData rowData = new RowData();
			// Fixed 150-pixel width.
			rowData.width = 150;
			// Match the combo height to the scan button's preferred height so both sit level in the
			// row.
			rowData.height = scanButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
			portCombo.setLayoutData(rowData);

		// OK/Cancel bar.
		Composite butBar = new Composite(shell, SWT.NONE);
		butBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout gl2 = new GridLayout();
		gl2.numColumns = 2;
		gl2.verticalSpacing = 4;
		butBar.setLayout(gl2);

		final Button okButton = new Button(butBar, SWT.PUSH);
		okButton.setText("OK");
		okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				selectedCom = portCombo.getText();
				shell.close();
			}
		});

		Button cancelButton = new Button(butBar, SWT.PUSH);
		cancelButton.setText("Cancel");
		cancelButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Returns defaultCom, which may have been changed by a scan.
				selectedCom = PortDialog.this.defaultCom;
				shell.close();
			}
		});

		shell.setDefaultButton(okButton);
		// Sets the result that a close through the window trim will return.
		selectedCom = defaultCom;
	}

	/**
	 * Builds a three-column grid of labels, combos, a Scan button, ID text fields and an Extended
	 * checkbox; the widgets are locals without listeners, so nothing here reads their values back.
	 */
	public void populateCANComposite(Composite CANComposite) {
		GridLayout g2layout = new GridLayout(3, false);
		g2layout.makeColumnsEqualWidth = true;
		CANComposite.setLayout(g2layout);

		new Label(CANComposite, SWT.NONE).setText("Hardware:");
		new Label(CANComposite, SWT.NONE).setText("Port:");
		new Label(CANComposite, SWT.NONE);

		Combo apiCombo = new Combo(CANComposite, SWT.DROP_DOWN);
		apiCombo.setLayoutData(
			new GridData(GridData.FILL_HORIZONTAL));
		Combo hwCombo = new Combo(CANComposite, SWT.DROP_DOWN);
		hwCombo.setLayoutData(
			new GridData(GridData.FILL_HORIZONTAL));

		Button scanButton = new Button(CANComposite, SWT.PUSH);
		scanButton.setText("Scan");
		scanButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(CANComposite, SWT.NONE).setText("Rx ID:");
		new Label(CANComposite, SWT.NONE).setText("Tx ID:");
		new Label(CANComposite, SWT.NONE);

		Text rxIDText = new Text(CANComposite, SWT.BORDER);
		rxIDText.setLayoutData(
			new GridData(GridData.FILL_HORIZONTAL));
		Text txIDText = new Text(CANComposite, SWT.BORDER);
		txIDText.setLayoutData(
			new GridData(GridData.FILL_HORIZONTAL));

		Button extCAN = new Button(CANComposite, SWT.CHECK);
		extCAN.setText("Extended");
		extCAN.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}
}
