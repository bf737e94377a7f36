/*
 * Manages the settings for programming a target from an extended hex file, kept in three layers:
 * saved preferences (the default* fields, read and written as Properties), the working
 * configuration, and the SWT widgets that show it. loadTargets fills the sorted target list and
 * populatePanels builds the widgets. populatePanels ends by selecting the preferred target, so
 * loadTargets must run before it because selectTargetInCombo walks targetOptions. reset() starts a
 * raw hex session with the target combo usable, while reset(ExtendedHexInfo) loads settings from
 * an existing file and locks the target. Widget listeners call inputChanged to copy widget state
 * into the working fields, and in raw hex mode into the preferences too. getProgrammingInfo then
 * writes the working fields into the selected ExtendedHexInfo.
 */
package meldatro.c2oooprog;

import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Class that manages all functions related to extended hex files.
 * It provides a GUI panel (SWT widget) that should be displayed by
 * the parent in an appropriate manner.
 */
public class ExtendedHexManager {

  /**
   * Sector count bounds the sector check boxes and the bits of the sector mask, where bit i is
   * sector letter 'A' + i; the key count bounds the key text fields.
   */
  static final int MAX_FLASH_SECTORS = 10;
  static final int MAX_CSM_KEYS = 8;

  /**
   * Mapping of target name/alias to ExtendedHexInfo.
   */
  private Map<String, ExtendedHexInfo> targetMap;
  /**
   * Currently selected target.
   */
  private ExtendedHexInfo ts;
  /**
   * Whether current settings are from a raw hex file.
   */
  private boolean isRawHex = false;
  /**
   * Parent shell - for messages.
   */
  private Shell shell;
  /**
   * UI elements - Target combo selectable from UI.
   */
  private Text[] keyEdit;
  /**
   * Check box i stands for bit i of sectorsConfig.
   */
  private Button[] sectButton;
  private Button appendCRC;
  private Button autoSector;
  private Button allowOTP;
  private Button baddr;
  private Combo targetCombo;
  private String[] targetOptions;
  private Composite middleBottom3;
  private Button bEHX;
  /**
   * Index 0 is the serial radio and index 1 the CAN radio, as created in
   * populatePortSelectionPanel.
   */
  private Button[] portRadios;
  private Text taIDEdit;
  private Text saIDEdit;
  private Text baudEdit;

  /**
   * Current configuration for output file.
   */
  private String targetConfig;
  /**
   * Bit mask of sectors to erase; for example, sectors A and C give 0b101 = 5.
   */
  private int sectorsConfig;
  private boolean autoSectorConfig;
  private boolean allowOTPProgrammingConfig;
  private boolean appendCRCConfig;
  /**
   * Key values, reset to 0xffff by applyConfigDefaults and shown as four hex digits.
   */
  private int keys[] = new int[MAX_FLASH_SECTORS];
  private String targetAddress;
  private String sourceAddress;
  private int baudRate;

  /**
   * Stored preferences.
   */
  private String defaultTargetConfig;
  private int defaultSectorsConfig;
  private boolean defaultAutoSectorConfig;
  private boolean defaultAppendCRCConfig;
  private String defaultTargetAddress;
  private String defaultSourceAddress;
  private int defaultBaudRate;

  /**
   * Load properties from passed in Properties.
   */
  public void loadProperties(Properties props) {

    /* Temporary to read hex file constraints. */
    String dspName = null;
    String sectorsText = null;
    String appendChecksum = null;
    String autoSectorText = null;
    String baudRate = null;

    // Any key that is missing or malformed falls back to a fixed value below, so every default is
    // set after this call.
    dspName = props.getProperty("DSPName");
    sectorsText = props.getProperty("sectors");
    appendChecksum = props.getProperty("appendCRC");
    autoSectorText = props.getProperty("autoSector");
    this.defaultTargetAddress = props.getProperty("TA");
    this.defaultSourceAddress = props.getProperty("SA");
    baudRate = props.getProperty("baud");

    /* Set target name (if NULL just set to "" for now) */
    if (dspName == null) {
      dspName = "";
    }
    this.defaultTargetConfig = dspName;

    /* Set sector mask. */
    if (sectorsText == null) {
      this.defaultSectorsConfig = 0;
    } else {
      try {
        // Sectors are stored in hex, so "5" gives mask 5 (A and C) and "ff" gives 255; text that
        // does not parse gives 0.
        this.defaultSectorsConfig = Integer.parseInt(sectorsText, 16);
      } catch (NumberFormatException e) {
        this.defaultSectorsConfig = 0;
      }
    }

    /* Set baudrate. */
    if (baudRate == null) {
      // Baud rate falls back to 500000 when the key is missing or is not a decimal number.
      this.defaultBaudRate = 500000;
    } else {
      try {
        this.defaultBaudRate = Integer.parseInt(baudRate, 10);
      } catch (NumberFormatException e) {
        this.defaultBaudRate = 500000;
      }
    }

    /* Set preference bit for writing checksum. */
    if (appendChecksum == null) {
      this.defaultAppendCRCConfig = false;
    } else {
      // String.equals is case sensitive, so only the exact text "true" sets the flag; "TRUE" or
      // "yes" gives false.
      this.defaultAppendCRCConfig = appendChecksum.equals("true");
    }

    /* Set preference bit for automatic sector selection. */
    if (autoSectorText == null) {
      this.defaultAutoSectorConfig = false;
    } else {
      this.defaultAutoSectorConfig = autoSectorText.equals("true");
    }

    // Missing addresses become "" so saveProperties never puts a null value, which Properties (a
    // Hashtable) rejects.
    if (defaultTargetAddress == null) {
      defaultTargetAddress = "";
    }
    if (defaultSourceAddress == null) {
      defaultSourceAddress = "";
    }
  }

  /**
   * Writes the preference layer, not the working configuration; the sector mask is written in hex
   * to match loadProperties, so mask 5 is stored as "5".
   */
  public void saveProperties(Properties props) {
    if (defaultTargetConfig != null) {
      props.put("DSPName", defaultTargetConfig);
    }
    props.put("sectors", Integer.toHexString(defaultSectorsConfig));
    if (defaultAppendCRCConfig) {
      props.put("appendCRC", "true");
    } else {
      props.put("appendCRC", "false");
    }
    if (defaultAutoSectorConfig) {
      props.put("autoSector", "true");
    } else {
      props.put("autoSector", "false");
    }
    props.put("TA", defaultTargetAddress);
    props.put("SA", defaultSourceAddress);
    props.put("baud", Integer.toString(defaultBaudRate));
  }

  /**
   * Saves current settings into defaults.
   */
  private void updateConfigDefaults() {
    // Called only from inputChanged in raw hex mode; the target name is stored by changeTarget
    // instead, and the OTP flag is never kept as a preference.
    defaultSectorsConfig = sectorsConfig;
    defaultAutoSectorConfig = autoSectorConfig;
    defaultAppendCRCConfig = appendCRCConfig;
    defaultTargetAddress = targetAddress;
    defaultSourceAddress = sourceAddress;
    defaultBaudRate = baudRate;
  }

  /**
   * Applies all properties (intialized from preferences) to target.
   */
  private void applyConfigDefaults() {
    sectorsConfig = defaultSectorsConfig;
    autoSectorConfig = defaultAutoSectorConfig;
    appendCRCConfig = defaultAppendCRCConfig;
    // OTP programming is always switched off when defaults are applied, because it is not among
    // the stored preferences.
    allowOTPProgrammingConfig = false;
    for (int i = 0; i < MAX_FLASH_SECTORS; i ++) {
      // Keys start as 0xffff and appear as "FFFF" in the key fields.
      keys[i] = 0xffff;
    }
    targetAddress = defaultTargetAddress;
    sourceAddress = defaultSourceAddress;
    baudRate = defaultBaudRate;
  }

  /**
   * Loads known targets from the targets.custom.xml and targets.xml files.
   */
  public boolean loadTargets(URL programDirURL) {
    // Set to an empty array first so that targetOptions is not null even when no targets load and
    // false is returned.
    targetOptions = new String[0];
    ExtendedHexInfo.populateTargetMap(programDirURL, "targets.custom.xml", "targets.xml");
    targetMap = ExtendedHexInfo.getTargetMap();
    if (targetMap.size() == 0) {
      return false;
    }
    targetOptions = new String[targetMap.size()];
    int i = 0;
    Iterator<String> j = targetMap.keySet().iterator();
    while (j.hasNext()) {
      targetOptions[i] = j.next();
      i++;
    }
    // Sorted case-insensitively, and the combo gets this same array, so an index into
    // targetOptions is also the combo index that selectTargetInCombo selects.
    Arrays.sort(targetOptions, String.CASE_INSENSITIVE_ORDER);
    return true;
  }

  /**
   * Retrieves ExtendedHexInfo for given target/cpu string by first
   * searching the map, then by its alternative target name.
   */
  private ExtendedHexInfo getTarget(String targetName) {
    // An exact name match wins; the alternative name is tried only when the exact lookup fails.
    ExtendedHexInfo hexInfo = targetMap.get(targetName);
    if (hexInfo == null) {
      /* exact match not found, check for generic targets */
      String altTarget = ExtendedHexInfo.getAltTargetName(targetName);
      hexInfo = targetMap.get(altTarget);
    }
    return hexInfo;
  }

  public ExtendedHexInfo getProgrammingInfo() {
    try {
      if (ts == null) {
        return null;
      }
      // Keys are parsed as hex straight from the text fields, so "1A2B" gives 6699; an empty field
      // throws NumberFormatException, which shows the error box and returns null.
      int numkeys = ts.getNumOfKeys();
      int[] keys = new int[numkeys];
      for (int i = 0; i < numkeys; i ++) {
        keys[i] = Integer.parseInt(keyEdit[i].getText(), 16);
      }
      ts.setKeys(keys);
      ts.setSectorsMask(sectorsConfig);
      // Branching after programming is always turned off here, whatever the earlier state of ts.
      ts.setBranchAfterProgramming(false);
      ts.allowOTPProgramming(allowOTPProgrammingConfig);
      ts.enableAutoSector(autoSectorConfig);
      ts.enableCRCWrite(appendCRCConfig);
      ts.setTargetAddress(targetAddress);
      ts.setSourceAddress(sourceAddress);
      ts.setBaudRate(baudRate);
      return ts;
    } catch(NumberFormatException e) {
      MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
      mb.setText("Error!");
      mb.setMessage("Key number format exception.");
      mb.open();
      return null;
    }
  }

  /**
   * Returns whether the serial port is supported for current target.
   */
  public boolean isSerialSupported() {
    if (ts == null) {
      return false;
    }
    // Both checks compare the same protocol port string, lowercased, so a target reports serial or
    // CAN, never both.
    return "serial".equals(ts.getProtocolPort().toLowerCase());
  }

  /**
   * Returns whether the CAN port is supported for current target.
   */
  public boolean isCANSupported() {
    if (ts == null) {
      return false;
    }
    return "can".equals(ts.getProtocolPort().toLowerCase());
  }

  /**
   * Returns whether or not serial is being communicated with.
   */
  public boolean isSerialSelected() {
    // Needs populatePanels to have created the radios.
    return portRadios[0].getSelection(); 
  }

  /**
   * Returns whether or not CAN is being communicated with.
   */
  public boolean isCANSelected() {
    return portRadios[1].getSelection();
  }

  /**
   * Returns whether or not extended hex settings panel should be
   * displayed to the user.
   */
  public boolean isMandatoryToShowPanel() {
    // True only after reset(); reset(ExtendedHexInfo) sets it false.
    return isRawHex;
  }

  public void setEHXButtonEnabled(boolean enabled) {
    this.bEHX.setEnabled(enabled);
  }

  public void addEHXButtonSelectionListener(SelectionAdapter listener) {
    bEHX.addSelectionListener(listener);
  }

  private void updatePortSelectionGUI() {
    // One radio ends up selected: serial when the target supports it, otherwise CAN.
    portRadios[0].setEnabled(isSerialSupported());
    portRadios[1].setEnabled(isCANSupported());
    if (isSerialSupported()) {
      portRadios[0].setSelection(true);
      portRadios[1].setSelection(false);
    } else {
      portRadios[0].setSelection(false);
      portRadios[1].setSelection(true);
    }
  }

  /**
   * Updates the number of keys and disables/enables the key text
   * fields depending on the target.
   */
  private void updateKeyMaskGUI() {
    int numOfKeys = 0;
    if (ts != null) {
      numOfKeys = ts.getNumOfKeys();
    }
    // Only the first getNumOfKeys fields can be edited; with no target, all eight are disabled.
    for (int i = 0; i < MAX_CSM_KEYS; i ++) {
      if (i < numOfKeys) {
        keyEdit[i].setEnabled(true);
      } else {
        keyEdit[i].setEnabled(false);
      }
    }
  }

  /**
   * Updates enable/disable states for controls related to
   * CRC generation.
   */
  private void updateCRCGenGUI() {
    // The checksum box is usable only when the selected target has a CRC configured.
    if (ts == null) {
      appendCRC.setEnabled(false);
    } else if (ts.isCRCConfigured()) {
      appendCRC.setEnabled(true);
    } else {
      appendCRC.setEnabled(false);
    }
  }

  /**
   * Modify GUI to reflect possible sector mask.  This will disable
   * options if no possible sector mask exists for the particular
   * configuration.
   */
  private void updateSectorMaskGUI() {
    int numOfSectors = 0;
    if (ts != null) {
      numOfSectors = ts.getNumOfSectors();
      // When the target has no OTP configured, the box is also unchecked, so the next inputChanged
      // reads false.
      allowOTP.setEnabled(ts.isOTPConfigured());
      if (!ts.isOTPConfigured()) {
        allowOTP.setSelection(false);
      }
    }
    for (int i = 0; i < MAX_FLASH_SECTORS; i ++) {
      // Sector boxes can be used only inside the target's sector count and while smart sector
      // selection is off; every disabled box is also unchecked.
      if (i < numOfSectors && autoSectorConfig == false) {
        sectButton[i].setEnabled(true);
      } else {
        sectButton[i].setEnabled(false);
        sectButton[i].setSelection(false);
      }
    }
  }

  /**
   * Updates non-constraint related components of the GUI.  To be
   * called when changing targets or processor APIS.
   */
  private void updateProgrammingConfigsGUI() {
    // Expects ts to be set, since it reads the target's key count.
    for (int i = 0; i < MAX_CSM_KEYS; i ++) {
      if (i < ts.getNumOfKeys()) {
        // Formats as four upper-case hex digits, so 0xffff shows "FFFF" and 0x1a shows "001A".
        keyEdit[i].setText(String.format("%04X", keys[i]));
      } else {
        keyEdit[i].setText("FFFF");
      }
    }
    for (int i = 0; i < MAX_FLASH_SECTORS; i ++) {
      // Box i is checked when bit i of the mask is set; mask 5 checks A and C.
      if ((sectorsConfig & (1 << i)) != 0) {
        sectButton[i].setSelection(true);
      } else {
        sectButton[i].setSelection(false);
      }
    }
    autoSector.setSelection(autoSectorConfig);
    appendCRC.setSelection(appendCRCConfig);

    // Target address, source address and baud rate can be edited only for CAN targets; for other
    // targets the fields are emptied.
    if (isCANSupported()) {
      taIDEdit.setEnabled(true);
      saIDEdit.setEnabled(true);
      baudEdit.setEnabled(true);
      saIDEdit.setText(sourceAddress);
      taIDEdit.setText(targetAddress);
      baudEdit.setText(Integer.toString(baudRate));
    } else {
      taIDEdit.setEnabled(false);
      saIDEdit.setEnabled(false);
      baudEdit.setEnabled(false);
      saIDEdit.setText("");
      taIDEdit.setText("");
      baudEdit.setText("");
    }
  }

  /**
   * Updates the GUI and perhaps other widgets according to current
   * extended hex settings.
   */
  private void updateWidgets() {
    // The sector mask step runs after the configuration step, so boxes that were checked from the
    // mask but lie outside the target or under smart selection get unchecked again.
    updateProgrammingConfigsGUI();
    updateKeyMaskGUI();
    updateCRCGenGUI();
    updateSectorMaskGUI();
    updatePortSelectionGUI();
  }

  /**
   * Changes extended hex settings to correspond to a combobox change.
   */
  private void changeTarget() {
    // Defaults are applied before the lookup, so switching targets drops per-target edits such as
    // keys; the chosen name also becomes the stored preference.
    applyConfigDefaults();
    targetConfig = targetCombo.getText();
    defaultTargetConfig = targetConfig;
    ts = getTarget(targetConfig);
    // If the name matches no target, the widgets keep showing what they showed before.
    if (ts != null) {
      updateWidgets();
    }
  }

  public void reset() {
    // Raw hex mode: later edits in inputChanged also flow back into the preferences.
    isRawHex = true;
    applyConfigDefaults();
    selectTargetInCombo(defaultTargetConfig);
    ts = getTarget(defaultTargetConfig);
    targetCombo.setEnabled(true);
    bEHX.setEnabled(true);
    updateWidgets();
  }

  /**
   * Takes its settings from the given info rather than from preferences, and disables the combo
   * and the create button so the target cannot change.
   */
  public void reset(ExtendedHexInfo tehx) {
    isRawHex = false;
    ts = tehx;
    sectorsConfig = ts.getSectorMask();
    autoSectorConfig = ts.getAutoSector();
    appendCRCConfig = ts.getWriteCRC();
    // Copies only as many keys as the target has; the slots after them keep their earlier values.
    for (int i = 0; i < ts.getNumOfKeys(); i ++) {
      keys[i] = ts.getKeys()[i];
    }
    targetAddress = ts.getTargetAddress();
    sourceAddress = ts.getSourceAddress();
    baudRate = ts.getBaudRate();
    targetCombo.setText(ts.getName());
    targetCombo.setEnabled(false);
    bEHX.setEnabled(false);
    updateWidgets();
  }

  /**
   * Updates flash configuration according to user selections.
   */
  private void inputChanged() {
    // Builds the mask again from zero using only boxes inside the target's sector count; with A
    // and C checked it gives 1 + 4 = 5.
    sectorsConfig = 0;
    for (int i = 0; i < ts.getNumOfSectors(); i ++) {
      if (sectButton[i].getSelection()) {
        sectorsConfig += 1 << i;
      }
    }
    autoSectorConfig = autoSector.getSelection();
    allowOTPProgrammingConfig = allowOTP.getSelection();
    appendCRCConfig = appendCRC.getSelection();
    sourceAddress = saIDEdit.getText();
    targetAddress = taIDEdit.getText();
    try {
      // An empty or invalid field leaves the previous baudRate in place and clears the text; this
      // is the path for non-CAN targets, whose field is empty.
      baudRate = Integer.parseInt(baudEdit.getText(), 10);
    } catch (NumberFormatException e) {
      baudEdit.setText("");
    }

    // Settings loaded from an existing file are not copied into preferences, so they are not saved
    // as defaults.
    if (isRawHex) {
      updateConfigDefaults();
    }
  }

  /**
   * Selects the given target (or its alternative name) in the config
   * combo box, falling back to the first entry.
   */
  private void selectTargetInCombo(String target) {
    // Falls back to index 0 when neither the name nor its alternative matches any entry.
    int targetIdx = 0;
    String altTarget = ExtendedHexInfo.getAltTargetName(target);
    for (int i = 0; i < targetOptions.length; i ++) {
      if (targetOptions[i].equals(target)
          || targetOptions[i].equals(altTarget)) {
        targetIdx = i;
        break;
      }
    }
    targetCombo.select(targetIdx);
  }

  public void populatePanels(Composite parent, Composite portChoice) {
    // The shell is kept as the parent for the key error box in getProgrammingInfo.
    shell = parent.getShell();
    populatePortSelectionPanel(portChoice);
    populateDetailedPanel(parent);
  }

  /**
   * Creates GUI for extended hex port selection.  Caller is
   * responsible for determining where (important) and how this panel
   * is to be placed.
   */
  private void populatePortSelectionPanel(Composite parent) {
    parent.setLayout(new GridLayout(1, false));
    this.portRadios = new Button[2];
    portRadios[0] = new Button(parent, SWT.RADIO);
    portRadios[0].setText("Serial");
    portRadios[1] = new Button(parent, SWT.RADIO);
    portRadios[1].setText("CAN");
  }

  /**
   * Creates GUI for extended hex settings.  Caller is responsible
   * for determining appropriate manner of placing this panel (e.g.
   * putting it in a box or tabbed item).
   */
  private void populateDetailedPanel(Composite parent) {
    parent.setLayout(new GridLayout(1, false));

    /* Target selection section. */
    Composite topSection = new Composite(parent, SWT.NONE);
    topSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    topSection.setLayout(new GridLayout(3, false));

    Label tProcLbl = new Label(topSection, SWT.NONE);
    tProcLbl.setText("Target:");

    // Read-only, so only listed targets can be chosen; each choice goes through changeTarget.
    targetCombo = new Combo(topSection, SWT.DROP_DOWN | SWT.READ_ONLY);
    if (targetOptions != null) {
      targetCombo.setItems(targetOptions);
    }
    targetCombo.setToolTipText("DSP and Clock Selection.");     
    targetCombo.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        changeTarget();
      }
    });
    
    Label bar = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
    bar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    /* Password Protection Section. */
    Label mBot2Label = new Label(parent, SWT.NONE);
    mBot2Label.setText("Code Security:");

    Composite middleBottom2 = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout(8, false);
    layout.makeColumnsEqualWidth = true;
    middleBottom2.setLayout(layout);

    // Eight key fields, matching MAX_CSM_KEYS, which the update methods loop over.
    keyEdit = new Text[8];
    Label [] keyLabels = new Label[8];
    for (int i = 0; i < 8; i ++) {
      keyLabels[i] = new Label(middleBottom2, SWT.RIGHT);
      keyLabels[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      keyLabels[i].setText("Key " + Integer.toString(i + 1) + ":");
      keyEdit[i] = new Text(middleBottom2, SWT.BORDER);
      GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
      gridData.widthHint = 35;
      keyEdit[i].setLayoutData(gridData);
      keyEdit[i].setText("FFFF");
      // Four hex digits keep each key within 0x0000 to 0xFFFF; the echo character hides the typed
      // key.
      keyEdit[i].setTextLimit(4);
      keyEdit[i].setToolTipText("CSM-Key #" + (i + 1));
      keyEdit[i].setEchoChar('*');
      /* Only accept hexadecimal digits. */
      keyEdit[i].addListener(SWT.Verify, new Listener() {
        @Override
        public void handleEvent(Event e) {
          // e.text is the text about to be inserted; lowercasing it lets 'A' to 'F' pass the
          // a-to-f test, and a deletion has empty text and always passes.
          String string = e.text.toLowerCase();
          char[] chars = new char[string.length()];
          string.getChars(0, chars.length, chars, 0);
          for (int i = 0; i < chars.length; i ++) {
            // The whole insertion is refused if any character is below '0', or above '9' and
            // outside 'a' to 'f'; a pasted "1G" is rejected entirely.
            if ('0' > chars[i] || chars[i] > '9'
                  && ('a' > chars[i] || chars[i] > 'f')) {
              e.doit = false;
              return;
            }
          }
        }
      });
    }

    Label bar2 = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
    bar2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    /* Flash Sector Selection Section. */
    Composite middleBottom1 = new Composite(parent, SWT.NONE);
    middleBottom1.setLayout(new RowLayout(SWT.VERTICAL));
    Label mBot1Label = new Label(middleBottom1, SWT.NONE);
    mBot1Label.setText("Flash Sectors to be Erased:");

    Composite topLabels = new Composite(middleBottom1, SWT.NONE);
    layout = new GridLayout(MAX_FLASH_SECTORS, false);
    layout.makeColumnsEqualWidth = true;
    topLabels.setLayout(layout);
    for (int i = 0; i < MAX_FLASH_SECTORS; i ++) {
      Label sectorLbl = new Label(topLabels, SWT.CENTER);
      // Labels run from A to J for the ten sectors, in the same order as the mask bits.
      final char sectorLetter = (char) ('A' + i);
      sectorLbl.setText(Character.toString(sectorLetter));
    }

    sectButton = new Button[MAX_FLASH_SECTORS];
    for (int i = 0; i < MAX_FLASH_SECTORS; i ++) {
      sectButton[i] = new Button(topLabels, SWT.CHECK);
      // Every box change rebuilds the mask first and then refreshes which boxes are enabled.
      sectButton[i].addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          inputChanged();
          updateSectorMaskGUI();
        }
      });
    }
    Composite sectorOptions = new Composite(parent, SWT.NONE);
    GridLayout CRCLayout = new GridLayout(2, true);
    CRCLayout.marginLeft = -2;
    sectorOptions.setLayout(CRCLayout);
    autoSector = new Button(sectorOptions, SWT.CHECK);
    autoSector.setText("Smart Sector Selection");
    autoSector.setToolTipText("Automatically determine which sectors need to be erased.");
    // Turning smart selection on disables and unchecks all sector boxes through
    // updateSectorMaskGUI.
    autoSector.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        inputChanged();
        updateSectorMaskGUI();
      }
    });
    allowOTP = new Button(sectorOptions, SWT.CHECK);
    allowOTP.setText("Allow OTP Programming");
    allowOTP.setToolTipText("OTP programming only allowed if this box is checked.");
    allowOTP.setSelection(false);
    allowOTP.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        inputChanged();
      }
    });
    Label bar3 = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
    bar3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    middleBottom3 = new Composite(parent, SWT.NONE);
    middleBottom3.setLayout(new RowLayout(SWT.VERTICAL));
    appendCRC = new Button(middleBottom3, SWT.CHECK);
    appendCRC.setText("Append Checksum");
    appendCRC.setToolTipText("Create and program 32-bit Checksum (CRC).");
    appendCRC.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        inputChanged();
      }
    });
    Label bar4 = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
    bar4.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Composite baudSetting = new Composite(parent, SWT.NONE);
    baudSetting.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    baudSetting.setLayout(new GridLayout(6, false));
    Label baudLabel = new Label(baudSetting, SWT.NONE);
    baudLabel.setText("Baudrate:");
    baudEdit = new Text(baudSetting, SWT.BORDER);
    GridData gridData = new GridData();
    gridData.widthHint = 70;
    baudEdit.setLayoutData(gridData);
    baudEdit.setToolTipText("Baudrate (kBit/s)");
    // Baud rate, TA and SA reach the working fields only on focus loss, while getProgrammingInfo
    // reads keys from the widgets directly but these values from the fields.
    baudEdit.addListener(SWT.FocusOut, new Listener() {
      @Override
      public void handleEvent(Event e) {
        inputChanged();
      }
    });
    // Seven decimal digits cap the entry at 9999999, which also keeps Integer.parseInt from
    // overflowing.
    baudEdit.setTextLimit(7);
    /* Only accept decimal digits. */
    baudEdit.addListener(SWT.Verify, new Listener() {
      @Override
      public void handleEvent(Event e) {
        String string = e.text;
        char[] chars = new char[string.length()];
        string.getChars(0, chars.length, chars, 0);
        for (int i = 0; i < chars.length; i ++) {
          // Only the digits 0 to 9 are accepted; a deletion has empty text and passes.
          if ('0' > chars[i] || chars[i] > '9') {
            e.doit = false;
            return;
          }
        }
      }
    });

    Label taLabel = new Label(baudSetting, SWT.NONE);
    taLabel.setText("TA:");
    taIDEdit = new Text(baudSetting, SWT.BORDER);
    GridData gridData2 = new GridData();
    gridData2.widthHint = 35;
    taIDEdit.setLayoutData(gridData2);
    taIDEdit.setToolTipText("Target address");
    taIDEdit.addListener(SWT.FocusOut, new Listener() {
      @Override
      public void handleEvent(Event e) {
        inputChanged();
      }
    });
    Label saLabel = new Label(baudSetting, SWT.NONE);
    saLabel.setText("SA:");
    saIDEdit = new Text(baudSetting, SWT.BORDER);
    GridData gridData3 = new GridData();
    gridData3.widthHint = 35;
    saIDEdit.setLayoutData(gridData3);
    saIDEdit.setToolTipText("Source address");
    saIDEdit.addListener(SWT.FocusOut, new Listener() {
      @Override
      public void handleEvent(Event e) {
        inputChanged();
      }
    });

    // Separator bar
    Label bar5 = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
    bar5.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Composite bottomPart = new Composite(parent, SWT.NONE);
    GridLayout bottomlayout = new GridLayout(1, false);
    bottomlayout.marginLeft = -2;
    bottomPart.setLayout(bottomlayout);
    bottomPart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    // Has no listener here; the owner adds one through addEHXButtonSelectionListener.
    bEHX = new Button(bottomPart, SWT.PUSH);
    GridData grabData = new GridData();
    grabData.horizontalAlignment = GridData.END;
    grabData.grabExcessHorizontalSpace = true;
    bEHX.setLayoutData(grabData);
    bEHX.setText("Create ehx...");
    
    // Selects the preferred target (or the first entry) and then runs changeTarget as a user
    // selection would, which applies defaults and fills every widget.
    selectTargetInCombo(defaultTargetConfig);
    changeTarget();
  }
}
