/*
 * Builds two SWT panels for a programmer plugin: one holding a full-width "Flash" push button, the
 * other a title label over a horizontal separator. The standalone entry point stacks both panels
 * in a modal dialog shell and runs the SWT event loop until the window is closed.
 */
package meldatro.c2oooprog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class C2000ProgPlugin {
	/**
	 * Creates a child composite of parent that fills the parent's width and holds one push button
	 * stretched across it.
	 */
	public static Composite createLaunchComposite(Composite parent) {
		Composite plugComp = new Composite(parent, SWT.NONE);
		plugComp.setLayout(new GridLayout());
		GridData compData = new GridData(GridData.FILL_HORIZONTAL);
		compData.grabExcessHorizontalSpace = true;
		plugComp.setLayoutData(compData);
	
		Button progButton = new Button(plugComp, SWT.PUSH);
		progButton.setText("Flash");
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		progButton.setLayoutData(gd);
		
		return plugComp;
	}
	
	/**
	 * Creates a composite with a title label and a horizontal separator, each given its own
	 * GridData so both span the full width.
	 */
	public static Composite createPropertyComposite(Composite parent) {
		Composite plugComp = new Composite(parent, SWT.NONE);
		plugComp.setLayout(new GridLayout());
		GridData compData = new GridData(GridData.FILL_HORIZONTAL);
		compData.grabExcessHorizontalSpace = true;
		plugComp.setLayoutData(compData);
	
		Label plugLabel = new Label(plugComp, SWT.NONE);
		plugLabel.setText("Test Title");
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		plugLabel.setLayoutData(gd);
		
		Label plugValue = new Label(plugComp, SWT.SEPARATOR | SWT.HORIZONTAL);
		gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		plugValue.setLayoutData(gd);
		
		return plugComp;
	}
	
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("TI C2000 (TM) Programmer Plugin");
		shell.setLayout(new GridLayout());
		
		// A one-column GridLayout stacks children in creation order, so the property panel, then
		// the separator, then the launch panel appear top to bottom.
		createPropertyComposite(shell);
		Label separator2 = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		separator2.setLayoutData(gd);
		
		
		
		createLaunchComposite(shell);
		
		// Packing sizes the shell to its children's preferred sizes before it is shown.
		shell.pack();
		shell.open();

		// Set up the event loop.
		while (!shell.isDisposed()) {
			// readAndDispatch returns false once the queue is empty, so the thread sleeps until
			// the next event instead of spinning.
			if (!display.readAndDispatch()) {
				// If no more entries in event queue
				display.sleep();
			}
		}
		// Runs after the shell is disposed, releasing the display's native resources.
		display.dispose();
	}
}
