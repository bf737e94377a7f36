package meldatro.c2oooprog;

import meldatro.MeldaTro;
import meldatro.tools.AcceptConditionsDialog;
import meldatro.tools.ApplicationOutput;
import meldatro.tools.CSUtils;
import meldatro.tools.FileDialogDir;
import meldatro.tools.FileEncoder;
import meldatro.tools.FileEncoder.ChecksumException;
import meldatro.tools.FileEncoder.EncryptionException;
import meldatro.tools.InputDialog;
import meldatro.tools.IntelHexReader;
import meldatro.tools.TextDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ExpandAdapter;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.IllegalDataException;

/**
 * Class for handling the GUI for C2000 programming.<br>
 * Configuration information is kept in a properties file "C2oooProg13.properties" in the user's home directory.<br><br>
 * 
 * 
 */
public class C2000ProgGUI
{
	/** {@value}  Margin to add to the width of the shell to ensure correct layout in all platforms*/
	final int SHELL_WIDTH_MARGIN=50;
	/** {@value} polling period of timer for new updates for hex file.*/
	final int FILE_MONITOR_PERIOD_MS=500;
	/** {@value} decoding of extended hex files, kept disabled.*/
	final boolean ALLOW_EHX_DECODE=false;

	/* > > > > --- gui-related components --- < < < < */
    private ExtendedHexManager hexConfig;
	
    private Properties props;
    
    /** path of the last selected hex file (*.hex, *.ehx, *.rhx)*/
    private String defaultHexFileName;
    
	/** keep state of hex config panel of the GUI.*/
	private boolean showEHXExpanded=false; 
	
	/** keep serial port used in programming.*/
    private String defaultSerialPort;
    
    /** keep CAN port used in programming.*/
    private String defaultCANPort; 

	/** Application shell. */
	private Shell shell;

	/** button to start the programming. */
	private Button bProgram;
	/** button to select a file. */
	private Button bSelect;
	
	/** wrapper for the extended hex config panel (*.ehx)*/
	private ExpandBar configBar;
	private ExpandItem item1;
	private Composite pR1;

	/** main info text, where error messages appear. */
	private Text infoTxt;
	/** path to the hex file(*.hex, *.ehx, *.rhx) to be loaded.*/
	private Text pathTxt; 
	/** serial port used in programming.*/
	private Text serialTxt;
	
	
	/** CAN port used in programming.*/
	private Text canTxt;

	/** engine that executes the programming sequence.*/
	private C2000Programmer progr;
	
	/** code location where the jar file was loaded.*/
	private URL rootDir;

	/** properties file name.*/
	private String propFileName;
	
	/** timer for monitoring changes in the loaded hex file.*/
	private Timer fileMonitorTimer;
	
	private FileMonitor fileMonitor;
	
	private Object mutex=new Object();
	/* Hex file extensions seen by the dialog */
	final String[] allHexFileExtensions=new String[]{"*.hex;*.ehx;*.rhx"};
	final String[] extHexFileExtensions=new String[]{"*.ehx;*.rhx"};
	final String[] justEHXFileExtensions=new String[]{"*.ehx"};
	final String[] justHexFileExtensions=new String[]{"*.hex"};
    
	final String aboutFileName="/doc/aboutC2oooProg.txt";
	final String propFileShortName="C2oooProg13.properties";
 	
    /**
     * load configuration properties for programming, user's previous choices.
     */
    private void loadProperties()
    {
    	String s=null;
    	// On Linux the file is hidden ("~/.C2oooProg13.properties"); elsewhere it sits plainly in
    	// the home folder.
    	String osName=System.getProperty("os.name").toUpperCase();
    	if (osName.indexOf("WINDOWS")!=-1)
    		propFileName=System.getProperty("user.home")+"\\"+propFileShortName;
    	else if (osName.indexOf("LINUX")!=-1)
    		propFileName=System.getProperty("user.home")+"/."+propFileShortName;
    	else if (osName.indexOf("MAC")!=-1)
    		propFileName=System.getProperty("user.home")+"/"+propFileShortName;
    	else 
    		propFileName=System.getProperty("user.home")+"/"+propFileShortName;
		
        props=new Properties();

        // A missing or unreadable file is only logged, and everything then starts from empty
        // defaults.
        try{
        	FileInputStream in=new FileInputStream(propFileName);
			props.load(in);
			in.close();
		} catch (FileNotFoundException e){
			System.err.println(e);
		} catch (IOException e) {
			System.err.println(e);
		}

		s=props.getProperty("hexFileName");

        defaultSerialPort=props.getProperty("serialPortName");
        defaultCANPort=props.getProperty("canPortName");

        if (defaultSerialPort==null)
        	defaultSerialPort="";
        if (defaultCANPort==null)
        	defaultCANPort="";
        
		if (s==null)
			defaultHexFileName="";		
		else		
			defaultHexFileName=s;
		
        //restore selected fields of extended hex editors.        		
		hexConfig.loadProperties(props);
    }

    /**
     * save configuration properties for programming.
     */
    private void saveProperties()
    {
    	Properties props=null;
    	props=this.props;

    	// Saves the monitor's current selection rather than the text of the path field.
    	props.put("hexFileName", fileMonitor.getSelectedFileName());
    	if (defaultSerialPort!=null)
    		props.put("serialPortName", defaultSerialPort);   	
    	if (defaultCANPort!=null)
    		props.put("canPortName", defaultCANPort);
    	
    	//save selected fields of extended hex editors.
    	hexConfig.saveProperties(props);

    	ApplicationOutput.println("Current: user.dir "+System.getProperty("user.dir"));
		props.put("user.dir",System.getProperty("user.dir")); //remember directory from which we launched the app.     	
    	try {
			FileOutputStream out=new FileOutputStream(propFileName);
			props.store(out,"C2000Prog poperties");
			out.close();
		} catch (IOException e) {
			System.err.println(e);
		}			
    }
	
	/**
	 * Create a link file (hex file substitute that resolves via internet url) to ehx file
	 * @param shell
	 */
	private void createRHXFromGUI(Shell shell)
	{
		InputDialog dialog=new InputDialog(shell);
		dialog.setText("Link file");
		dialog.setMessage("Enter URL to ehx file:");
		String url=dialog.open();
		if (url==null)
			return;
		else if (url.equals(""))
			return;
		else {			
			// get password phrase.
			InputDialog passDialog=new InputDialog(shell);
			passDialog.setText("File encryption");
			passDialog.setMessage("Enter pass phrase: \r(simply hit OK for no encryption)");
			// An empty pass phrase is accepted and means no encryption; only cancel aborts.
			String passPhrase=passDialog.open();
			
			if (passPhrase==null)
				return;
			
			FileDialogDir saveFileDialog=new FileDialogDir(shell,SWT.SAVE);
			saveFileDialog.setFilterExtensions(new String[]{"*.rhx"});
			
			String s=saveFileDialog.open();
			
			if (s==null)
				return;
			
			// The link file is XML with an rhx root holding one url element, which loadRHX reads
			// back through the "url" child.
			Element root=new Element("rhx");
			Document doc=new Document(root);			
			Element urlEl=new Element("url");			
			urlEl.setText(url);			
			root.addContent(urlEl);
			byte[] dataBytes=CSUtils.writeXMLDoc(doc);
			
			FileEncoder crypt=new FileEncoder();
			// save xml to encrypted file
			try {
				crypt.writeData(new File(s),dataBytes,passPhrase);
				MessageBox done=new MessageBox(shell,SWT.ICON_INFORMATION|SWT.OK);
				done.setText("Link file");
				done.setMessage("The file has been created.");
				done.open();
			} catch (EncryptionException e1) {
				MessageBox err=new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
				err.setText("Error!");
				err.setMessage("Problem with encryption.");
				err.open();
			} catch (IOException e1) {
				MessageBox err=new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
				err.setText("Error!");
				err.setMessage("IO (file) exception.");
				err.open();
			}					
		}
	}
	
	
	
	/**
	 * Callback to create an encrypted hex file using a GUI dialog (*.ehx)
	 * @param shell
	 * @param defaultHexFileName 
	 */
	private void createEHXFromGUI(Shell shell, String defaultHexFileName)
	{
		try{
			// The mutex is held through all the dialogs below, so the monitor's polls wait until
			// the user finishes.
			synchronized(mutex){
			ExtendedHexInfo info=hexConfig.getProgrammingInfo();
			
			// Nothing happens, not even a message, when there is no configuration or the hex file
			// is missing.
			if (info!=null && defaultHexFileName!=null && new File(defaultHexFileName).exists()){
				IntelHexReader reader=new IntelHexReader();
				Element root=reader.toXML(new File(defaultHexFileName));
				Document doc2save=new Document(info.createExtendedHex(root));				
				
				// get password phrase.
				InputDialog dialog=new InputDialog(shell);
				dialog.setText("File encryption");
				dialog.setMessage("Enter pass phrase: \r(simply hit OK for no encryption)");
				String passPhrase=dialog.open();
				
				if (passPhrase==null)
					return;
				
				String defaultSelection=defaultHexFileName; //hex file
				// Only backslash separators are stripped. "C:\fw\app.hex" suggests "app.ehx",
				// while "/home/u/app.hex" keeps the full path and suggests "/home/u/app.ehx". A
				// name without a dot gets ".ehx" appended to the whole name.
				int iSep=defaultHexFileName.lastIndexOf("\\");
				int iDot=defaultHexFileName.lastIndexOf(".");
				
				if (iDot==-1)
					iDot=defaultHexFileName.length();
				
				if ( (iSep+1)<iDot)
					defaultSelection=
						defaultHexFileName.substring(iSep+1,iDot);
				defaultSelection=defaultSelection.concat(".ehx");

				FileDialogDir saveFileDialog=new FileDialogDir(shell,SWT.SAVE);
				saveFileDialog.setFilterExtensions(new String[]{"*.ehx"});
				saveFileDialog.setFileName(defaultSelection);
				
				defaultSelection=saveFileDialog.open();
				if (defaultSelection!=null)
				{
					byte[] dataBytes=CSUtils.writeXMLDoc(doc2save);

					FileEncoder crypt=new FileEncoder();

					crypt.writeData(new File(defaultSelection),
							dataBytes,passPhrase);
					
					MessageBox done=new MessageBox(shell,SWT.ICON_INFORMATION|SWT.OK);
					done.setText("Extended hex file");
					done.setMessage("The file has been created.");
					done.open();
				}			
			}
			}
		} catch (IOException e) {
			MessageBox err=new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
			err.setText("Error!");
			err.setMessage("IO (file) exception.");
			err.open();			
		} catch (EncryptionException e) {
			MessageBox err=new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
			err.setText("Error!");
			err.setMessage("Problem with encryption.");
			err.open();			
		} catch (IllegalDataException e) {
			MessageBox err=new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
			err.setText("Error!");
			err.setMessage("Illegal JDOM character encountered.");
			err.open();
		} 
	}
	
	
	/**
	 * Callback to decode an existing EHX file and save the XML (*.ehx)
	 * @param shell
	 */
	private void decodeEHX(Shell shell)
	{
		/* load ehx file selected by user */
		FileDialogDir openFileDialog=new FileDialogDir(shell,SWT.OPEN);
		openFileDialog.setFilterExtensions(justEHXFileExtensions);
		String s=openFileDialog.open();
		if (s==null)
			return;
		
		FileEncoder dewrapper=new FileEncoder();
		try {
			byte[] data=null;		
			dewrapper.loadData(CSUtils.string2URL(s));

			// The pass phrase is asked for only when the file is protected. A wrong one surfaces
			// as EncryptionException below.
			if (dewrapper.isProtected()){
				// get password phrase.
				InputDialog dialog=new InputDialog(shell);
				dialog.setText("File encryption");
				dialog.setMessage("Enter pass phrase:");
				dialog.setEchoStar(true);
				String passPhrase=dialog.open();

				if (passPhrase==null)
					return;
				
				data=dewrapper.getData(passPhrase);				
			} else {				
				data=dewrapper.getData();
			}						
			
			// collect *.xml file corresponding to hex.
			FileDialogDir saveFileDialog=new FileDialogDir(shell,SWT.SAVE);
			saveFileDialog.setFilterExtensions(new String[]{"*.xml"});			
			s=saveFileDialog.open();
			if (s==null)
				return;							
			CSUtils.writeBytesToFile(new File(s), data);
			MessageBox done=new MessageBox(shell,SWT.ICON_INFORMATION|SWT.OK);
			done.setText("Extended hex file");
			done.setMessage("The file has been created.");
			done.open();
		} catch (IOException e1) {
			MessageBox err=new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
			err.setText("Error!");
			err.setMessage("I/O exception or file format error.");
			err.open();
		} catch (EncryptionException e) {
			MessageBox err=new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
			err.setText("Error!");
			err.setMessage("Invalid password.");
			err.open();
		} catch (ChecksumException e) {
			MessageBox err=new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
			err.setText("Error!");
			err.setMessage("Checksum error.");
			err.open();
		}					
	}	
	
	
	/**
	 * Load a *.hex file into a target's boot loader via serial port.  
	 * @param shell
	 */
	private void bootLoadFromGUI(Shell shell)
	{
		FileDialogDir openFileDialog=new FileDialogDir(shell,SWT.OPEN);
		openFileDialog.setFilterExtensions(justHexFileExtensions);		
		String defaultHexFileName=openFileDialog.open();
		if (defaultHexFileName==null)
			return;
		
		if (!new File(defaultHexFileName).exists())
			return;

		String serialPort=serialTxt.getText();
		progr.clearProgrammingInfo();
		// Bootloading always uses 38400 baud and reads the port straight from the field, without
		// storing it as the default.
		progr.getProgrammingInfo().setBootBaud(38400);		
		progr.getProgrammingInfo().setBootFileURL(CSUtils.string2URL(defaultHexFileName));		
		IntelHexReader reader=new IntelHexReader();
		
		try{
			Map<String, int[]> hexLines=reader.getLinesMap(CSUtils.string2URL(defaultHexFileName));
			progr.getProgrammingInfo().setHexData(hexLines);
			// The bootloader is named by class name, so renaming BootLoader28xx breaks this
			// string.
			progr.getProgrammingInfo().setBootloaderClass("meldatro.c2oooprog.BootLoader28xx");			
			progr.bootloadInWindow(serialPort, "Bootloading...", defaultHexFileName, shell);
		} catch (IOException e) {
			MessageBox err=new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
			err.setText("Error!");
			err.setMessage("I/O Exception!");
			err.open();
		}

	}
	
	/**
	 * Callback to program. Uses the corresponding configuration from the file selections panel(top part of GUI).
	 */
	private void programFromGUI(Shell shell)
	{		
		// Holding the mutex keeps the monitor from swapping the configuration while it is read and
		// handed to the programmer.
		synchronized (mutex){
			ExtendedHexInfo info;
			
			if (fileMonitor.isRHXFile())
				//get loaded configuration from ehx file.
			{
				info=hexConfig.getProgrammingInfo();				
				if (info==null)
					return;												
			} 
			else if (fileMonitor.isEHXFile()) 
			{
				// check for updates to the hex file.
				if (fileMonitor.modifiedTime<new File(fileMonitor.getSelectedFileName()).lastModified())
				{
					// The monitor polls only every 500 ms, so a change it has not seen yet is
					// loaded here directly rather than programming old content.
					System.out.println("Loading fresh!");
					info=fileMonitor.loadEHX(fileMonitor.getSelectedFileName());
				}
				else
				{
					System.out.println("Hex monitor up to date!");
					info=hexConfig.getProgrammingInfo();
				}				
				if (info==null)
					return;
			} 
			else 
			{
				/*
				 * default hex programming
				 */
				info=hexConfig.getProgrammingInfo();				
				if (info==null)
					return;
				if (fileMonitor.isRawHexFile()){
					// Raw hex data is reread from disk on every programming run, so edits made
					// since selection are used. A read error has already been shown by loadHEX.
					Map hex=fileMonitor.loadHEX(fileMonitor.getSelectedFileName());
					if (hex==null)
						return;
					info.setHexData(hex);
				}
			}
			defaultSerialPort=serialTxt.getText();
			defaultCANPort=canTxt.getText();
			String portSpec="";
			
			// With neither port type selected, portSpec stays empty and is passed on as is.
			if (hexConfig.isSerialSelected())
				portSpec=defaultSerialPort;
			else if (hexConfig.isCANSelected())
			{
				//port:target addr:source addr:baudRate
				portSpec=defaultCANPort+":"+
					info.getTargetAddress()+":"+
					info.getSourceAddress()+":"+
					info.getBaudRate();
			}
			progr.setTarget(info);			
			progr.programInWindow(portSpec, "Programming...", pathTxt.getText(), shell);
		}
	}	
	
	/**
	 * Updates the buttons and the hex configuration panel as per the selected file, and resizes the shell to fit.
	 */	
	private void updateAllWidgets()
	{
		//... update the enabled/disabled property of the buttons + panel.
		
		if (!"".equals(fileMonitor.getSelectedFileName()))
		{
			if (fileMonitor.isRawHexFile()){
				hexConfig.setEHXButtonEnabled(true);
				bProgram.setEnabled(true);
				
				// work with raw hex.
				hexConfig.setEHXButtonEnabled(true);
			} else {
				//rhx or ehx files
				hexConfig.setEHXButtonEnabled(false);
				bProgram.setEnabled(true);								
			}							
		} else { 			
			//cleared selection.
			hexConfig.setEHXButtonEnabled(false);
			bProgram.setEnabled(false);
		}
		
		// An rhx selection always collapses the panel. Otherwise a mandatory panel wins over the
		// user's last choice, kept in showEHXExpanded.
		if (fileMonitor.isRHXFile()){
			item1.setExpanded(false);
		} else if (hexConfig.isMandatoryToShowPanel()){
			item1.setExpanded(true);
		} else {
			// keep previous state.
			item1.setExpanded(this.showEHXExpanded);
		}
		
		revalidateLayout(configBar);

		//ensure the width of shell is enough to hold the size of the panels.
		Point p=shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// The shell is made at least as wide as the panel plus the 50 pixel margin, e.g. a 420 px
		// panel and a 400 px shell give 470.
		int width=pR1.computeSize(SWT.DEFAULT, SWT.DEFAULT).x+SHELL_WIDTH_MARGIN;
		
		if (width<p.x)
			width=p.x;
			
		// Height always follows the computed preferred height, so collapsing the panel shrinks the
		// window.
		shell.setSize(width,p.y);
	}
	
	
	private void createMenu(final Shell shell)
	{
		Menu menuBar=new Menu(shell,SWT.BAR);
		MenuItem fileItem=new MenuItem(menuBar,SWT.CASCADE);
		fileItem.setText("File");
		Menu fileMenu=new Menu(menuBar);
		fileItem.setMenu(fileMenu);
		
		// menu item for creating link to extended hex file (url to *.ehx)
		MenuItem addRHXItem=new MenuItem(fileMenu,SWT.NONE);
		addRHXItem.setText("Create link file (*.rhx)");
		addRHXItem.addSelectionListener(
				new SelectionAdapter(){
	           	public void widgetSelected(SelectionEvent e){
	           		createRHXFromGUI(shell);
	           		}});

		new MenuItem(fileMenu, SWT.SEPARATOR);
		
		// menu item for exit
	    MenuItem quitItem=new MenuItem(fileMenu,SWT.NONE);
		quitItem.setText("Quit");
		quitItem.addSelectionListener(
			new SelectionAdapter(){
           	public void widgetSelected(SelectionEvent e){
           		shell.close();
           		}});
		
		MenuItem toolsItems=new MenuItem(menuBar,SWT.CASCADE);
		toolsItems.setText("Boot");
		Menu toolsMenu=new Menu(menuBar);
		toolsItems.setMenu(toolsMenu);
		MenuItem bootloadItem=new MenuItem(toolsMenu,SWT.NONE);
		
		// menu item to activate boot loader for the 28x program.
		bootloadItem.setText("Bootload 28x");
		bootloadItem.addSelectionListener(
			new SelectionAdapter(){
           	public void widgetSelected(SelectionEvent e){
           		bootLoadFromGUI(shell);
           		}});		
		
		MenuItem helpItem=new MenuItem(menuBar,SWT.CASCADE);
		helpItem.setText("Help");
		Menu helpMenu=new Menu(menuBar);		
		helpItem.setMenu(helpMenu);
		
		// item listing java runtime information.
		MenuItem jreItem=new MenuItem(helpMenu,SWT.NONE);
		jreItem.setText("About");
		jreItem.addSelectionListener(
			new SelectionAdapter(){           
			public void widgetSelected(SelectionEvent e) 
			{
				TextDialog dlg=new TextDialog(shell);

				dlg.open("About C2oooProg", "Running on JRE "+System.getProperty("java.version")+
						" with MeldaTro "+MeldaTro.getVersion(), 
					C2000ProgGUI.this.rootDir.toString()+aboutFileName);
			}
			});

		// item which invokes the browser to open the reference manual.
		MenuItem docItem=new MenuItem(helpMenu,SWT.NONE);
		docItem.setText("Manual");
		docItem.addSelectionListener(
			new SelectionAdapter(){           
			public void widgetSelected(SelectionEvent e) 
			{
				Program.launch(C2000ProgGUI.this.rootDir.toString()+"/doc/c2oooProg.pdf");
			}
		});
		
		// item which invokes the default browser to go to the vendor web site
		MenuItem wwwItem=new MenuItem(helpMenu,SWT.NONE);
		wwwItem.setText("Visit MeldaTro");
		wwwItem.addSelectionListener(
			new SelectionAdapter(){           
			public void widgetSelected(SelectionEvent e) 
			{
				// open external application associated with the url.
				Program.launch("http://www.vendor.example");
			}
		});		
		
		
		shell.setMenuBar(menuBar);
	}
	
	/**
	 * Used where there is expandable content, so scrolled composites work.
	 * @param control
	 */
	 private static void revalidateLayout(Control control) 
	 {  
         // Walks up from control, resizing every ExpandItem of each ExpandBar on the way to its
         // content height at the bar's current width. It stops at the first ScrolledComposite or
         // at the shell.
         Control parent = control;  
         do 
         {  
        	 if(parent instanceof ExpandBar) 
        	 { 
                 ExpandBar eb = (ExpandBar)parent;  
                 for(ExpandItem ei : eb.getItems()) 
                 {  
                     ei.setHeight(ei.getControl().computeSize(eb.getSize().x, SWT.DEFAULT, true).y);
                 }
        	 }
        	 parent = parent.getParent();
         } while((parent != null) && (parent.getParent() != null) && !(parent instanceof ScrolledComposite));

         if(parent instanceof ScrolledComposite) 
         { 
        	 ScrolledComposite scrolledComposite = (ScrolledComposite)parent;
        	 // Content that does not stretch is packed to its own size. Stretching content instead
        	 // needs a new minimum size so the scrollbars appear at the right point.
        	 if(!scrolledComposite.getExpandHorizontal() && !scrolledComposite.getExpandVertical()) 
        	 {  
        		 scrolledComposite.getContent().pack(true);
             }
        	 else 
        	 {  	 
        		 scrolledComposite.setMinSize(scrolledComposite.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
            
        	 }        	 
         }
         
         // The final layout runs on whatever ancestor the walk stopped at, which is the shell when
         // there is no ScrolledComposite.
         if (parent instanceof Composite)
        	 ((Composite)parent).layout(true, true);
	 }
	
	private GridData getGridData(int verticalSpan)
    {
    	GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		// Always spans two columns and fills the width.
		gd.horizontalSpan = 2;
		return gd;
    }


	private void populateWorkPanel(Composite workP)
	{
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns=1;
		gridLayout.verticalSpacing = 5;
		gridLayout.makeColumnsEqualWidth = true;
		workP.setLayout(gridLayout);
		
        final Group grpFiles=new Group(workP,SWT.NULL);
        grpFiles.setText("File Selection and Port Configuration");
        grpFiles.setLayoutData(getGridData(1));
        grpFiles.setLayout(new GridLayout(3, false));
        FontData sysDat= new FontData("Arial", 10, SWT.BOLD);
        sysDat= shell.getDisplay().getSystemFont().getFontData()[0];
        sysDat.setStyle(SWT.BOLD);
        grpFiles.setFont(new Font(shell.getDisplay(), sysDat));
		
        pathTxt=new Text(grpFiles,SWT.RIGHT | SWT.BORDER);
        pathTxt.setText(defaultHexFileName);        
        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalSpan = 2;
        
        // limit the width of select file... path.
        gd.widthHint = 300;
        pathTxt.setLayoutData(gd);
        pathTxt.setEditable(false);
        pathTxt.setOrientation(SWT.RIGHT_TO_LEFT);
        
        bSelect=new Button(grpFiles,SWT.PUSH);
        bSelect.setText("Select File...");
        bSelect.setEnabled(true);
        bSelect.setLayoutData(new GridData(GridData.FILL_BOTH));
           
        bSelect.addSelectionListener(
	           new SelectionAdapter(){
		           	public void widgetSelected(SelectionEvent e){
		
		           		FileDialogDir openFileDialog=new FileDialogDir(shell,SWT.OPEN);
		           		openFileDialog.setFilterExtensions(allHexFileExtensions);
		           		String s=openFileDialog.open();
		           		if (s!=null)
		           		{
		           			pathTxt.setText(s);		           						           			
		           			// On rejection the field is cleared, but defaultHexFileName keeps the
		           			// earlier choice.
		           			if (!fileMonitor.setFile(s))
		           				pathTxt.setText("");
		           			else
		           				defaultHexFileName=s;		           													
		           		}
		           }});
        //end add file selection

        final Label portLabel=new Label(grpFiles, SWT.NULL);
        portLabel.setText("Serial Port:");
        
        serialTxt=new Text(grpFiles,SWT.BORDER);
        serialTxt.setText(defaultSerialPort);

        gd = new GridData();
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = true;
        serialTxt.setLayoutData(gd);
        serialTxt.setEditable(true);


        
        
        Button configureSer=new Button(grpFiles, SWT.PUSH);
        configureSer.setText("Configure Ports...");
        configureSer.setEnabled(true);
        configureSer.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        configureSer.addSelectionListener(
        		new SelectionAdapter() {
        		
				public void widgetSelected(SelectionEvent arg0) {
					PortDialog portDlg=new PortDialog(shell);
					portDlg.setText("Port Configuration");
					portDlg.setDefaultPort(serialTxt.getText());
					String portName=portDlg.open();
					if (portName!=null) {
						defaultSerialPort=portName;
						serialTxt.setText(defaultSerialPort);
					}					
					}});		
		
        
        /*
         * CAN port.
         */
        final Label canLabel=new Label(grpFiles, SWT.NULL);
        canLabel.setText("CAN:");        
        canTxt=new Text(grpFiles,SWT.BORDER);
        canTxt.setText(defaultCANPort);

        gd = new GridData();
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = true;
        canTxt.setLayoutData(gd);
        canTxt.setEditable(true);

        
        

        
        
        
		
        
        configBar=new ExpandBar(workP,SWT.NULL);   
        gd=new GridData();
        gd.verticalAlignment=GridData.BEGINNING;
        gd.horizontalAlignment=GridData.FILL;
        gd.grabExcessHorizontalSpace=true;
        gd.horizontalSpan=1;
        configBar.setLayoutData(gd);
        configBar.setSpacing(8);
        
        pR1=new Composite(configBar,SWT.NONE);

        item1=new ExpandItem(configBar,SWT.NULL,0);
        item1.setText("Hex File Configuration");		        
        item1.setControl(pR1);
        item1.setHeight(pR1.computeSize(SWT.DEFAULT,SWT.DEFAULT).y);
        item1.setExpanded(showEHXExpanded);

        configBar.addExpandListener(new ExpandAdapter(){
        	
        	public void itemCollapsed(ExpandEvent e)
        	{
        		// Deferred with timerExec(0) so that getExpanded() reads the state after the bar
        		// has applied the toggle, and the layout is recomputed for the new size.
        		shell.getDisplay().timerExec(0, new Runnable() {
        			public void run()
        			{
        				showEHXExpanded=item1.getExpanded();
        				updateAllWidgets();
        			}});
        	}
        	public void itemExpanded(ExpandEvent e)
        	{
        		shell.getDisplay().timerExec(0, new Runnable() {
        			public void run()
        			{
        				showEHXExpanded=item1.getExpanded();
        				updateAllWidgets();
        			}});
        	}
        });
                                       
        // feedback panel.
        Group grpFeedback=new Group(workP, SWT.SHADOW_ETCHED_OUT);
        grpFeedback.setLayoutData(this.getGridData(1));
        grpFeedback.setLayout(new GridLayout(2, false));
        
        infoTxt=new Text(grpFeedback,SWT.BORDER|SWT.MULTI);
        gd = new GridData();
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = GridData.FILL;
        gd.verticalSpan = 2;        
        gd.heightHint = 75;
        
        // limit the width of message box.
        gd.widthHint = 300;
        infoTxt.setLayoutData(gd);
        infoTxt.setEditable(false);
        infoTxt.setText("Use this programmer for testing only...");        

        
        Composite cButtons=new Composite(grpFeedback,SWT.NULL);

        
        bProgram=new Button(grpFeedback,SWT.PUSH);
        bProgram.setText("Program");
        bProgram.setEnabled(false);
        gd=new GridData();
        gd.verticalAlignment=GridData.END;
        gd.verticalSpan=1;
        gd.horizontalAlignment=GridData.FILL;
        gd.grabExcessHorizontalSpace=true;
        
        bProgram.setLayoutData(gd);
        bProgram.setToolTipText("Erase and Program Flash.");
        bProgram.setFont(new Font(shell.getDisplay(), sysDat));
        bProgram.addSelectionListener(
               new SelectionAdapter(){
            	   
			public void widgetSelected(SelectionEvent arg0) {
				programFromGUI(shell);				
			}});
        
        hexConfig.populatePanels(this.pR1,cButtons);	 
        hexConfig.addEHXButtonSelectionListener(new SelectionAdapter(){
        	public void widgetSelected(SelectionEvent e)
        	{
        		createEHXFromGUI(shell,fileMonitor.getSelectedFileName());
        	}
        });
	}
	
	private void openDisplay() 
	{
		Display display=new Display();
		shell=new Shell(display,
				SWT.DIALOG_TRIM | SWT.MIN | SWT.APPLICATION_MODAL);
		shell.setText("TI C2000(TM) Programmer");
		
		createMenu(shell);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.verticalSpacing = 1;
		shell.setLayout(gridLayout);
		
		final Image bannerLeftImg = 
			new Image(shell.getDisplay(), progr.getClass().getResourceAsStream("images/ProgBannerLeft.png"));
		final Image bannerRightImg = 
			new Image(shell.getDisplay(), progr.getClass().getResourceAsStream("images/ProgBannerRight.png"));
		final Color bannerColor = new Color(display,136,135,36);
		final Color feedbackColor = display.getSystemColor(SWT.COLOR_WHITE);
		final Color txtBgColor = display.getSystemColor(SWT.COLOR_BLACK);		
		Composite c;
		
		c=new Composite(shell, SWT.BORDER);		
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);		
		c.setLayoutData(gd);
		c.setBackground(bannerColor);
		GridLayout layout=new GridLayout();
		((GridLayout)layout).numColumns=2;
		((GridLayout)layout).marginHeight = 0;
		((GridLayout)layout).makeColumnsEqualWidth = false;
		((GridLayout)layout).marginRight = -8;
		c.setLayout(layout);

		Label image = new Label(c, SWT.NONE);
		image.setImage(bannerLeftImg);
		
		image = new Label(c, SWT.NONE);
		image.setImage(bannerRightImg);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalAlignment = GridData.END;
		image.setLayoutData(gd);
		

		gd = new GridData(GridData.FILL_HORIZONTAL);
		c=new Composite(shell, SWT.BORDER);		
		c.setLayoutData(gd);
        populateWorkPanel(c);
                
      
        /*
         * An invocation of updateAllWidgets() forces the resize of the window
         * to match the initial decisions (i.e. selections).
         */
        this.updateAllWidgets();

		// The shell is opened before the saved file is set, so password and license dialogs from
		// setFile appear over a visible window.
		shell.open();
		
		// create the timer task that listens for changes to the loaded hex file.
		fileMonitorTimer=new Timer();		
		// Polling starts at once on a separate thread; the shared mutex serialises it with setFile
		// below.
		fileMonitorTimer.schedule(fileMonitor, 0, this.FILE_MONITOR_PERIOD_MS);
		
		// A saved file that no longer exists or is rejected clears the path field.
		if (!fileMonitor.setFile(this.defaultHexFileName))
			pathTxt.setText("");

		while(!shell.isDisposed()) 
		{
			if (!display.readAndDispatch())
				display.sleep();
		}

		// Cancelling the Timer ends its thread, which would otherwise keep the JVM alive, and
		// stops polls that would reach the disposed shell.
		fileMonitorTimer.cancel();
		// Only resources created here are disposed; the system colors must not be.
		bannerLeftImg.dispose();
		bannerRightImg.dispose();
		bannerColor.dispose();
		display.dispose();		
	}

	
	/**
	 * Gui application.
	 * @param rootDir directory from which the application is started/packaged at deployment.
	 * @param targetOptions links to EHX files of different targets
	 */
	public void run(URL rootDir,URL targetOptions)
	{
		//load configuration for the application.
		this.rootDir=rootDir;
		// Order matters: hexConfig is needed by loadProperties, targets load after saved choices
		// are restored, openDisplay blocks until the shell is closed, and saving runs only after
		// that.
		progr=new C2000Programmer();		
		fileMonitor=new FileMonitor();
		hexConfig=new ExtendedHexManager();
		loadProperties();		
		hexConfig.loadTargets(targetOptions);
		openDisplay();
		saveProperties();
		ApplicationOutput.println("DONE.");
	}
	
	/**
	 * Automates the monitoring of updates in target hex files so that the fresh updates are loaded whenever necessary.
	 */
	class FileMonitor extends TimerTask
	{
		String selectedFileName;
		/**
		 * Holds the last three characters of the selected name: "hex", "ehx", "rhx" or anything
		 * else.
		 */
		String selectedFileExtions;
		File monitoredFile;
		/**
		 * The lastModified of monitoredFile when it was last loaded; 0 until an ehx file is set.
		 */
		long modifiedTime;
		
		/**
		 * a file change has been detected and its reload is pending in the GUI thread.
		 */
		boolean updateRequested;
		/** pass phrase to be used for next file update.*/
		String passPhrase;
		
		FileMonitor()
		{
			selectedFileName="";
			selectedFileExtions="";
			monitoredFile=null;
			modifiedTime=0;
			updateRequested=false;
			passPhrase="";
		}
		private String getSelectedFileName()
		{
			return selectedFileName;
		}
		
		private boolean isRawHexFile()
		{
			return "hex".equals(selectedFileExtions);
		}
		
		private boolean isEHXFile()
		{
			return "ehx".equals(selectedFileExtions);
		}
		private boolean isRHXFile()
		{
			return "rhx".equals(selectedFileExtions);
		}
		

		/**
		 * Background task for monitoring unexpected changes to the loaded hex file.
		 */
		public void run() {
			// Runs on the Timer thread, not the SWT thread. It only decides whether a reload is
			// due and hands the work to the display thread through asyncExec, because widgets and
			// dialogs may only be touched there.
			synchronized (mutex) {
				if (monitoredFile!=null)	{
					if (monitoredFile.exists()){
						// updateRequested stays true from the moment a refresh is queued until the
						// queued runnable runs. This keeps the 500 ms polls from queuing duplicate
						// reloads while the GUI thread is busy.
						if (!updateRequested){
							if (modifiedTime<monitoredFile.lastModified())
							{
								updateRequested=true;
								
								//do the refresh.
								C2000ProgGUI.this.shell.getDisplay().asyncExec(
									new Runnable(){
										public void run() {
											synchronized(mutex){
												// setFile may have dropped the file since this was queued.
												if (monitoredFile==null) {
													updateRequested=false;
													return;
												}
												// The new timestamp is taken here on the GUI thread,
												// before the decode attempt. A file that turns out
												// corrupt is therefore not retried until it is
												// written again.
												modifiedTime=monitoredFile.lastModified();
												updateRequested=false;
												
												System.out.println("File has changed!!!");												
												if ("ehx".equals(selectedFileExtions))
													// copy current file to temporary.
												{																										
													// Decoding works on a private copy, so a writer
													// still busy with the monitored file cannot change
													// the bytes between the trial load and the real
													// load.
													File tempFile=createTempCopy(monitoredFile,"c2oooProg","ehx");
													// A trial load quietly rejects a partly written
													// file. A null copy from createTempCopy also ends up
													// in this catch, through getPath on null.
													try{
														FileEncoder dewrap=new FileEncoder();
														dewrap.loadData(CSUtils.string2URL(tempFile.getPath()));
													}
													catch (Exception e)
													//handles incomplete file writes.
													{
														System.out.println("Corrupt file...");
														return;
													}
													// loadEHX may open password and license dialogs. It
													// reuses passPhrase from the previous load, so an
													// unchanged pass phrase is not asked for again.
													ExtendedHexInfo ehxInfo=loadEHX(tempFile.getPath());
													tempFile.delete();
													
													if (ehxInfo!=null)
														hexConfig.reset(ehxInfo);
													else 
													{
														//problem with file, unselect config file.
														monitoredFile=null; 
														// Clearing monitoredFile stops further polling, and
														// clearing the name disables the Program button in
														// updateAllWidgets.
														unselect();
													}
												}
											}
										}
									}
								);
							}
						}												
					} else {												
						/*
						 * the file might re-appear, just wait,
						 * do nothing.
						 */
					}															
				}
			}											
		}
		
		private Map<String, int []> loadHEX(String hexFile)
		{
			try {
				return new IntelHexReader().getLinesMap(CSUtils.string2URL(hexFile));
			} catch (IOException e) {
				MessageBox err=new MessageBox(C2000ProgGUI.this.shell,SWT.ICON_ERROR|SWT.OK);
				err.setText("Error!");
				err.setMessage("I/O Exception!");
				err.open();									
				return null;
			}			
		}
		
		private ExtendedHexInfo loadRHX(String rhxFile)
		{
			try {
				FileEncoder crypt=new FileEncoder();
				crypt.loadData(CSUtils.string2URL(rhxFile));				
				
				// An unprotected link file is read with whatever passPhrase is already stored.
				if (crypt.isProtected())
				{
					InputDialog dialog=new InputDialog(shell);
					dialog.setText("RHX File encryption");
					dialog.setMessage("Enter pass phrase:");
					dialog.setEchoStar(true);
					String s=dialog.open();
					if (s==null)
						return null;
				
					passPhrase=s;
				}
					
				try{	
					// get url to ehx.				
					Document doc2Read=CSUtils.readXMLDoc(crypt.getData(passPhrase));
					Element el=doc2Read.getRootElement().getChild("url");
					boolean isValid=false;					
					String url="";					
					
					if (el!=null){
						url=el.getText();
						// A usable link must be longer than four characters and end in "ehx", e.g.
						// "x.ehx" is accepted. "ehx" alone and "X.EHX" are rejected.
						if (url.length()>4)
							if ("ehx".equals(url.substring(url.length()-3,url.length())))
									isValid=true;
					}
					if (isValid)
						return loadEHX(url);
					else {
						MessageBox err=new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
						err.setText("Error!");
						err.setMessage("Invalid file format.");
						err.open();
						return null;						
					}
				}catch (EncryptionException e) {
					MessageBox err=new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
					err.setText("Error!");
					err.setMessage("Invalid password.");
					err.open();									
					return null;
				}				
			} catch (IOException e) {
				MessageBox err=new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
				err.setText("Error!");
				err.setMessage("IO Exception.");
				err.open();									
				return null;
			} catch (ChecksumException e) {
				// A checksum failure reports the error and falls through to the final return null.
				MessageBox err=new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
				err.setText("Error!");
				err.setMessage("File checksum error.");
				err.open();																					
			};
			return null;			
		}
		
		private ExtendedHexInfo loadEHX(String ehxFile)
		{
			boolean firstPass=true;	
			ExtendedHexInfo ehxInfo;
			// The first EncryptionException is taken as "a pass phrase is needed" and only
			// prompts. Each later one also reports an invalid password. The loop ends only on
			// success, cancel, refused conditions or another error.
			do{
				try{
					// passPhrase starts empty and keeps the last value entered. Unprotected files
					// therefore load on the first pass, and reloads of the same file reuse the
					// accepted phrase.
					ehxInfo=ExtendedHexInfo.readEHX(ehxFile, passPhrase);
					if (ehxInfo!=null){
						//view license, return decision.
						if (ehxInfo.hasLicenseAttached())
						{
							AcceptConditionsDialog condDialog=new AcceptConditionsDialog(C2000ProgGUI.this.shell);
							// Declining the attached conditions rejects the file as if it had
							// failed to load.
							if (!condDialog.open("Conditions", "Please read this carefully:", ehxInfo.getLicenseText()))
								return null;												
						}
						return ehxInfo;
					} else
					{
						// not EHX.
						MessageBox err=new MessageBox(C2000ProgGUI.this.shell,SWT.ICON_ERROR|SWT.OK);
						err.setText("Error!");
						err.setMessage("Invalid configuration.");
						err.open();													
						return null;
					}
				} catch (EncryptionException e)
				{	//catch invalid pass phrase too.
					if (firstPass)
						firstPass=false;							
					else {
						MessageBox err=new MessageBox(C2000ProgGUI.this.shell,SWT.ICON_ERROR|SWT.OK);
						err.setText("Error!");
						err.setMessage("Invalid password.");
						err.open();									
					}
					InputDialog dialog=new InputDialog(shell);
					dialog.setText("EHX File encryption");
					dialog.setMessage("Enter pass phrase:");
					dialog.setEchoStar(true);
					String s=dialog.open();
					
					if (s==null)
						return null;
				
					passPhrase=s;
				} catch (IOException e){
					MessageBox err=new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
					err.setText("Error!");
					err.setMessage("IO Exception.");
					err.open();									
					return null;
				} catch (ChecksumException e){
					MessageBox err=new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
					err.setText("Error!");
					err.setMessage("File checksum error.");
					err.open();									
					return null;
				}
				
			}while(true);
		}
		
		/**
		 * Creates a temporary file which is copy of sourceFile.
		 * @param sourceFile original file.
		 * @param prefix prefix name to use for temporary file copy.
		 * @param extension extension to use for copy (without '.')
		 * @return copy of sourceFile or null if cannot be done.
		 */
		private File createTempCopy(File sourceFile, String prefix, String extension)
		{
			try{
				File tempCopy=File.createTempFile(prefix, "."+extension);
				// The caller deletes the copy after loading; deleteOnExit covers the paths that
				// return before that.
				tempCopy.deleteOnExit();

				FileInputStream in=new FileInputStream(sourceFile);
				FileOutputStream out=new FileOutputStream(tempCopy);
				
				byte[]buf=new byte[1024];
				int len;
				// read returns -1 at end of file, so "> 0" ends the copy; with a non-empty buffer
				// it never returns 0.
				while((len=in.read(buf))>0)
				{
					out.write(buf,0,len);
				}
				in.close();
				out.close();
				return tempCopy;
			}
			catch (IOException e)
			{
			}
			// Any I/O error yields null.
			return null;
		}
		
		/** A rejected file leaves no selection, so Program is disabled and no name is saved. */
		private void unselect()
		{
			selectedFileName="";
			updateAllWidgets();
		}

		/**
		 * set file for monitoring if it is rhx/ehx/hex.
		 * @param hexFileName file name to monitor.
		 * @return true if it was ok to set that file, false for missing, unsupported or corrupted files.
		 */
		private boolean setFile(String hexFileName)
		{
			synchronized (mutex){
			// Drops the previous file from monitoring first, so every early return below leaves
			// nothing watched. Only an accepted ehx file sets it again.
			monitoredFile=null; //clear last seen modification.			
			// The shortest accepted name is five characters, e.g. "a.hex". An empty string,
			// meaning no selection, fails here.
			if (hexFileName.length()<5){	//*.h[ex]
				//no selection or user canceled.
				return false;
			} else {
				if (!(new File(hexFileName)).exists())
				{
					//file does not exist.
					return false;
				} else {
					selectedFileName=hexFileName;							
					// The type is the last three characters, compared case-sensitively.
					// "C:\fw\app.ehx" gives "ehx", while "APP.HEX" gives "HEX" and is rejected as
					// an invalid extension.
					selectedFileExtions=selectedFileName.substring(
							selectedFileName.length()-3, selectedFileName.length());
					// Raw hex is not monitored; programFromGUI rereads it each time Program is
					// pressed.
					if("hex".equals(selectedFileExtions))
						hexConfig.reset(); //generic defaults for hex.
					else if ("rhx".equals(selectedFileExtions)){
						//resolve to *.ehx.
						ExtendedHexInfo rhxInfo=loadRHX(selectedFileName);            			             
						if (rhxInfo!=null)
						{
								hexConfig.reset(rhxInfo);
						} else {
							unselect();
							return false;
						}
					} else if ("ehx".equals(selectedFileExtions))
					{
						//in case the file is edited, then refresh the config fields, so the update is expected.                		
						this.monitoredFile=new File(selectedFileName);
						// The timestamp is read before loadEHX. An edit made while the password or
						// license dialog is open is still newer, so the monitor picks it up.
						this.modifiedTime=this.monitoredFile.lastModified();                		
						ExtendedHexInfo ehxInfo=loadEHX(selectedFileName);

						if (ehxInfo!=null)
						{
							hexConfig.reset(ehxInfo);
						} else {
							//file is not accepted, we just exit.
							this.monitoredFile=null;
							unselect();
							return false;
						}
					}else {                		
						MessageBox err=new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
						err.setText("Error!");
						err.setMessage("Invalid file extension.");
						err.open();
						unselect();
						return false;
					}
					updateAllWidgets();
				}
			}
			
			return true;			
			}
		}
	}
	
}//end GUI class.
