/*
 * Runs the CAN Test window's private openDisplay on its own thread, which becomes the SWT UI
 * thread. The test thread touches widgets only through syncExec. It connects on Kvaser port 8
 * against a peer on port 9, sends and receives one frame in each direction, tries an invalid
 * length, and then disconnects.
 */
package meldatro.can;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

/**
 * The CAN Test window under Xvfb, driven through its widgets, on the Kvaser choice.
 */
public class CANTestWindowTest {
    private final CANTest window = new CANTest();
    private volatile Display display;

    private void ui(Runnable r) {
        // syncExec runs the code on the UI thread and blocks until it ends; SWT refuses widget
        // access from any other thread.
        display.syncExec(r);
    }

    private String log() {
        final String[] s = new String[1];
        // The one-element array carries the text out of the lambda.
        ui(() -> s[0] = window.msgText.getText());
        return s[0];
    }

    private void waitForLog(String part) throws InterruptedException {
        // Polls for up to 100 × 50 ms = 5 s; the assertion message is the whole log, so a failure
        // shows what was written.
        for (int i = 0; i < 100 && !log().contains(part); i++)
            Thread.sleep(50);
        assertTrue(log(), log().contains(part));
    }

    @Test
    public void kvaserConnectSendReceiveDisconnect() throws Exception {
        Thread ui = new Thread() {
            public void run() {
                try {
                    Method open = CANTest.class.getDeclaredMethod("openDisplay");
                    open.setAccessible(true);
                    open.invoke(window);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // openDisplay returns once the window's loop ends, and the display is then
                // disposed on the thread that owns it.
                Display.getCurrent().dispose();
            }
        };
        ui.start();
        // Waits up to 10 s for the UI thread's display to exist and for the log widget to be
        // created.
        for (int i = 0; i < 100 && ((display = Display.findDisplay(ui)) == null || window.msgText == null); i++)
            Thread.sleep(100);
        JKvaser peer = JKvaser.getPort("9");
        assertTrue(peer.open(500000, 0, 0, false) && peer.goBusOn());
        try {
            ui(() -> {
                window.hwCombo.setText("Kvaser");
                window.portText.setText("8");
                // The listener is fired directly, as if the button had been clicked.
                window.bConnect.notifyListeners(SWT.Selection, null);
            });
            waitForLog("CAN Status: ERROR_ACTIVE");
            ui(() -> {
                window.idText.setText("123");
                window.lengthCombo.setText("2");
                window.dataText[0].setText("AB");
                window.dataText[1].setText("CD");
                window.bSend.notifyListeners(SWT.Selection, null);
                window.bMasks.notifyListeners(SWT.Selection, null);
            });
            CANMessage got = CANDriversTest.waitFor(peer.getMessageBuffer());
            assertEquals(0x123, got.getId());
            assertArrayEquals(new int[] {0xAB, 0xCD}, got.getData());
            // Both the sent frame and the peer's frame must show up in the window's log.
            waitForLog(" T");
            peer.sendMessage(new CANMessage(0x456, new int[] {7}));
            waitForLog(" R");
            ui(() -> assertTrue(window.msgText.getLineCount() > 2)); // one log line each
            ui(() -> {
                window.lengthCombo.setText("9"); // refused like a bad number
                window.bSend.notifyListeners(SWT.Selection, null);
            });
            ui(() -> window.bDisconnect.notifyListeners(SWT.Selection, null));
            // Once disconnected, Connect is enabled again.
            ui(() -> assertTrue(window.bConnect.isEnabled()));
        } finally {
            peer.close();
            // Closing the shell ends the window's loop, so the UI thread can dispose its display
            // and finish within the join.
            ui(() -> window.shell.close());
            ui.join(5000);
        }
    }
}
