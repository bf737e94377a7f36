/*
 * Configures a C2000Programmer from a named target, an Intel hex file, flash keys and a sector
 * mask, then runs it either from the command line or from a small SWT window. main parses
 * single-letter switches into the static fields and looks up targetSpec, and program reads those
 * same fields, so targetSpec must be set before program runs. In window mode the port and working
 * directory come from a properties file in the user's home directory, loaded before the window
 * opens and saved after it closes. program returns 0 or 1, and in -s mode that value becomes the
 * process exit code.
 */
package meldatro.c2oooprog;

import meldatro.tools.ApplicationOutput;
import meldatro.tools.CSUtils;
import meldatro.tools.FileDialogDir;
import meldatro.tools.IntelHexReader;

import gnu.io.CommPortIdentifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RLGProgrammer {
  
  final static int MAX_FLASH_SECTORS = 10;

  static Properties props;
  
  /**
   * Shared by the -p switch, loadProperties, the port combo listeners and program; in window mode
   * loadProperties runs after -p is parsed, so a loaded properties file replaces the -p value.
   */
  static String comPort;

  static Combo portCombo;
  
  static boolean writeCRC = false;
  
  /**
   * An empty string means the switch was not given: empty keysString gives all keys 0xffff, and
   * empty sectorMaskString turns on automatic sector selection.
   */
  static String targetName = "";
  static String hexFileName = "";
  static String keysString = "";
  static String sectorMaskString = "";
  
  static ExtendedHexInfo targetSpec;
  
  /**
   * Reads RLGProgrammer.properties from user.home, joined with a backslash, and restores the port
   * and user.dir from it; a missing or unreadable file is only printed to System.err.
   */
  public static void loadProperties() {
  
  // Load properties file from user.home
    props = new Properties();
    
    try {
      FileInputStream in = new FileInputStream(
          System.getProperty("user.home") + "\\" + "RLGProgrammer.properties");
      props.load(in);
      in.close();
      
    // Load user properties
      comPort = props.getProperty("portName");
      
      ApplicationOutput.println("Read: user.dir " + props.getProperty("user.dir") );
      System.setProperty("user.dir", props.getProperty("user.dir"));

      ApplicationOutput.println("Current: user.dir " + System.getProperty("user.dir") );
       
    } catch (java.io.FileNotFoundException e) {
      System.err.println(e);
    } catch (java.io.IOException e) {
      System.err.println(e);
    }
    
    // Covers both a missing file and a file without portName, so later equals checks and
    // saveProperties get "" rather than null.
    if (comPort==null) {
      comPort=""; 
    }      
  }
 
  
  /**
   * Writes into the Properties object from loadProperties, so other keys in the file are kept;
   * loadProperties must have run first or props is null.
   */
  public static void saveProperties() {
    
    FileOutputStream out = null;
    
    Properties props = RLGProgrammer.props;
       
  // Store user properties
    if (comPort!=null) {
      props.put("portName", comPort );
    }
    
    ApplicationOutput.println("Current: user.dir " + System.getProperty("user.dir") );
    
    // Stored so the next loadProperties puts the process back in the same working directory.
    props.put("user.dir", System.getProperty("user.dir"));
    
  // Save properties to user.home
    try {
      out = new FileOutputStream(System.getProperty("user.home") + "\\" + "RLGProgrammer.properties");
      props.store(out, "RLGProgrammer poperties");
      out.close();
    } catch (java.io.IOException e) {
      System.err.println(e);
    }
  }
  
	//	***************************************************************************
	//	updateAllWidgets()
	//	***************************************************************************
  public static void updateAllWidgets() {
  }  
	
  
  //	***************************************************************************
	//	program()
	//	***************************************************************************
  public static int program(String hexFile, Shell shell) {
    
    // 0 means success and 1 means failure; main uses this as the exit code in -s mode.
    int result = 0;
    
    // Initialize C2000 Programmer
    C2000Programmer p = new C2000Programmer();
    
    // The key count and programming info used below depend on the target accepted here; a refused
    // target skips everything and returns 1.
    if (p.setTarget(targetSpec)) {
      
      if (sectorMaskString.equals("")) {
        // Auto-detect
        p.getProgrammingInfo().setSectorsMask(0);
        p.getProgrammingInfo().enableAutoSector( true );
      }
      else {
        int sectorsMask = 0;
        
        // The mask is read as hex, so "0F" gives 15; "0" gives 0 and turns auto-sector on, the
        // same as an empty string. Text that is not hex throws NumberFormatException out of
        // program.
        sectorsMask = Integer.parseInt( sectorMaskString, 16 );
        
        if (sectorsMask == 0 ) {
          p.getProgrammingInfo().enableAutoSector( true );
        }
        else {
          p.getProgrammingInfo().enableAutoSector( false );
        }
        
        p.getProgrammingInfo().setSectorsMask(sectorsMask);
          
      }
      
      p.getProgrammingInfo().enableCRCWrite( writeCRC );
 
    //  Hex file processing for C2000
      IntelHexReader reader = new IntelHexReader();
          
      Map hexData;
      
      try {
        // The path is converted to a URL before reading; the line map goes straight into the
        // programming info that p.program later uses.
        hexData = reader.getLinesMap( CSUtils.string2URL(hexFile) );
        
        p.getProgrammingInfo().setHexData(hexData);
        
      } catch (IOException e) {
        System.out.println("IO Exception!");
        // Failure result; in -s mode main makes it the exit code.
        return 1;
      }

    // Configure keys
    
      int numOfFlashKeys = p.getProgrammingInfo().getNumOfKeys();
      
      // The array length comes from the target set above, so keys must be built after setTarget.
      int keys[] = new int[ numOfFlashKeys ];

      if (keysString.equals("")) {
        
        // If keys are empty assign 0xffff
        for (int i=0; i<numOfFlashKeys; i++) {
          keys[i] = 0xffff;
        }
      }
      else {
        // Keys are comma-separated hex values, one per flash key. A count mismatch ends the whole
        // process with exit code 1, even when called from the window.
        StringTokenizer st = new StringTokenizer(keysString, ",");
        int sLen = st.countTokens();
            
        if (sLen != numOfFlashKeys) {
          System.out.println("Number of keys does not match!");
          System.exit(1);
        }
        else {
          
          for (int i=0; i<sLen; i++) {
            // Radix 16, so "ffff" gives 65535; a token with spaces or a 0x prefix throws
            // NumberFormatException.
            keys[i] = Integer.parseInt( st.nextToken() , 16);
          }
        }
      }  
      
      p.getProgrammingInfo().setKeys( keys );

      boolean programmed = true;

      int baudrate = 0;
      
      // A null shell means command-line mode with no dialog; otherwise progress is shown in a
      // window owned by the given shell.
      if (shell==null) { 
        programmed = p.program(comPort);
      } else {
        programmed = p.programInWindow(comPort, "Programming...", hexFile, shell);        
      }
      
      if (programmed) {
        result=0;
      } else {
        result=1;
      }
      
    } else {
      System.out.println("Unable to configure target!");
      result = 1;
    }
    
    return result;
  }
  
  
  //	***************************************************************************
	//	mainApplication()
	//	***************************************************************************
  public static void mainApplication(String targetsXMLURLString) {

    String[] hexFileExtensions = new String[] { "*.hex" };
    
    Button prgButt;
    
    // Used only to find the logo image as a resource relative to its class.
    C2000Programmer p = new C2000Programmer();
    
  // Load properties
    loadProperties();
    
    CommPortIdentifier portId = null;
    Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();

    String [] ports = new String[0];

    Map ports_map = new HashMap();
    
    // The map acts as a set, so a port name reported twice appears once. The array is rebuilt and
    // sorted case-insensitively on every pass, so after the loop it holds the sorted serial port
    // names, or is empty when no ports exist.
    while (portEnum.hasMoreElements()) {
      portId = (CommPortIdentifier) portEnum.nextElement();
      if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
        ApplicationOutput.println( portId.getName() );
        ports_map.put( portId.getName(), "");
      }
      
      ports = new String[ports_map.size()];
      
      int i=0;
      for (Iterator it = ports_map.keySet().iterator(); it.hasNext(); ) {
        ports[i] = (String) it.next();
        i++;
      }
      
      Arrays.sort(ports, String.CASE_INSENSITIVE_ORDER);
    }

    
	//	Create top level frame
		Display display = new Display();
		Shell shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		
    shell.setText("RLG2/POS2 Programmer");
    
    shell.setLayout (new org.eclipse.swt.layout.RowLayout());
    
  // Create body panel
  	Composite bodyPanel = new Composite(shell, SWT.NONE);		
		bodyPanel.setLayout(new GridLayout(1, false));
  
		
	//	Logo image: 
    Composite logoPanel = new Composite(bodyPanel, SWT.BORDER);
    logoPanel.setLayout(new FillLayout());
    
		Image logoImage = new Image 
        ( shell.getDisplay(), p.getClass().getResourceAsStream("images/CDLLogo.png") );
		
    Label  image = new Label(logoPanel, SWT.NONE);
		image.setImage( logoImage );
		
    
  // Create control Composite
    Composite controlMainPanel = new Composite(bodyPanel, SWT.BORDER);
    controlMainPanel.setLayoutData( new GridData(GridData.FILL_HORIZONTAL));
    controlMainPanel.setLayout(new GridLayout(1, false) );    
    
  // Create Port Composite
    Composite portRowPanel = new Composite(controlMainPanel, SWT.NONE);
    portRowPanel.setLayout(new RowLayout(SWT.VERTICAL));

    Label portCombLabel = new Label(portRowPanel, SWT.NONE);
    portCombLabel.setText("Port:");    
    
  // Create the Port combo list
    portCombo = new Combo(portRowPanel, SWT.DROP_DOWN | SWT.READ_ONLY);
    portCombo.setToolTipText("RS-232 Communication Port.");
    
    portCombo.setItems(ports);
    
    // Stays 0 when the stored port is not in the list, so the first port is preselected.
    int selIdx = 0;
    
  // Match selected combo to existent port
    for (int i=0; i<ports.length; i++) {
      if ( ports[i].equals(comPort) ) {
        selIdx = i;
        break;
      }
    }
    
    portCombo.select( selIdx );
    
    // Keeps comPort in step with the combo so saveProperties stores the last choice.
    portCombo.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
        comPort = portCombo.getText();
      }
    });
    
  // Create Push button Composite
  	Composite prgPan = new Composite(bodyPanel, SWT.BORDER);		
    
  	prgPan.setLayoutData( new GridData(GridData.FILL_HORIZONTAL));
  	prgPan.setLayout(new FillLayout());
  	
    prgButt = new Button(prgPan, SWT.PUSH);
  	prgButt.setText("Program");
  	prgButt.setToolTipText("Bootload Kernel, Erase and Program Flash.");
  	
  	prgButt.addSelectionListener(new SelectionAdapter() {
  	public void widgetSelected(SelectionEvent event) {
      
      // Read again here so programming uses what the combo shows even if no selection event fired.
      comPort = portCombo.getText();
      
        {
          FileDialogDir fx = new FileDialogDir(shell, SWT.OPEN );
          
          String selected;
          
          fx.setFilterExtensions( hexFileExtensions );
          // open returns null when the dialog is cancelled, and nothing is programmed then.
          selected = fx.open();
            
          if (selected != null) {
            // The result is not used in window mode; failures are shown only by the programming
            // window and console output.
            program(selected, shell); 
          }
        }
      }
    });

    
	//	****************************************************
	//		Update all widgets
	//	****************************************************

		updateAllWidgets();
        
		
		shell.pack();
		shell.open();

	  // Standard SWT event loop: it runs until the window is closed and sleeps when no events are
	  // pending.
	  while (!shell.isDisposed()) {
    	if (!display.readAndDispatch()) display.sleep();
	  }

    // SWT images and displays hold native resources and must be disposed by hand.
    logoImage.dispose();
    display.dispose();
    
	//	Save GUI properties
    saveProperties();    
    
    ApplicationOutput.println("DONE.");
    
  } // mainApplication()
  
  
  
  //	***************************************************************************
  //	main()
  //	***************************************************************************

  
  public static void main(String[] args) {  
  
    boolean guiMode = true;
    
    java.util.regex.Matcher regexMatcher;

    java.util.regex.Pattern regexPattern;

    String targetsFileURL = "./targets";

    // Tried first, so "-h=file.hex" gives key "h" and value "file.hex". find is not anchored, and
    // the value is everything after the first "=".
    String keyValuePattern = "-([a-z]{1})=(.*)";
    // Used for switches without a value, such as "-s" and "-c"; their value stays "".
    String flagPattern = "-([a-z]{1})";
    
  // Main command line
  	for ( int i=0; i < args.length; i++) {
      
      regexPattern = java.util.regex.Pattern.compile( keyValuePattern );
      regexMatcher = regexPattern.matcher( args[i] );
      
      String key="", value="";
      
      if ( regexMatcher.find() ) {
        key = regexMatcher.group(1);
        value = regexMatcher.group(2);
      } else {
        regexPattern = java.util.regex.Pattern.compile( flagPattern );
        regexMatcher = regexPattern.matcher( args[i] );
        
        if ( regexMatcher.find() ) {
          key = regexMatcher.group(1);
        }
      }
      
      // Keys not listed below, and arguments matching neither pattern, are ignored.
      if ( key.equals("t") ) { 
        targetsFileURL = value; 
      } else if ( key.equals("s") ) {
        guiMode = false; 
      } else if ( key.equals("d") ) { 
        targetName = value;
      } else if ( key.equals("h") ) {
        hexFileName = value;
      } else if ( key.equals("c") ) {
        writeCRC = true;
      } else if ( key.equals("p") ) {
        comPort = value;
      } else if ( key.equals("k") ) {
        keysString = value;
      } else if ( key.equals("m") ) {
        sectorMaskString = value;
      } 
    }

    // Loads the target definitions from the -t location (default "./targets") using the two named
    // files.
    ExtendedHexInfo.populateTargetMap( CSUtils.string2URL(targetsFileURL), 
        "targets.custom.xml", 
        "targets.xml" );
          
    // With no -d switch the name is "", and the lookup must still succeed or the program exits
    // below.
    targetSpec = ExtendedHexInfo.getProgrammingInfo(targetName);
    
    // Ends with exit code 1 before any window opens or any file is read.
    if (targetSpec==null) {
      System.out.println( "No such targed defined: " + targetName );
      System.exit( 1 );
    }
    
    if (guiMode) {

      mainApplication(targetsFileURL);
      
      // Window mode always exits with 0, whatever program returned.
      System.exit(0);
      
    } else { // guiMode == false
      
      // Set only in command-line mode, before programming starts.
      ApplicationOutput.superquiet = true;
      
      File hexFile = new File(hexFileName);
      
      // Checked here so a missing file gives exit code 1 with a clear message before the
      // programmer is set up.
      if (!hexFile.exists() ) {
        System.out.println( "File not found: " + hexFileName );
        System.exit( 1 );
      } else {
       
        // System.exit code will be RLGProgrammer::program(...) result code
        System.exit( program(hexFileName, null) );       
      }
    }
  }
  
} // RLGProgrammer
