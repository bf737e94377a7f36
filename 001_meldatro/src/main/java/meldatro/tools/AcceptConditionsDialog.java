/*
 * Builds a modal, resizable dialog with a heading, a read-only scrolling text of conditions, and
 * Accept and Decline buttons, then blocks in the shared event loop until the shell is closed. One
 * listener serves both buttons, records whether the pressed one was Accept, and closes the shell.
 */
package meldatro.tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows the licence conditions attached to a file; true only when the user presses Accept.
 */
public class AcceptConditionsDialog extends Dialog {
    private boolean accepted;

    public AcceptConditionsDialog(Shell parent) {
        super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
    }

    public boolean open(String title, String heading, String conditions) {
        final Shell shell = new Shell(getParent(), getStyle());
        shell.setText(title);
        shell.setLayout(new GridLayout(2, true));
        Label label = new Label(shell, SWT.NONE);
        label.setText(heading);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        Text text = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
        text.setText(conditions);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        // Hints give the text area its starting size when the shell is packed, whatever the length
        // of the conditions.
        gd.widthHint = 480;
        gd.heightHint = 240;
        text.setLayoutData(gd);
        final Button accept = new Button(shell, SWT.PUSH);
        accept.setText("Accept");
        accept.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Button decline = new Button(shell, SWT.PUSH);
        decline.setText("Decline");
        decline.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Reset before showing, so closing the window by its trim returns false even after an
        // earlier Accept.
        accepted = false;
        Listener listener = e -> {
            accepted = e.widget == accept;
            shell.close();
        };
        accept.addListener(SWT.Selection, listener);
        decline.addListener(SWT.Selection, listener);
        // Decline is the default button, so pressing Enter declines.
        shell.setDefaultButton(decline);
        InputDialog.openModal(shell);
        return accepted;
    }
}
