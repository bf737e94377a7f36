/*
 * Builds a resizable, application-modal dialog that reads every byte at a URL, decodes them as
 * UTF-8 and shows the text read-only under a message line, with an OK button that closes the
 * shell. Each call to open builds a new shell, so one TextDialog can be opened again and again.
 */
package meldatro.tools;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows a message and the text of a file at a URL.
 */
public class TextDialog extends Dialog {

    public TextDialog(Shell parent) {
        super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
    }

    public void open(String title, String message, String textUrl) {
        String content;
        try {
            // If resolving or reading the URL throws an IOException or NullPointerException, the
            // text area shows "Unable to read" and the URL text instead of the content.
            content = new String(CSUtils.getBytesFromFile(CSUtils.string2URL(textUrl)), "UTF-8");
        } catch (IOException | NullPointerException e) {
            content = "Unable to read " + textUrl;
        }
        final Shell shell = new Shell(getParent(), getStyle());
        shell.setText(title);
        shell.setLayout(new GridLayout(1, false));
        new Label(shell, SWT.NONE).setText(message);
        Text text = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
        text.setText(content);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        // These hints ask for a 480 by 240 pixel text area; the fill data lets it grow when the
        // shell is resized.
        gd.widthHint = 480;
        gd.heightHint = 240;
        text.setLayoutData(gd);
        Button ok = new Button(shell, SWT.PUSH);
        ok.setText("OK");
        ok.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        ok.addListener(SWT.Selection, e -> shell.close());
        // As the default button, OK is also pressed by the Return key.
        shell.setDefaultButton(ok);
        InputDialog.openModal(shell);
    }
}
