/*
 * Builds a modal dialog with a message label, a single-line text field (masked when echo star is
 * set), and OK and Cancel, and returns the text only when OK was pressed. openModal packs and
 * opens a shell, then dispatches the display's events until the shell is disposed; this is how
 * both this dialog and the conditions dialog block their caller, and like all SWT calls it has to
 * run on the display's thread.
 */
package meldatro.tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for one line of text; with the echo star set, for a pass phrase.
 */
public class InputDialog extends Dialog {
    private String message = "";
    private boolean echoStar = false;
    private String value;

    public InputDialog(Shell parent) {
        super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setEchoStar(boolean echoStar) {
        this.echoStar = echoStar;
    }

    /**
     * The text entered (may be empty), or null on cancel.
     */
    public String open() {
        final Shell shell = new Shell(getParent(), getStyle());
        // The title is whatever was set through Dialog.setText.
        shell.setText(getText());
        shell.setLayout(new GridLayout(2, true));
        Label label = new Label(shell, SWT.NONE);
        label.setText(message);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        final Text text = new Text(shell, SWT.BORDER | (echoStar ? SWT.PASSWORD : SWT.NONE));
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        final Button ok = new Button(shell, SWT.PUSH);
        ok.setText("OK");
        ok.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Button cancel = new Button(shell, SWT.PUSH);
        cancel.setText("Cancel");
        cancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Reset so Cancel or closing the window returns null even after an earlier OK.
        value = null;
        Listener listener = e -> {
            // The text is read before close, because closing disposes the shell and its widgets.
            if (e.widget == ok)
                value = text.getText();
            shell.close();
        };
        ok.addListener(SWT.Selection, listener);
        cancel.addListener(SWT.Selection, listener);
        // Pressing Enter acts as OK.
        shell.setDefaultButton(ok);
        openModal(shell);
        return value;
    }

    /** Shows the dialog's shell and runs the event loop until it is closed; shared by the tools dialogs. */
    static void openModal(Shell shell) {
        shell.pack();
        shell.open();
        Display display = shell.getDisplay();
        // Sleeps while no event is pending, so the loop does not spin; it ends once the listener's
        // close disposes the shell.
        while (!shell.isDisposed())
            if (!display.readAndDispatch())
                display.sleep();
    }
}
