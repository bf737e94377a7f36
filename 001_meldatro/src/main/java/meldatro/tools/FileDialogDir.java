package meldatro.tools;

import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * A file dialog that opens in the folder of the last file chosen.
 */
public class FileDialogDir {
    private static String lastDir = null;
    private FileDialog dialog;

    public FileDialogDir(Shell parent, int style) {
        dialog = new FileDialog(parent, style);
    }

    public void setFilterExtensions(String[] extensions) {
        dialog.setFilterExtensions(extensions);
    }

    public void setFileName(String name) {
        dialog.setFileName(name);
    }

    /**
     * The chosen path, or null on cancel.
     */
    public String open() {
        if (lastDir != null)
            dialog.setFilterPath(lastDir);
        String path = dialog.open();
        if (path != null)
            lastDir = dialog.getFilterPath();
        return path;
    }
}
