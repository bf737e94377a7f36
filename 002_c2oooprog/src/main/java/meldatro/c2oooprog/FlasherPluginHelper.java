/*
 * Builds an SWT settings panel for flashing a target over a serial port, and runs the programming
 * step from those settings. Settings live in a string property map. applyProperties copies the map
 * into the default* fields, the widgets edit those fields, and getUpdatedPropMap writes them back.
 * configure must run before createContents, so the target list exists when the combo is filled.
 * program reads the map again, asks for a hex or ehx file and passes the data to a
 * C2000Programmer. main wires the panel into a small test window with Flash and Defaults buttons.
 */
package meldatro.c2oooprog;

import meldatro.MeldaTro;
import meldatro.serial.SerialPortManager;
import meldatro.tools.AcceptConditionsDialog;
import meldatro.tools.ApplicationOutput;
import meldatro.tools.FileDialogDir;
import meldatro.tools.FileEncoder;
import meldatro.tools.InputDialog;
import meldatro.tools.IntelHexReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Holds both the widget references and the default* fields that mirror the property map. Widget
 * listeners update these fields, not the map, so the map is only current after getUpdatedPropMap.
 */
public class FlasherPluginHelper {
	// CONSTANTS
	static final int MAX_FLASH_SECTORS = 10;

	// MEMORY
	private C2000Programmer progr;
    /**
     * Target names from targetMap, sorted case-insensitively; filled by configure, which must run
     * before createContents.
     */
    private String[] targetNames;
    private String[] portNames;
    private Combo targetCombo;
    private Combo portCombo;
    /**
     * Keys are TARGET, PORT, SECTORS_SEL (mask as hex text), AUTO_SECTOR and APPEND_CRC
     * ("true"/"false"); this is the form in which settings pass to and from the caller.
     */
    private Map<String, String> propMap;

	// VISIBLE PERSISTENT MEMORY
    Map<String, ExtendedHexInfo> targetMap;
	/**
	 * Kept from configure; target definitions are loaded from files under this URL.
	 */
	URL baseURL;
	/**
	 * Bit mask of sectors to erase, bit 0 being sector 0; with sectors 0 and 3 checked it is 0x9.
	 */
	int  defaultSectors;
	boolean defaultAppendCRC;
	/**
	 * When true every sector box is disabled, and the programmer is told to choose sectors itself.
	 */
	boolean defaultAutoSector;
	String defaultTarget;
	String defaultPort;
	/**
	 * Sector check boxes, created in addThirdSection; updateSectorMask indexes all
	 * MAX_FLASH_SECTORS of them.
	 */
	Button sectButton[];
	Button appendCRC;
	Button autoSector;

    // Line props
    private static final String[] hexFileExtensions = new String[]{"*.hex;*.ehx"};
    private static final String PATH_TITLE = "Path:";//$NON-NLS-1$
    private static final String TARGET_TITLE = "&Target:";//$NON-NLS-1$
    private static final String TARGET_PROPERTY = "TARGET";//$NON-NLS-1$
    private static final String PORT_TITLE = "&Port:";//$NON-NLS-1$
    private static final String PORT_PROPERTY = "PORT";//$NON-NLS-1$
	private static final int TEXT_FIELD_WIDTH = 50;

	/**
	 * Seeds all five keys with empty strings, so applyProperties finds non-null target and port
	 * and succeeds; an empty port is later shown as a placeholder.
	 */
	public FlasherPluginHelper() {
        this.propMap = new HashMap<String, String>();
        propMap.put(TARGET_PROPERTY, "");//$NON-NLS-1$
        propMap.put(PORT_PROPERTY, "");//$NON-NLS-1$
        propMap.put("SECTORS_SEL", "");//$NON-NLS-1$
        propMap.put("AUTO_SECTOR", "");//$NON-NLS-1$
        propMap.put("APPEND_CRC", "");//$NON-NLS-1$
    }

	/**
	 * Keeps the caller's map by reference, so later writes by getUpdatedPropMap land in that same
	 * map.
	 */
	public FlasherPluginHelper(Map<String, String> propMap) {
        this.propMap = propMap;
    }

    /**
     * Needs the widgets to exist. Selects the first combo entries, clears manual sectors and CRC
     * and turns smart selection on; propMap is unchanged until getUpdatedPropMap runs.
     */
    public void performDefaults() {
        targetCombo.select(0);
        portCombo.select(0);

		this.defaultSectors = 0;
		this.defaultAppendCRC = false;
		this.defaultAutoSector = true;
		updateAllWidgets();
	}

    public Map<String, String> getPropMap() {
        return propMap;
    }

    /**
     * Copies the combo text and default fields into propMap. The mask is written as lowercase hex
     * without a prefix, so 0x205 becomes "205".
     */
    public Map<String, String> getUpdatedPropMap() {
        propMap.put(TARGET_PROPERTY, targetCombo.getText());
        propMap.put(PORT_PROPERTY, portCombo.getText());
        propMap.put("SECTORS_SEL", Integer.toHexString(defaultSectors));//$NON-NLS-1$

		if (defaultAutoSector) {
            propMap.put("AUTO_SECTOR", "true");//$NON-NLS-1$//$NON-NLS-2$
        } else {
            propMap.put("AUTO_SECTOR", "false");//$NON-NLS-1$//$NON-NLS-2$
        }
		if (defaultAppendCRC) {
            propMap.put("APPEND_CRC", "true");//$NON-NLS-1$//$NON-NLS-2$
        } else {
            propMap.put("APPEND_CRC", "false");//$NON-NLS-1$//$NON-NLS-2$
        }

        return propMap;
    }

	/**
	 * Returns false only when the TARGET or PORT key is absent; empty strings pass. A missing or
	 * malformed mask becomes 0, and any flag text other than exactly "true" reads as false. A
	 * missing AUTO_SECTOR means off here, while performDefaults turns it on.
	 */
	public boolean applyProperties() {
        defaultTarget = propMap.get(TARGET_PROPERTY);
        defaultPort = propMap.get(PORT_PROPERTY);

		if ((defaultTarget == null) || (defaultPort == null)){
			return false;
        }

        String sectorsSel = propMap.get("SECTORS_SEL");//$NON-NLS-1$
        if (sectorsSel == null) {
            defaultSectors = 0;
        } else {
            try {
                // Base 16 matches getUpdatedPropMap; "205" parses to 517, meaning sectors 0, 2 and
                // 9.
                defaultSectors = Integer.parseInt(sectorsSel,16);
            } catch (NumberFormatException nfe) {
                defaultSectors = 0;
            }
        }

        String appendCRCText = propMap.get("APPEND_CRC");//$NON-NLS-1$
        if (appendCRCText == null) {
            defaultAppendCRC = false;
        } else {
            defaultAppendCRC = appendCRCText.equals("true");//$NON-NLS-1$
        }

        String autoSectorText = propMap.get("AUTO_SECTOR");//$NON-NLS-1$
        if (autoSectorText == null) {
            defaultAutoSector = false;
        } else {
            defaultAutoSector = autoSectorText.equals("true");//$NON-NLS-1$
        }

        return true;
    }

    /**
     * Configure the tool based on the given base URL.
     *
     * @param baseURL The base URL.
     */
	public void configure(URL baseURL) {
		// Asks ExtendedHexInfo to load target definitions from the two files under baseURL, then
		// takes the map it exposes; the empty map created here is replaced by that one.
		targetMap = new HashMap<String, ExtendedHexInfo>();
		this.baseURL = baseURL;
		// look in selected family directory for "targets.xml"
		ExtendedHexInfo.populateTargetMap(baseURL,
						"targets.custom.xml",
						"targets.xml");
		targetMap = ExtendedHexInfo.getTargetMap();

		// The array is sized from the map and filled from its key set; the sort below fixes the
		// order shown in the combo.
		targetNames = new String[targetMap.size()];

		int i = 0;
		Iterator<String> iter = targetMap.keySet().iterator();
		while (iter.hasNext()) {
			targetNames[i] = iter.next();
			i++;
		}
		// now sort them
        Arrays.sort(targetNames, String.CASE_INSENSITIVE_ORDER);

    }
	/**
	 * Tries the exact name first and then the name from getAltTargetName; returns null when
	 * neither is a key.
	 */
	ExtendedHexInfo getTarget(String name){
		ExtendedHexInfo target;
		target = targetMap.get(name);
		if(target == null) {   // fall back to the alternative target name
            String altName = ExtendedHexInfo.getAltTargetName(name);
            target = targetMap.get(altName);
        }
		return target;
	}


    /**
     * Two-column grid of label pairs: the path passed in, and an info line with the application
     * version and the Java runtime version.
     */
    private void addFirstSection(Composite parent, String pathName) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        GridData data = new GridData();
        data.verticalAlignment = GridData.FILL;
        data.horizontalAlignment = GridData.FILL;
        composite.setLayoutData(data);
        // Add the plug-in information
        Label labelLabel = new Label(composite, SWT.NONE);
        labelLabel.setText(PATH_TITLE);
        labelLabel = new Label(composite, SWT.NONE);
        labelLabel.setText(pathName);
        labelLabel = new Label(composite, SWT.NONE);
        labelLabel.setText("Info:");
        String infoString = "MeldaTro ";
        infoString = infoString.concat(MeldaTro.getVersion());
        infoString = infoString.concat(" running on JRE-version ").concat(System.getProperty("java.version"));
        labelLabel = new Label(composite, SWT.NONE);
        labelLabel.setText(infoString);
     }

     // Create a horizontal separator
     private void addSeparator(Composite parent) {
         // A horizontal line that stretches to the full width of the parent.
         Label separator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
         GridData data = new GridData();
         data.horizontalAlignment = GridData.FILL;
         data.grabExcessHorizontalSpace = true;
         separator.setLayoutData(data);
     }

     /**
      * Builds the port row, with an editable combo and a scan button, and the target row, with a
      * read-only combo whose changes refresh the sector and CRC boxes.
      */
     private void addSecondSection(Composite parent) {
         Composite aComposite = new Composite(parent, SWT.NONE);
         GridLayout layout = new GridLayout();
         layout.numColumns = 1;
         aComposite.setLayout(layout);
         GridData data = new GridData();
         data.verticalAlignment = GridData.FILL;
         data.horizontalAlignment = GridData.FILL;
         aComposite.setLayoutData(data);

         // Add the target and port widgets
         Composite targetComp = new Composite(aComposite, SWT.NONE);
         GridLayout targetlayout = new GridLayout();
         targetlayout.numColumns = 2;
         targetComp.setLayout(targetlayout);
		Label serialLabel = new Label(targetComp, SWT.NONE);
		serialLabel.setText(PORT_TITLE);
		// This label has no text and fills the second column, so the combo and the scan button
		// share the next row.
		serialLabel = new Label(targetComp, SWT.NONE);

        portCombo = new Combo(targetComp, SWT.DROP_DOWN);
        // A null or empty port is replaced by placeholder text, which becomes the combo's only
        // item and is written back by getUpdatedPropMap unless the user changes it.
        if (defaultPort == null) {
            defaultPort = "<enter port name>";
        } else if (defaultPort.equals("")){//$NON-NLS-1$
            defaultPort = "<enter port name>";
        }
        portCombo.setItems(new String[] { defaultPort });
        portCombo.select(0);
        portCombo.setToolTipText("RS-232 Communication Port.");

		// Add the Serial port scan button
		Button serialButton = new Button(targetComp, SWT.PUSH);
		serialButton.setText("Scan Ports");
		serialButton.setToolTipText("Discover all serial ports (may take a while)");
		// On Linux, first tries to create a file in /var/lock and stops with a message if that
		// fails. Otherwise it lists the discovered ports and keeps the typed port.
		serialButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
                if (System.getProperty("os.name").toUpperCase().indexOf("LINUX") !=-1) {   //$NON-NLS-1$    //$NON-NLS-2$    //$NON-NLS-3$
                    // Check for permissions to /var/lock
                    try {
                        FileWriter fw = new FileWriter("/var/lock/permissionstest");//$NON-NLS-1$
                        BufferedWriter bw = new BufferedWriter(fw);
                        bw.close();
                    } catch (Exception e1) {
                        MessageBox messageDialog = new MessageBox(aComposite.getShell(), SWT.ICON_ERROR | SWT.OK);
                        messageDialog.setText("Permission denied!");
                        messageDialog.setMessage("You need to have write permissions to "+"/var/lock" +"."); //$NON-NLS-1$
                        messageDialog.open();
                        return;
                    }
                }
                // The typed text is saved before setItems and restored afterward, so a port
                // missing from the scan result stays in the field; it is also selected when it
                // appears in the list.
                defaultPort = portCombo.getText();
                String[] portNames = SerialPortManager.getSerialPortIdentifiers();
                portCombo.setItems(portNames);
                portCombo.setText(defaultPort);
                for(int i=0; i<portNames.length; i++) {
                    if(portNames[i].equals(defaultPort)) {
                        portCombo.select(i);
                        break;
                    }
                }
				// Re-layout so that longer port names fit.
				aComposite.pack();
			}
		});
        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// Add the target widgets
		targetComp = new Composite(aComposite, SWT.NONE);
		GridLayout targetlayout2 = new GridLayout();
		targetlayout2.numColumns = 2;
		targetComp.setLayout(targetlayout2);
		Label targetLabel = new Label(targetComp, SWT.NONE);
		targetLabel.setText(TARGET_TITLE);
		// Empty cell again, so the target combo starts on its own row.
		targetLabel = new Label(targetComp, SWT.NONE);
        targetCombo = new Combo(targetComp, SWT.READ_ONLY | SWT.DROP_DOWN);
        GridData targetData = new GridData();
        targetCombo.setLayoutData(targetData);

        // targetNames stays null until configure has run.
        if(targetNames != null) {
            targetCombo.setItems(targetNames);
        }

        // Preselect the stored target (or its alternative name), else the first entry
        int i = 0;
        // Scans in sorted order and stops at the first entry equal to the stored name or to its
        // alternative name; with no match, index 0 is selected.
        String targetName = propMap.get(TARGET_PROPERTY);
        if (targetName != null) {
            String altName = ExtendedHexInfo.getAltTargetName(targetName);
            for (int j = 0; j < targetNames.length; j++) {
                if (targetNames[j].equals(targetName)) {
                    i = j;
                    break;
                }
                else if (targetNames[j].equals(altName)) {
                    i = j;
                    break;
                }
            }
        }
        targetCombo.select(i);
        targetCombo.setToolTipText("DSP and Clock Selection.");
        // Sector count and CRC support depend on the target, so both kinds of box are refreshed on
        // every change.
        targetCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                updateAllWidgets();
            }
        });
    }
    /**
     * The box is enabled only when the target resolves and reports a configured CRC. Its checked
     * state follows defaultAppendCRC even when disabled, so a stored choice stays visible.
     */
    public void updateCRCGen() {
        ExtendedHexInfo targetInfo;
        targetInfo = getTarget(targetCombo.getText());
		if (targetInfo != null && targetInfo.isCRCConfigured()){
			appendCRC.setEnabled(true);
		}
		else {
			appendCRC .setEnabled(false);
		}
		appendCRC.setSelection(defaultAppendCRC);
	}
	/**
	 * Each box is enabled only if its index is below the target's sector count and smart selection
	 * is off; its check mark follows the mask bit either way. With 4 sectors, smart off and mask
	 * 0x5, boxes 0-3 are enabled and 0 and 2 are checked. An unknown target gives 0 sectors, which
	 * disables all boxes.
	 */
	public void updateSectorMask() {
        String target_cpu = targetCombo.getText();
        ExtendedHexInfo targetInfo = getTarget(target_cpu);
		int numSectors = 0;
		if(targetInfo != null) {
			numSectors = targetInfo.getNumOfSectors();
        }
        System.out.println("Target: "+target_cpu+" sectors:"+numSectors);
		for (int i=0; i<MAX_FLASH_SECTORS; i++) {
			if ((i < numSectors) && (!defaultAutoSector)) {
					sectButton[i].setEnabled(true);
			}
			else {
					sectButton[i].setEnabled(false);
			}
			if ( (defaultSectors & (1<<i)) != 0) {
                sectButton[i].setSelection(true);
            } else {
                sectButton[i].setSelection(false);
            }
		}
		autoSector.setSelection(defaultAutoSector);
	}

	/**
	 * Both refreshes read the current targetCombo text and the default fields.
	 */
	public void updateAllWidgets() {
        updateSectorMask();
        updateCRCGen();
    }

     /**
      * Ten-column grid: a row of numbers 0-9, a row of check boxes and a row of letters A-J. Below
      * it come the smart-selection box, a separator and the CRC box. updateAllWidgets runs last,
      * because only then do all three kinds of widget exist.
      */
     private void addThirdSection(Composite parent) {

         Label sectorLabel = new Label(parent, SWT.NONE);
         sectorLabel.setText("Flash Sectors to be Erased:");

         Composite sectorComp = new Composite(parent, SWT.NONE);
         GridLayout sectorLayout = new GridLayout(MAX_FLASH_SECTORS, false);
         sectorLayout.makeColumnsEqualWidth = true;
         sectorComp.setLayout(sectorLayout);

         for (int i = 0; i < MAX_FLASH_SECTORS; i++) {
             Label numberLabel = new Label(sectorComp, SWT.CENTER);
             numberLabel.setText(Integer.toString(i));
         }

         sectButton = new Button[MAX_FLASH_SECTORS];
         for (int i = 0; i < MAX_FLASH_SECTORS; i++) {
             sectButton[i] = new Button(sectorComp, SWT.CHECK);
             // Rebuilds the whole mask from every box instead of flipping one bit; with boxes 1
             // and 3 checked it is 2+8=10 (0xA).
             sectButton[i].addSelectionListener(new SelectionAdapter() {
                 public void widgetSelected(SelectionEvent e) {
                     defaultSectors = 0;
                     for (int i = 0; i < MAX_FLASH_SECTORS; i++) {
                         if (sectButton[i].getSelection()) {
                             defaultSectors += (1 << i);
                         }
                     }
                 }
             });
         }

         for (int i = 0; i < MAX_FLASH_SECTORS; i++) {
             Label label2 = new Label(sectorComp, SWT.CENTER);
             label2.setText(Character.toString((char) ('A' + i)));
         }

         autoSector = new Button(parent, SWT.CHECK);
         autoSector.setText("Smart Sector Selection");
         autoSector.setToolTipText("Automatically determine which sectors need to be erased.");
         // Toggling only changes which boxes are enabled; the mask and the check marks are kept.
         autoSector.addSelectionListener(new SelectionAdapter() {
             public void widgetSelected(SelectionEvent e) {
                 defaultAutoSector = autoSector.getSelection();
                 updateSectorMask();
			}
		});


		// Add the separator
		addSeparator(parent);

		appendCRC = new Button(parent, SWT.CHECK);
		appendCRC.setText("Append Checksum");
		appendCRC.setToolTipText("Create and program 32-bit Checksum (CRC).");
		// Stores the choice in defaultAppendCRC; it reaches propMap through getUpdatedPropMap.
		appendCRC.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
                defaultAppendCRC = appendCRC.getSelection();
            }
        });

		updateAllWidgets();
	}
	/**
	 * Creates composite control and sets the default layout data.
	 *
	 * @param parent
	 *            the parent composite
	 * @return the composite used for table specific controls
	 */
	public Composite createContents(Composite parent, String pathName) {

        // Loads the default fields from propMap before any widget reads them; the boolean result
        // is ignored here.
        applyProperties();

        // Create composite
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        GridData data = new GridData(SWT.FILL);
        data.grabExcessHorizontalSpace = true;
        composite.setLayoutData(data);

        addFirstSection(composite, pathName);
        addSeparator(composite);
        addSecondSection(composite);
        addSeparator(composite);
        addThirdSection(composite);

		return composite;
	}

	/**
	 * Creates a Shell to parent all dialogs; the finally block disposes it however the method
	 * ends. If setTarget rejects the resolved target, nothing more happens. For a plain hex file
	 * the panel's sector, auto-sector and CRC settings go to the programmer. An ehx file brings
	 * its own target info and may need a pass phrase and acceptance of attached conditions.
	 */
	public void program() {
        Shell progShell = new Shell();
        try { // the shell is disposed on every way out

        // Check whether the settings are configured.
		if (!applyProperties()) {
            MessageBox messageDialog = new MessageBox(progShell, SWT.ICON_ERROR | SWT.OK);
            messageDialog.setText("Missing Properties");
            messageDialog.setMessage("Please configure properties first!");
            messageDialog.open();
        } else {
            // The same /var/lock write test as the scan button; on failure the method returns and
            // the shell is disposed.
            if (System.getProperty("os.name").toUpperCase().indexOf("LINUX") !=-1) {   //$NON-NLS-1$    //$NON-NLS-2$    //$NON-NLS-3$
                // Check for permissions to /var/lock
                try {
                    FileWriter fw = new FileWriter("/var/lock/permissionstest");//$NON-NLS-1$
                    BufferedWriter bw = new BufferedWriter(fw);
                    bw.close();
                } catch (Exception e1) {
                    MessageBox messageDialog = new MessageBox(progShell, SWT.ICON_ERROR | SWT.OK);
                    messageDialog.setText("Permission denied!");
                    messageDialog.setMessage("You need to have write permissions to "+"/var/lock" +"."); //$NON-NLS-1$
                    messageDialog.open();
					return;
				}
			}

			progr = new C2000Programmer();

			// Both values come from applyProperties just above, so they reflect propMap rather
			// than the live widgets.
			ApplicationOutput.println("Target: " + defaultTarget);
            ApplicationOutput.println("Port: " + defaultPort);

            ExtendedHexInfo ehi;
            ehi = getTarget(defaultTarget);
            if(progr.setTarget(ehi)) {

            FileDialogDir dialog = new FileDialogDir(progShell, SWT.OPEN);
            dialog.setFilterExtensions(hexFileExtensions);

            String hexFileName = dialog.open();
            if (hexFileName != null) {
                try {
                    if (!new File(hexFileName).exists()) {
                        return;
                    }
                    String keyPhrase = "";//$NON-NLS-1$
                    String outputFileName = hexFileName;
                    ExtendedHexInfo extHexInfo;
                    // Compares the last three characters exactly, so any name not ending in
                    // lowercase "ehx", such as "a.EHX", takes the plain hex route.
                    if (!"ehx".equals(hexFileName.substring(hexFileName.length() - 3, hexFileName.length()))) {//$NON-NLS-1$
                        progr.getProgrammingInfo().setSectorsMask(defaultSectors);
                        progr.getProgrammingInfo().enableAutoSector(defaultAutoSector);
                        progr.getProgrammingInfo().enableCRCWrite(defaultAppendCRC);
                        // The path is turned into a "file:" URL, and IntelHexReader parses it into
                        // a map of lines that becomes the programming data.
                        Map LinesMap = (new IntelHexReader()).getLinesMap(new URL("file:".concat(hexFileName))); //$NON-NLS-1$
                        progr.getProgrammingInfo().setHexData(LinesMap);

                        // One key slot per getNumOfKeys, each set to 0xFFFF.
                        int numOfKeys = progr.getProgrammingInfo().getNumOfKeys();
                        int userKeys[] = new int[numOfKeys];
                        for (int i = 0; i < numOfKeys; i++) {
                            userKeys[i] = 0xFFFF;
                        }
                        progr.getProgrammingInfo().setKeys(userKeys);
                        progr.programInWindow(defaultPort, "Programming...", hexFileName, progShell);//$NON-NLS-1$
                    } else {
                        // The first read uses an empty phrase, and an EncryptionException means a
                        // phrase is needed. If the second read also fails, it reaches the outer
                        // catch, which reports "Invalid password".
                        try {
                            extHexInfo = ExtendedHexInfo.readEHX(hexFileName, "");//$NON-NLS-1$
                        } catch (FileEncoder.EncryptionException e) {
                            InputDialog id = new InputDialog(progShell);
                            id.setText("File encryption");
                            id.setMessage("Enter pass phrase:");
                            id.setEchoStar(true);
                            keyPhrase = id.open();
                            // null means the dialog was cancelled; the method ends, and finally
                            // still disposes the shell.
                            if (keyPhrase == null) {
                                return;
                            }
                            extHexInfo = ExtendedHexInfo.readEHX(hexFileName, keyPhrase);
                        }
                        if (extHexInfo==null) {
                            MessageBox messageDialog = new MessageBox(progShell, SWT.ICON_ERROR | SWT.OK);
                            messageDialog.setText("Error!");
                            messageDialog.setMessage("Unknown target or invalid configuration.");
                            messageDialog.open();
                            return;
                            }

                        // Programming goes ahead only if the user accepts the conditions text
                        // carried in the file.
                        if (extHexInfo.hasLicenseAttached()) {
                            AcceptConditionsDialog acD = new AcceptConditionsDialog(progShell);
                            if(!acD.open("Conditions",
                                    "Please read this carefully:",
                                    extHexInfo.getLicenseText())) {
                                return;
                            }
                        }
                        // The target info read from the file replaces the one resolved from the
                        // combo; on this route only that info and the port are passed to the
                        // programmer.
                        progr.setTarget(extHexInfo);
                        progr.programInWindow(defaultPort, "Programming...", outputFileName, progShell);//$NON-NLS-1$
                        }
                } catch (IOException e1) {
                    MessageBox messageDialog = new MessageBox(progShell, SWT.ICON_ERROR | SWT.OK);
                    messageDialog.setText("Error!");
                    messageDialog.setMessage("I/O exception or file format error.");
                    messageDialog.open();
                    return;
                } catch (FileEncoder.EncryptionException e1) {
                    MessageBox messageDialog = new MessageBox(progShell, SWT.ICON_ERROR | SWT.OK);
                    messageDialog.setText("Error!");
                    messageDialog.setMessage("Invalid password.");
                    messageDialog.open();
                    return;
                } catch (FileEncoder.ChecksumException e1) {
                    MessageBox messageDialog = new MessageBox(progShell, SWT.ICON_ERROR | SWT.OK);
                    messageDialog.setText("Error!");
                    messageDialog.setMessage("Checksum error.");
                    messageDialog.open();
                    return;
                }
            return;
            } // end of if(hexFileName != null)
        } // end of if(progr.setTarget(ehi))
        } // end of else
        } finally {
            progShell.dispose();
        }
    } // end of program()

	/**
	 * Returns an alternate base path to the target database.
	 * NULL means use default installation base path.
	 */
	public URL getAlternateBaseDir() {
		// Picks a per-OS folder under the user's home directory. It returns a URL only when
		// targets.xml exists there; null tells the caller to use the default base path.
		URL altBaseDirURL;
		String altBaseDir = null;
		String osVer = System.getProperty("os.name").toUpperCase();
		String userHomeDir = System.getProperty("user.home");
		// Linux and Mac use the hidden ".meldatro" folder; Windows and other systems use
		// "meldatro".
		if (osVer.indexOf("WINDOWS") != -1) {
			altBaseDir = userHomeDir.concat("/meldatro/targets");
        } else if (osVer.indexOf("LINUX") != -1) {
            altBaseDir = userHomeDir.concat("/.meldatro/targets");
        } else if (osVer.indexOf("MAC") != -1) {
            altBaseDir = userHomeDir.concat("/.meldatro/targets");
        } else {
            altBaseDir = userHomeDir.concat("/meldatro/targets");
        }
        // With no targets.xml the folder is ignored, even if it exists.
        if (!(new File(altBaseDir.concat("/targets.xml")).exists()) ) {
            return null;
        }
        System.out.println("Using alternate target configuration directory: " + altBaseDir);
        try {
            // With user.home "/home/u" on Linux this gives "file:/home/u/.meldatro/targets".
            altBaseDirURL = new URL("file:".concat(altBaseDir));
        } catch (MalformedURLException e) {
            return null;
        }
        return altBaseDirURL;
    }

     /**
      * Needs a base URL in args[0] unless the alternate folder holds targets.xml; configure runs
      * before createContents, so the target combo can be filled.
      */
     public static void main(String[] args) {
         try {
            FlasherPluginHelper fPH = new FlasherPluginHelper();
            URL baseURL = fPH.getAlternateBaseDir();
            if (baseURL == null) {
                baseURL = new URL(args[0]);
            }
            fPH.configure(baseURL);

             Display display = new Display();
             // Modal dialog-style shell that holds the panel plus the Flash and Defaults buttons.
             Shell shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
             shell.setText("TI C2000 (TM) Programmer Plugin Tester");
             shell.setLayout(new GridLayout());

             // The base URL text is shown as the path in the first section.
             fPH.createContents(shell, baseURL.toString());
             Label separator = new Label(shell, SWT.HORIZONTAL | SWT.SEPARATOR);
             GridData data = new GridData();
             data.horizontalAlignment = GridData.FILL;
             data.grabExcessHorizontalSpace = true;
             separator.setLayoutData(data);

             final Composite composite = new Composite(shell, SWT.NONE);
             composite.setLayout(new GridLayout());
             GridData data3 = new GridData(SWT.FILL);
             data3.grabExcessHorizontalSpace = true;
             composite.setLayoutData(data3);

             Button procButton = new Button(composite, SWT.PUSH);
             procButton.setText("Flash");
             GridData data2 = new GridData();
             data2.horizontalAlignment = GridData.FILL;
             data2.grabExcessHorizontalSpace = true;
             procButton.setLayoutData(data2);
             procButton.addSelectionListener(new SelectionAdapter() {
                 public void widgetSelected(SelectionEvent e) {
                     // Widget state is written into propMap first, because program reads settings
                     // again from propMap through applyProperties.
                     fPH.getUpdatedPropMap();
                     fPH.program();
                 }
             });

             procButton = new Button(composite, SWT.PUSH);
             procButton.setText("Defaults");
             data2 = new GridData();
             data2.horizontalAlignment = GridData.FILL;
             data2.grabExcessHorizontalSpace = true;
             procButton.setLayoutData(data2);
             procButton.addSelectionListener(new SelectionAdapter() {
                 public void widgetSelected(SelectionEvent e) {
                    // Resets only the widgets and fields; propMap takes the new values on the next
                    // Flash.
                    fPH.performDefaults();
                }
            });

             shell.pack();
             shell.open();

            // Standard SWT event loop, run until the shell is closed.
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch())
                    display.sleep();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

}
