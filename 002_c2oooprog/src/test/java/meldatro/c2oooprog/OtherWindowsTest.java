package meldatro.c2oooprog;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import meldatro.tools.CSUtils;

import org.eclipse.swt.widgets.Combo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The RLG programmer window, the plug-in tester and the plug-in window under Xvfb, with a home
 * folder of the test.
 */
public class OtherWindowsTest {
    private static final String TESTER = "TI C2000 (TM) Programmer Plugin Tester";
    private String home;
    private GuiDriver gui;

    @Before
    public void home() throws Exception {
        home = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    @After
    public void restore() throws Exception {
        if (gui != null)
            gui.closeAll();
        System.setProperty("user.home", home);
    }

    /** RLGProgrammer's main without its System.exit: target from targets/, then the window. */
    @Test
    public void rlgProgrammerProgramsThroughTheListedPort() throws Exception {
        SerialLine line = new SerialLine("ttyRlg", true);
        System.setProperty("gnu.io.rxtx.SerialPorts", line.port);
        try {
            ExtendedHexInfo.populateTargetMap(CSUtils.string2URL("targets"), "targets.custom.xml", "targets.xml");
            RLGProgrammer.targetSpec = ExtendedHexInfo.getProgrammingInfo("SIM28_BOOT_CL232");
            gui = new GuiDriver(() -> RLGProgrammer.mainApplication("targets"));
            Combo ports = gui.controls(gui.shell("RLG2/POS2 Programmer"), Combo.class).get(0);
            assertEquals(line.port, gui.ui(() -> ports.getText()));
            gui.click("Program");
            gui.chooseFile(AppRunner.twoSectorApp().getPath());
            gui.finish("Programming...  OK.");
        } finally {
            line.close();
        }
    }

    private List<Combo> startTester() throws Exception {
        gui = new GuiDriver(() -> FlasherPluginHelper.main(new String[] { "file:targets" }));
        List<Combo> combos = gui.controls(gui.shell(TESTER), Combo.class);
        gui.ui(() -> {
            combos.get(0).setText("sim");
            combos.get(1).select(combos.get(1).indexOf("SIM28_CL232"));
            return null;
        });
        return combos;
    }

    @Test
    public void pluginTesterFlashesHexWithSmartSectors() throws Exception {
        startTester();
        gui.click("Smart Sector Selection");
        gui.click("Flash");
        gui.chooseFile(AppRunner.twoSectorApp().getPath());
        gui.finish("Programming...  OK.");
    }

    @Test
    public void pluginTesterFlashesEhxAfterPassPhraseAndLicence() throws Exception {
        File ehx = AppRunner.licensedEhx(Files.createTempDirectory("ehx").toFile());
        startTester();
        gui.click("Flash");
        gui.chooseFile(ehx.getPath());
        gui.answer("File encryption", "pw");
        gui.waitFor(() -> gui.shell("Conditions") != null);
        gui.click("Accept");
        gui.finish("Programming...  OK.");
    }

    @Test
    public void pluginTesterScansPortsAndRestoresDefaults() throws Exception {
        SerialLine line = new SerialLine("ttyScan", false);
        System.setProperty("gnu.io.rxtx.SerialPorts", line.port);
        try {
            List<Combo> combos = startTester();
            gui.click("Scan Ports");
            gui.waitFor(() -> gui.ui(() -> Arrays.asList(combos.get(0).getItems()).contains(line.port)));
            gui.click("Defaults");
            gui.waitFor(() -> gui.ui(() -> combos.get(0).getText().equals(line.port)
                    && combos.get(1).getSelectionIndex() == 0));
            assertTrue(gui.ui(() -> gui.button("Smart Sector Selection").getSelection()));
        } finally {
            line.close();
        }
    }

    @Test(timeout = 90000) // a main that fails leaves a display that nobody serves
    public void pluginTesterOpensOnATargetsFileWithoutTargets() throws Exception {
        File dir = Files.createTempDirectory("targets").toFile();
        Files.write(new File(dir, "targets.xml").toPath(), "<targets/>".getBytes());
        gui = new GuiDriver(() -> FlasherPluginHelper.main(new String[] { dir.toURI().toString() }));
        assertNotNull(gui.button("Flash"));
    }

    @Test
    public void pluginWindowShowsBothComposites() throws Exception {
        gui = new GuiDriver(() -> C2000ProgPlugin.main(new String[0]));
        assertNotNull(gui.shell("TI C2000 (TM) Programmer Plugin"));
        assertNotNull(gui.button("Flash"));
    }
}
