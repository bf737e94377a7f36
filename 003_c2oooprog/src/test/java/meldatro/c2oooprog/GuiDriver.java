package meldatro.c2oooprog;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Drives a program's real SWT windows (under Xvfb) from the test thread: the program runs on a
 * thread of its own, which owns the display.
 */
public class GuiDriver {
    public final Thread thread;
    public Display display;

    public GuiDriver(Runnable program) throws Exception {
        thread = new Thread(() -> {
            program.run();
            if (Display.getCurrent() != null) // some mains leave their display
                Display.getCurrent().dispose();
        });
        thread.start();
        waitFor(() -> (display = Display.findDisplay(thread)) != null && ui(() -> display.getShells().length > 0));
    }

    public <T> T ui(Callable<T> c) {
        AtomicReference<T> r = new AtomicReference<T>();
        display.syncExec(() -> {
            try {
                r.set(c.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return r.get();
    }

    public void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            try {
                if (condition.call())
                    return;
            } catch (RuntimeException e) {
                // the widget is not there yet
            }
            Thread.sleep(100);
        }
        fail("timed out");
    }

    /** The children of a composite; those of an expand bar are its items' controls. */
    private static java.util.List<Control> children(Control c) {
        java.util.List<Control> list = new java.util.ArrayList<Control>();
        if (c instanceof ExpandBar)
            for (ExpandItem item : ((ExpandBar) c).getItems())
                list.add(item.getControl());
        else if (c instanceof Composite)
            list.addAll(java.util.Arrays.asList(((Composite) c).getChildren()));
        return list;
    }

    private static Widget find(Control c, Class<?> type, String text) {
        if (type.isInstance(c) && text.equals(textOf(c)))
            return c;
        for (Control child : children(c)) {
            Widget w = find(child, type, text);
            if (w != null)
                return w;
        }
        return null;
    }

    private static String textOf(Widget w) {
        if (w instanceof Button)
            return ((Button) w).getText();
        if (w instanceof Shell)
            return ((Shell) w).getText();
        return null;
    }

    private static MenuItem findItem(Menu menu, String text) {
        for (MenuItem item : menu.getItems()) {
            if (text.equals(item.getText()))
                return item;
            if (item.getMenu() != null && findItem(item.getMenu(), text) != null)
                return findItem(item.getMenu(), text);
        }
        return null;
    }

    /** The enabled button with this text in any open shell, or null. */
    public Button button(String text) {
        return ui(() -> {
            for (Shell s : display.getShells()) {
                Button b = (Button) find(s, Button.class, text);
                if (b != null && b.isEnabled())
                    return b;
            }
            return null;
        });
    }

    public Shell shell(String title) {
        return ui(() -> {
            for (Shell s : display.getShells())
                if (title.equals(s.getText()) && s.isVisible())
                    return s;
            return null;
        });
    }

    /** Waits for the enabled button and selects it; a dialog it opens keeps running. */
    public void click(String text) throws Exception {
        waitFor(() -> button(text) != null);
        final Button b = button(text);
        display.asyncExec(() -> {
            if ((b.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
                b.setSelection(!b.getSelection());
            b.notifyListeners(SWT.Selection, new Event());
        });
    }

    public void menu(String text) {
        display.asyncExec(() -> {
            for (Shell s : display.getShells())
                if (s.getMenuBar() != null && findItem(s.getMenuBar(), text) != null)
                    findItem(s.getMenuBar(), text).notifyListeners(SWT.Selection, new Event());
        });
    }

    /** Types into the first text field of the dialog with this title and presses its OK. */
    public void answer(String title, String value) throws Exception {
        waitFor(() -> shell(title) != null);
        ui(() -> {
            Shell s = shell(title);
            for (Control c : s.getChildren())
                if (c instanceof Text) {
                    ((Text) c).setText(value);
                    break;
                }
            return null;
        });
        click("OK");
        waitFor(() -> shell(title) == null);
    }

    /** The controls of this type (combo boxes, text fields) in a shell, in order. */
    public <T> java.util.List<T> controls(Shell s, Class<T> type) {
        return ui(() -> {
            java.util.List<T> list = new java.util.ArrayList<T>();
            collect(s, type, list);
            return list;
        });
    }

    private static <T> void collect(Control c, Class<T> type, java.util.List<T> list) {
        if (type.isInstance(c))
            list.add(type.cast(c));
        for (Control child : children(c))
            collect(child, type, list);
    }

    /** All the text of the text fields of a shell. */
    public String texts(Shell s) {
        return ui(() -> {
            StringBuilder sb = new StringBuilder();
            collect(s, sb);
            return sb.toString();
        });
    }

    private static void collect(Control c, StringBuilder sb) {
        if (c instanceof Text)
            sb.append(((Text) c).getText()).append('\n');
        for (Control child : children(c))
            collect(child, sb);
    }

    /** Presses Return, which closes the native message box that is opening. */
    public void pressReturn() throws Exception {
        Thread.sleep(1500);
        key(0, '\r');
    }

    /** Waits for the programming window's OK, checks its text and closes it with OK. */
    public void finish(String expected) throws Exception {
        waitFor(() -> button("OK") != null);
        Shell window = ui(() -> button("OK").getShell());
        String text = texts(window);
        assertTrue(text, text.contains(expected));
        click("OK");
        waitFor(() -> ui(() -> window.isDisposed()));
    }

    /**
     * Answers the native file dialog that has just been opened: its location field (Ctrl+L) gets
     * the whole path, then Return. The keys are posted from this thread, with pauses for GTK.
     */
    public void chooseFile(String path) throws Exception {
        Thread.sleep(3000);
        key(SWT.CTRL, 'l');
        key(SWT.CTRL, 'a');
        Thread.sleep(500);
        for (char c : path.toCharArray())
            key(0, c);
        Thread.sleep(500);
        key(0, '\r');
    }

    private void key(int modifier, char c) {
        Event e = new Event();
        e.type = SWT.KeyDown;
        e.keyCode = modifier;
        if (modifier != 0)
            display.post(e);
        e.character = c;
        e.keyCode = c == '\r' ? SWT.CR : 0;
        display.post(e);
        e.type = SWT.KeyUp;
        display.post(e);
        e.keyCode = modifier;
        e.character = 0;
        if (modifier != 0)
            display.post(e);
    }

    public void closeAll() throws Exception {
        if (!display.isDisposed())
            display.asyncExec(() -> {
                for (Shell s : display.getShells())
                    s.close();
            });
        thread.join(10000);
    }
}
