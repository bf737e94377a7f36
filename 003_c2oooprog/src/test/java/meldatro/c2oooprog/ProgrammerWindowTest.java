/*
 * Drives the SWT programmer window through GuiDriver with a throwaway home folder. Each test
 * writes the window's properties file first, because the window reads its settings from that file
 * when it starts. The tests then click, answer dialogs and wait for status text. Widgets are read
 * or changed only through gui.ui, and the driver's thread is the window's own thread. Some tests
 * also run the command-line tool with AppRunner to prepare .ehx files.
 */
package meldatro.c2oooprog;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import meldatro.tools.CSUtils;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The programmer window (C2000ProgGUI) under Xvfb, with its settings in a home folder of the test.
 */
public class ProgrammerWindowTest {
    private String home;
    private File dir, propFile;
    private GuiDriver gui;

    /**
     * Redirecting user.home before each test keeps the real settings untouched and gives every
     * test an empty properties file location.
     */
    @Before
    public void home() throws Exception {
        home = System.getProperty("user.home");
        dir = Files.createTempDirectory("home").toFile();
        propFile = new File(dir, ".C2oooProg13.properties");
        System.setProperty("user.home", dir.getPath());
    }

    /**
     * The windows are closed before user.home is restored, so a window that saves its settings on
     * exit writes into the temporary folder.
     */
    @After
    public void restore() throws Exception {
        if (gui != null)
            gui.closeAll();
        System.setProperty("user.home", home);
    }

    private void start(String file, String target) throws Exception {
        start(file, target, new Properties());
    }

    /**
     * Callers can preset keys in p. serialPortName is only defaulted to "sim", so a caller's port
     * is kept, while the file and target always overwrite. The file must be written before
     * GuiDriver starts the window.
     */
    private void start(String file, String target, Properties p) throws Exception {
        p.put("hexFileName", file);
        p.putIfAbsent("serialPortName", "sim");
        p.put("DSPName", target);
        FileOutputStream out = new FileOutputStream(propFile);
        p.store(out, null);
        out.close();
        gui = new GuiDriver(() -> new C2000ProgGUI().run(CSUtils.string2URL("."), CSUtils.string2URL("./targets")));
    }

    private void program() throws Exception {
        gui.click("Program");
        // The status text has two spaces after the dots, and waiting for it makes the test end
        // only after programming has finished.
        gui.finish("Programming...  OK.");
    }

    @Test
    public void hexIsProgrammedAndTheSettingsKept() throws Exception {
        File hex = AppRunner.twoSectorApp();
        start("", "SIM28_CL232");
        gui.click("Select File...");
        gui.chooseFile(hex.getPath());
        program();
        gui.menu("Quit");
        // Waiting up to 10 s for the window thread to end lets Quit write the properties before
        // they are read back.
        gui.thread.join(10000);
        Properties saved = new Properties();
        saved.load(new FileInputStream(propFile));
        assertEquals(hex.getPath(), saved.getProperty("hexFileName"));
        assertEquals("sim", saved.getProperty("serialPortName"));
        assertEquals("SIM28_CL232", saved.getProperty("DSPName"));
    }


    @Test
    public void ehxAsksForThePassPhraseAndTheLicence() throws Exception {
        File ehx = AppRunner.licensedEhx(dir);
        start(ehx.getPath(), "SIM28_CL232");
        // Answering with the wrong phrase first brings up an error box, which Return dismisses,
        // after which the same dialog is asked again.
        gui.answer("EHX File encryption", "wrong");
        gui.pressReturn(); // "Invalid password."
        gui.answer("EHX File encryption", "pw");
        // The licence text appears only after the right phrase, and programming is possible only
        // once it is accepted.
        gui.waitFor(() -> gui.shell("Conditions") != null);
        assertTrue(gui.texts(gui.shell("Conditions")).contains("Test benches only."));
        gui.click("Accept");
        program();
    }

    @Test
    public void cancelledPassPhraseLeavesNoFileToProgram() throws Exception {
        File ehx = AppRunner.licensedEhx(dir);
        // The window starts with a valid hex file, so a Program button exists before the encrypted
        // file is chosen.
        start(AppRunner.twoSectorApp().getPath(), "SIM28_CL232");
        gui.waitFor(() -> gui.button("Program") != null);
        gui.click("Select File...");
        gui.chooseFile(ehx.getPath());
        gui.waitFor(() -> gui.shell("EHX File encryption") != null);
        gui.click("Cancel");
        // Cancelling the pass phrase has to remove both the dialog and the Program button, because
        // no file is left loaded.
        gui.waitFor(() -> gui.shell("EHX File encryption") == null && gui.button("Program") == null);
    }

    @Test
    public void scannedPortGoesIntoTheSerialField() throws Exception {
        SerialLine line = new SerialLine("ttyPorts", false);
        String ports = System.getProperty("gnu.io.rxtx.SerialPorts");
        // The RXTX port list is narrowed to the test line, so Scan Ports can find it. The old
        // value is restored in finally only when one was set.
        System.setProperty("gnu.io.rxtx.SerialPorts", line.port);
        try {
            start("", "SIM28_CL232");
            gui.click("Configure Ports...");
            gui.waitFor(() -> gui.shell("Port Configuration") != null);
            Combo combo = gui.controls(gui.shell("Port Configuration"), Combo.class).get(0);
            gui.click("Scan Ports");
            // Combo items can only be read on the UI thread, so the poll runs through gui.ui.
            gui.waitFor(() -> gui.ui(() -> Arrays.asList(combo.getItems()).contains(line.port)));
            gui.ui(() -> {
                combo.select(combo.indexOf(line.port));
                return null;
            });
            gui.click("OK");
            gui.waitFor(() -> gui.shell("Port Configuration") == null);
            Shell main = gui.shell("TI C2000(TM) Programmer");
            assertTrue(gui.texts(main).contains(line.port + "\n"));
        } finally {
            if (ports != null)
                System.setProperty("gnu.io.rxtx.SerialPorts", ports);
            line.close();
        }
    }

    @Test
    public void aboutShowsTheAboutText() throws Exception {
        start("", "SIM28_CL232");
        gui.menu("About");
        gui.waitFor(() -> gui.shell("About C2oooProg") != null);
        assertTrue(gui.texts(gui.shell("About C2oooProg")).contains("C2oooProg programs TI C2000 DSP flash"));
        gui.click("OK");
        gui.waitFor(() -> gui.shell("About C2oooProg") == null);
    }

    @Test
    public void hexIsProgrammedOverCan() throws Exception {
        Properties p = new Properties();
        p.put("canPortName", "can:sim");
        p.put("TA", "7E0");
        p.put("SA", "7E8");
        p.put("autoSector", "true");
        start(AppRunner.twoSectorApp().getPath(), "SIM28_UDS", p);
        assertTrue(gui.ui(() -> gui.button("Serial") == null)); // a CAN target: the CAN radio is on
        program();
    }

    private void setKey2(String value) throws Exception {
        // The loop visits every Text of the main window on the UI thread and changes only the one
        // whose tooltip is "CSM-Key #2".
        gui.waitFor(() -> gui.shell("TI C2000(TM) Programmer") != null);
        for (Text t : gui.controls(gui.shell("TI C2000(TM) Programmer"), Text.class))
            gui.ui(() -> {
                if ("CSM-Key #2".equals(t.getToolTipText()))
                    t.setText(value);
                return null;
            });
    }

    @Test
    public void emptyKeyShowsItsErrorAndTheWindowStays() throws Exception {
        start(AppRunner.twoSectorApp().getPath(), "SIM28_CL232");
        setKey2(""); // the field takes hex digits only
        gui.click("Program");
        // the native box of getProgrammingInfo ("Key number format exception.") is open on the window's thread
        gui.waitFor(() -> Arrays.toString(gui.thread.getStackTrace())
                .matches(".*MessageBox.open.*ExtendedHexManager.getProgrammingInfo.*"));
        gui.pressReturn();
        // After the error the window is still usable: a valid key lets programming succeed.
        setKey2("FFFF");
        program();
    }

    /** Answers the save dialog, then the message that the file has been created. */
    private void saveAs(File f) throws Exception {
        gui.chooseFile(f.getPath());
        // The file exists only once the save is done, and only then does the confirmation message
        // appear for Return to close.
        gui.waitFor(() -> f.exists());
        gui.pressReturn();
    }

    /**
     * The dialog title differs by file type: "EHX File encryption" for .ehx and "RHX File
     * encryption" for .rhx.
     */
    private void selectAndProgram(File f, String passPhraseDialog) throws Exception {
        gui.click("Select File...");
        gui.chooseFile(f.getPath());
        gui.answer(passPhraseDialog, "pw");
        program();
    }

    @Test
    public void createdEhxIsProgrammed() throws Exception {
        File ehx = new File(dir, "made.ehx");
        start(AppRunner.twoSectorApp().getPath(), "SIM28_CL232");
        gui.click("Create ehx...");
        gui.answer("File encryption", "pw");
        saveAs(ehx);
        selectAndProgram(ehx, "EHX File encryption");
    }

    @Test
    public void linkFileLoadsTheEhxItPointsTo() throws Exception {
        File ehx = new File(dir, "linked.ehx");
        File rhx = new File(dir, "link.rhx");
        // The command-line tool first writes an .ehx protected with pass phrase "pw", which the
        // link file then points to.
        assertEquals(0, AppRunner.app("-s", "-d=SIM28_CL232", "-h=" + AppRunner.twoSectorApp(), "-e=" + ehx,
                "-z=pw").exitCode);
        start("", "SIM28_CL232");
        gui.menu("Create link file (*.rhx)");
        gui.answer("Link file", ehx.getPath());
        gui.answer("File encryption", "pw");
        saveAs(rhx);
        selectAndProgram(rhx, "RHX File encryption");
    }

    @Test
    public void editedEhxIsReloaded() throws Exception {
        File ehx = new File(dir, "watched.ehx");
        String hex = AppRunner.twoSectorApp().getPath();
        // The .ehx is first written for a serial target, and the window is started on it.
        assertEquals(0, AppRunner.app("-s", "-d=SIM28_CL232", "-h=" + hex, "-e=" + ehx).exitCode);
        start(ehx.getPath(), "SIM28_CL232");
        gui.waitFor(() -> gui.button("Serial") != null);
        // Rewriting the same file for a UDS target while the window is open must make the window
        // reload it, and the Serial radio then disappears.
        assertEquals(0, AppRunner.app("-s", "-d=SIM28_UDS", "-h=" + hex, "-e=" + ehx).exitCode);
        gui.waitFor(() -> gui.button("Serial") == null); // now a CAN target
    }

    @Test
    public void bootloadSendsTheKernelOverTheSerialLine() throws Exception {
        // The port list is set to this line and is not restored afterwards.
        SerialLine line = new SerialLine("ttyGuiBoot", true);
        System.setProperty("gnu.io.rxtx.SerialPorts", line.port);
        try {
            Properties p = new Properties();
            p.put("serialPortName", line.port);
            start("", "SIM28_CL232", p);
            gui.menu("Bootload 28x");
            gui.chooseFile(new File("targets/SIM28_kernel.hex").getAbsolutePath());
            // Success is judged only by the status text once the kernel file has been sent.
            gui.finish("Bootloading... OK.");
        } finally {
            line.close();
        }
    }
}
