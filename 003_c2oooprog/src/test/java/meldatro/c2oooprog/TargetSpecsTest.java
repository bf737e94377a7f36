/*
 * Checks that a target description survives two rounds of encoding and reading with its embedded
 * boot and SBL files intact.
 */
package meldatro.c2oooprog;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import meldatro.tools.CSUtils;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class TargetSpecsTest {

    /**
     * Target files are resolved against the "targets" folder, and a read that returns false fails
     * the test at once.
     */
    private static TargetSpecs read(Element e) {
        TargetSpecs t = new TargetSpecs();
        assertTrue(t.readXML(e, null, CSUtils.string2URL("targets")));
        return t;
    }

    /** A target as an .ehx stores it (encoded twice: files embedded, then written again). */
    @Test
    public void encodedTargetReadsBackWhole() throws Exception {
        TargetSpecs t = read(new SAXBuilder().build(new StringReader("<target><name>T</name><keynumber>2</keynumber>"
                + "<sectnumber>4</sectnumber><bootclass>meldatro.c2oooprog.BootLoader28xx</bootclass><bootbaud>38400</bootbaud>"
                + "<bootfile>SIM28_kernel.hex</bootfile><loadbaud>9600</loadbaud><loadsblfile>SIM28_kernel.hex</loadsblfile>"
                + "</target>")).getRootElement());
        // Each round reads the element that the previous round encoded, which is the form an .ehx
        // stores.
        TargetSpecs copy = read(read(t.encodeTargetConf("target")).encodeTargetConf("target"));
        byte[] kernel = Files.readAllBytes(Paths.get("targets/SIM28_kernel.hex"));
        assertArrayEquals(kernel, copy.getBootFileData());
        assertArrayEquals(kernel, copy.getSBLFileData());
        assertEquals(4, copy.getNumOfSectors());
        // The XML sets no CSM low value, so -1 is expected.
        assertEquals(-1, copy.getCSMLo());
        // toString begins with the name, boot class and boot baud, separated by tabs.
        assertTrue(copy.toString().startsWith("T\tmeldatro.c2oooprog.BootLoader28xx\t38400"));
    }
}
