/*
 * Builds a programming target's settings from XML and writes them back out as XML. readXML takes
 * the target's name and version first, then its chip layout, either inline or from a definition
 * found by name in a map, and then one protocol block. readProtocolElement checks that each loader
 * class name resolves with Class.forName, and fills in defaults or refuses the target when
 * required values are missing. encodeTargetConf writes a layout that readXML reads back, with any
 * boot and SBL files embedded as Base64 text. The remaining getters hand these values to the
 * loader code.
 */
package meldatro.c2oooprog;

import meldatro.tools.Base64Coder;
import meldatro.tools.CSUtils;

import java.util.List;

import org.jdom.Element;

/**
 * Holds together the technical specifications of a target
 * 
 * This class generates itself when fed with an XML entry.
 */

public class TargetSpecs {
	private String 		name = "";
	/**
	 * Stays 0 when no version element is given, and keeps its previous value when the text is not
	 * a number.
	 */
	private float 		version = 0;
	// common protocol configration
	private String 		protocolName = "";
	private String 		protocolPort = "";
	// bootloader protocol configuration
	private String 		downloaderClassName = "";
	private String 		programloaderClassName = "";
	/**
	 * 0 until read from bootbaud. readProtocolElement only requires and reads it when a bootclass
	 * is named.
	 */
	private int 		bootbaud = 0;
	/**
	 * The defaults of 10 here, and loadtxspace's 1, are overwritten only when the matching XML
	 * child is present.
	 */
	private int 		boottxdelay = 10;
	private int 		boottxburst = 10;
	/**
	 * At most one of bootFileData and bootFileURL is set by readProtocolElement: embedded data
	 * wins over a file reference.
	 */
	private byte[] 		bootFileData;
	private java.net.URL bootFileURL;
	// load protocol configuration
	private int		 	loadbaud = 0;
	private int			loadtxdelay = 10;
	private int			loadtxspace = 1;
	private java.net.URL loadSBLURL;
	private byte[] 		sblFileData;
	// chip configuration
	private boolean		baddrConfigured = false;
	/**
	 * Parsed as hexadecimal from baddr, and only meaningful while baddrConfigured is true.
	 */
	private long		baddr;
	private int			numOfKeys = 0;
	private int			numOfSectors = 0;
	private boolean		sectorsConfigured = false;
	/**
	 * The three sector arrays are indexed by sector number minus one, and are allocated only when
	 * a sectors element was read.
	 */
	private String		sectorTags[];
	private long		sectorLow[];
	private long		sectorHigh[];
	private boolean		crcConfigured;
	private boolean		csmblockConfigured = false;
	/**
	 * The CSM and OTP bounds stay -1 until a block is read; toString prints the CSM ones even
	 * then.
	 */
	private long 		csmLow = -1;
	private long 		csmHi = -1;
    private boolean 	otpConfigured = false;
    private long 		otpLo = -1;
    private long 		otpHi = -1;
	
	public String getName(){
		return name;
	}

	public void setName(String value){
		this.name = value;
	}

	public float getVersion(){
		return version;
	}

	public String getDownloaderClassName(){
		return downloaderClassName;
	}
	
	public int getBootTxDelay(){
		return boottxdelay;
	}
	
	public int getBootTxBurst(){
		return boottxburst;
	}
	
	public int getBootBaud(){
		return bootbaud;
	}
	
	/**
	 * Stores any value without checking and always reports success.
	 */
	public boolean setBootBaud(int baud){
		this.bootbaud = baud;
		return true;
	}
	
	public java.net.URL getBootFileURL(){
		return bootFileURL;
	}
	
	public void setBootFileURL(java.net.URL value){
		this.bootFileURL = value;
	}

	public byte[] getBootFileData(){
		return bootFileData;
	}
	
	public String getProgramloaderClassName(){
		return programloaderClassName;
	}
	
	public java.net.URL getLoadSBLURL(){
		return loadSBLURL;
	}
	
	public byte[] getSBLFileData(){
		return sblFileData;
	}

	public int getLoadBaud(){
		return loadbaud;
	}
	
	public int getLoadTxDelay(){
		return loadtxdelay;
	}
	
	public int getLoadTxSpace(){
		return loadtxspace;
	}
	
	public boolean isBAddrConfigured(){
		return baddrConfigured;
	}
	
	public long getBAddr(){
		return baddr;
	}
	
	public int getNumOfKeys(){
		return numOfKeys;
	}
	
	public boolean isCRCConfigured(){
		return crcConfigured;
	}
	
	public long getCSMLo(){
		return csmLow;
	}
	
	public long getCSMHi(){
		return csmHi;
	}
	
	public boolean areSectorsConfigured(){
		return sectorsConfigured;
	}
	
	public int getNumOfSectors(){
		return numOfSectors;
	}

	/**
	 * number is zero-based, so sector 1 in the XML is index 0 here.
	 */
	public long getSectorLo(int number){
		return sectorLow[number];
	}
	
	public long getSectorHi(int number){
		return sectorHigh[number];
	}
		
	public boolean isOTPConfigured(){
		return otpConfigured;
	}
	
	public long getOTPLo(){
		return otpLo;
	}
	
	public long getOTPHi(){
		return otpHi;
	}
	
	public String getProtocolName(){
		return protocolName;
	}
	
	public String getProtocolPort(){
		return protocolPort;
	}


	/**
	 * The name is stored before the lookup, so it stays set even when false is returned because
	 * the class cannot be loaded.
	 */
	public boolean setBootloaderClass(String downloader){
		Class<Object> targetDownloaderClassObject; // defines bootloader algorithm to use

		try{
			this.downloaderClassName = downloader;
			targetDownloaderClassObject = (java.lang.Class<Object>)Class.forName(downloaderClassName);
			if (targetDownloaderClassObject.getClass() == null)
				return false;
		}
		catch (ClassNotFoundException e) {
			debugWriteLn("ClassNotFoundException: " + downloaderClassName);
			return false;
		}
		return true;
	}

	/**
	 * Reads chip configuration data from the given XML element
	 * 
	 * @param chipElement The XML element from where to read
	 * @return Returns true if everything went well, false else
	 */
	
	public boolean readChipElement(Element chipElement){
		
		// read number of keys to try
		Element keyNumberElement = chipElement.getChild("keynumber");
		// A keynumber that is not an integer throws NumberFormatException, which this method does
		// not catch.
		if (keyNumberElement != null)
			numOfKeys    = Integer.parseInt(keyNumberElement.getText());
		else
			numOfKeys = 0;
		
		// read sectors / if no sectors are listed, read only their number
		numOfSectors = 0;
		Element sectorsElement = chipElement.getChild("sectors");
		// Without a sectors list only the count is known, from sectnumber, or 0 if that is absent
		// too.
		if (sectorsElement == null){
			sectorsConfigured = false;
			Element sectNumberElement = chipElement.getChild("sectnumber");
			if (sectNumberElement != null)
				numOfSectors = Integer.parseInt(sectNumberElement.getText());
		}
		else{
			sectorsConfigured = true;
			// Every child of sectors counts as a sector, whatever its tag name.
			List sectorChildren = sectorsElement.getChildren();
			numOfSectors = sectorChildren.size();
			sectorTags = new String[numOfSectors];
			sectorLow = new long[numOfSectors];
			sectorHigh = new long[numOfSectors];
			for (int ccount = 0 ; ccount < numOfSectors ; ccount++){
				Element sectorElement = (Element) sectorChildren.get(ccount);
				// The array slot comes from the number child, not from document order. Duplicate
				// numbers overwrite a slot and leave another unfilled, and a number outside 1 to
				// the count throws ArrayIndexOutOfBoundsException.
				int sectorNumber = Integer.parseInt(sectorElement.getChild("number").getText()) - 1;
				sectorTags[sectorNumber] = sectorElement.getChild("tag").getText();
				sectorLow[sectorNumber] = Long.parseLong(sectorElement.getChild("start").getText(), 16);
				sectorHigh[sectorNumber] = Long.parseLong(sectorElement.getChild("end").getText(), 16);
			}
		}
		// read OTP block
        Element otpElement = chipElement.getChild("otp");
        // The start and end children are required once otp is present. If either is missing,
        // getChild returns null and getText throws NullPointerException.
        if (otpElement != null){
            otpLo = Long.parseLong(otpElement.getChild("start").getText(), 16);
            otpHi = Long.parseLong(otpElement.getChild("end").getText(), 16);
            otpConfigured = true;
        }
        else
            otpConfigured = false;
        // read CSM block
        Element csmblockElement = chipElement.getChild("csmblock");
        if (csmblockElement != null){
        	csmLow = Long.parseLong(csmblockElement.getChild("start").getText(), 16);
        	csmHi = Long.parseLong(csmblockElement.getChild("end").getText(), 16);
        	csmblockConfigured = true;
        }
        else
        	csmblockConfigured = false;
    	// read CRC
        if (chipElement.getChild("crc") != null)
        	crcConfigured = true;
        else
        	crcConfigured = false;
		// Only ever returns true: a bad input throws instead.
		return true;
	}
	
	/**
	 * cmPath is the folder against which the relative bootfile and loadsblfile names are resolved,
	 * by joining them with a slash.
	 */
	public boolean readProtocolElement(Element protocolElement, java.net.URL cmPath){
		Element e;

		// read common protocol config data
		e = protocolElement.getChild("name");
		if (e != null)
			protocolName = e.getText();
		else
			protocolName = "default";
		
		e = protocolElement.getChild("port");
		if (e != null)
			protocolPort = e.getText();
		else
			protocolPort = "serial";
			
		// read bootloader config data
		e = protocolElement.getChild("bootclass");
		// An empty bootclass text behaves like a missing one and selects BootLoaderVoid below.
		if (e == null)
			downloaderClassName = "";
		else{
			downloaderClassName = e.getText();
			// Two older class names are mapped to the ones in this package before the lookup, so
			// older files still load.
			if ("meldatro.tools.BootLoader240x".equals(downloaderClassName)) // translate from old .cm file declarations
				downloaderClassName = "meldatro.c2oooprog.BootLoader240x";
			else if ("meldatro.tools.BootLoader28xx".equals(downloaderClassName)) // translate from old .cm file declarations
				downloaderClassName = "meldatro.c2oooprog.BootLoader28xx";
		}
		// A boot loader requires bootbaud; its delay and burst values are optional.
		if (!downloaderClassName.equals("")){
			try{
				Class<Object> targetDownloaderClassObject = (java.lang.Class<Object>) Class.forName(this.downloaderClassName);
				if (targetDownloaderClassObject.getClass() == null)
					return false;
			}
			catch (ClassNotFoundException ex) {
				debugWriteLn("ClassNotFoundException: " + downloaderClassName);
				return false;
			}
	
			try {
				e = protocolElement.getChild("bootbaud");
				if (e == null){
					debugWriteLn("bootbaud not configured for " + name );
					return false;
				}
				this.bootbaud = Integer.parseInt(e.getText());
				e = protocolElement.getChild("boottxdelay");
				if (e != null)
					boottxdelay = Integer.parseInt(e.getText());
				e = protocolElement.getChild("boottxburst");
				if (e != null)
					boottxburst = Integer.parseInt(e.getText());
			}
			catch (NumberFormatException ex){
				debugWriteLn("NumberFormatException in configuartion of " + name);
				return false;
			}
	
			// Both boot sources are cleared first, so data from an earlier call cannot survive
			// when the new entry names neither.
			this.bootFileData = null;
			this.bootFileURL = null;
			e = protocolElement.getChild("bootfiledata");
			if (e != null)
				this.bootFileData = Base64Coder.decode(CSUtils.decodeLongElement(e));
			else{
				this.bootFileData = null;
				e = protocolElement.getChild("bootfile");
				if (e != null)
					this.bootFileURL = CSUtils.string2URL(cmPath.toString() + "/" + e.getText());
			}
		
		}
		else {
			// With no boot loader, the boot baud, delay and burst keep whatever they held before.
			downloaderClassName = "meldatro.c2oooprog.BootLoaderVoid";
			this.bootFileURL = null;
			this.bootFileData = null;
		}
		
		// read programloader config data
		e = protocolElement.getChild("loadclass");
		// The program loader is always checked, falling back to CL232ProgramLoader when loadclass
		// is absent.
		if (e == null)
			programloaderClassName = "meldatro.c2oooprog.CL232ProgramLoader";
		else
			programloaderClassName = e.getText();
		try{
			Class<Object> targetDownloaderClassObject = (java.lang.Class<Object>) Class.forName(programloaderClassName);
			if (targetDownloaderClassObject.getClass() == null)
				return false;
		}
		catch (ClassNotFoundException ex) {
			debugWriteLn("ClassNotFoundException: " + programloaderClassName);
			return false;
		}

		try {
			// loadbaud is required; without it the target is rejected.
			e = protocolElement.getChild("loadbaud");
			if (e == null) {
				debugWriteLn("loadbaud not configured for " + name );
				return false;
			}
			this.loadbaud = Integer.parseInt(e.getText());
			e = protocolElement.getChild("loadtxdelay");
			if (e != null)
				this.loadtxdelay = Integer.parseInt(e.getText());
			e = protocolElement.getChild("loadtxspace");
			if (e != null)
				this.loadtxspace = Integer.parseInt(e.getText());
			// Embedded SBL data takes precedence, and the loadsblfile lookup is then skipped. Both
			// sources are cleared first, as for the boot file.
			this.sblFileData = null;
			this.loadSBLURL = null;
			e = protocolElement.getChild("loadsblfiledata");
			if (e != null)
				this.sblFileData = Base64Coder.decode(CSUtils.decodeLongElement(e));
			else{
				this.loadSBLURL = null;
				String loadSBLFileName = "";
				e = protocolElement.getChild("loadsblfile");
				if (e != null)
					loadSBLFileName = e.getText();
				// The SBL file name is guessed only when none is given and the boot file came from
				// a URL; embedded boot data leaves bootFileURL null, so no guess is made. This
				// relies on the boot section above having run first.
				if (loadSBLFileName.equals("")){
					if (getBootFileURL() != null){
						// This local name hides the target-name field for the rest of the block.
						String name = getBootFileURL().toString();
						// replace the boot file's 4-character extension with "_API.hex"
						java.net.URL sblURL = CSUtils.string2URL(name.substring(0, name.length() - 4).concat("_API.hex"));
						// The derived URL is kept only if a stream can be opened on it. The stream
						// is closed right away, since this is only an existence check.
						try{
							java.io.InputStream is = sblURL.openStream();
							is.close();
							this.loadSBLURL = sblURL;
						}
						catch (java.io.IOException ex) {
							// this is ok, we just couldn't find the file
						}
					}
				}
				else
					this.loadSBLURL = CSUtils.string2URL(cmPath.toString() + "/" + loadSBLFileName);
			}
		}
		catch (NumberFormatException ex) {
			debugWriteLn("NumberFormatException in configuartion of " + name );
			return false;
		}
		// read base addess
		e = protocolElement.getChild("baddr");
		// baddr is parsed outside the NumberFormatException handlers, so bad hex text here
		// propagates to the caller.
		if (e != null){
			this.baddr = Long.parseLong(e.getText(), 16);
			this.baddrConfigured = true;
		}
		else
			baddrConfigured = false;
		return true;
	}

	/**
	 * Configures the target specs with the given XML instance
	 */
	
	public boolean readXML(Element e, java.util.Map<String, Element> chipDefinitionMap, java.net.URL targetsPath){
		
		// read target name
		Element targetNameElement = e.getChild("name");
		// A target without a name is rejected before anything else is read; later error messages
		// print this name.
		if (targetNameElement != null)
			name = targetNameElement.getText();
		else{
			System.out.println("Target definition w/o name!");
			return false;
		}
		
		// read target version
		Element targetVersionElement = e.getChild("version");
		if (targetVersionElement == null)
			version = 0;
		else{
			try{			
				version = Float.parseFloat(targetVersionElement.getText());
			}
			catch (NumberFormatException nfe){
			}
		}

		// load chip configuration
		Element chipElement = e.getChild("chip");
		// A chip element names a definition in chipDefinitionMap. A null map or an unknown name
		// rejects the target.
		if (chipElement != null) { // we want to reference a chip definition
			if (chipDefinitionMap == null)
				return false;
			Element chipDefinitionElement = chipDefinitionMap.get(chipElement.getText());
			if (chipDefinitionElement == null)
				return false;
			if (!readChipElement(chipDefinitionElement))
				return false;
		}
		else{ // or configure the chip directly
			if (!readChipElement(e))
				return false;
		}
		
		// load protocol description
		Element protocolsElement = e.getChild("protocols");
		// Only the first protocol child is used. Without a protocols wrapper, the protocol
		// settings are read from the target element itself.
		if (protocolsElement != null){
			Element protocolElement = protocolsElement.getChild("protocol");
			if (protocolElement == null){
				System.out.println("No protocol entry found!");
				return false;
			}
			if (!readProtocolElement(protocolElement, targetsPath))
				return false;
		}
		else {
			if (!readProtocolElement(e, targetsPath))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Chip and protocol values are written flat under one target element, a layout that readXML
	 * reads back through its no-chip and protocols paths. An IOException comes from reading a boot
	 * or SBL file.
	 */
	Element encodeTargetConf(String tagName) throws java.io.IOException {
		Element targetConf = new Element(tagName);
		Element elementToWrite;
		
		elementToWrite = new Element("name");
		elementToWrite.setText(name);
		targetConf.addContent(elementToWrite);
		elementToWrite = new Element("version");
		// Float.toString turns a version of 2 into "2.0", which Float.parseFloat reads back
		// unchanged.
		elementToWrite.setText(Float.toString(version));
		targetConf.addContent(elementToWrite);
		Element protocolConf = new Element("protocols");
		targetConf.addContent(protocolConf);
		Element singleProtocolConf = new Element("protocol");
		protocolConf.addContent(singleProtocolConf);
		elementToWrite = new Element("name");
		elementToWrite.setText(protocolName);
		singleProtocolConf.addContent(elementToWrite);
		elementToWrite = new Element("port");
		elementToWrite.setText(protocolPort);
		singleProtocolConf.addContent(elementToWrite);
		elementToWrite = new Element("bootclass");
		elementToWrite.setText(downloaderClassName);
		singleProtocolConf.addContent(elementToWrite);
		elementToWrite = new Element("bootbaud");
		elementToWrite.setText(Integer.toString(bootbaud));
		singleProtocolConf.addContent(elementToWrite);
		elementToWrite = new Element("boottxdelay");
		elementToWrite.setText(Integer.toString(boottxdelay));
		singleProtocolConf.addContent(elementToWrite);
		elementToWrite = new Element("boottxburst");
		elementToWrite.setText(Integer.toString(boottxburst));
		singleProtocolConf.addContent(elementToWrite);
		
		if (bootFileURL != null || bootFileData != null){
			// The boot file's bytes are embedded so the output needs no external file. Read back,
			// they fill bootFileData rather than bootFileURL, which are written again as they are.
			// An unreadable file throws IOException.
			elementToWrite = CSUtils.encodeLongElement("bootfiledata", Base64Coder.encode(bootFileURL != null ? CSUtils.getBytesFromFile(this.bootFileURL) : bootFileData));
			singleProtocolConf.addContent(elementToWrite);
		}
		
		elementToWrite = new Element("loadclass");
		elementToWrite.setText(programloaderClassName);
		singleProtocolConf.addContent(elementToWrite);
		elementToWrite = new Element("loadbaud");
		elementToWrite.setText(Integer.toString(loadbaud));
		singleProtocolConf.addContent(elementToWrite);
		elementToWrite = new Element("loadtxdelay");
		elementToWrite.setText(Integer.toString(loadtxdelay));
		singleProtocolConf.addContent(elementToWrite);
		elementToWrite = new Element("loadtxspace");
		elementToWrite.setText(Integer.toString(loadtxspace));
		singleProtocolConf.addContent(elementToWrite);
		
		// As with the boot file, a referenced SBL file is read and embedded, so loading the output
		// gives sblFileData and no loadSBLURL.
		if (loadSBLURL != null || sblFileData != null) {
			elementToWrite = CSUtils.encodeLongElement("loadsblfiledata", Base64Coder.encode(loadSBLURL != null ? CSUtils.getBytesFromFile(loadSBLURL) : sblFileData));
			singleProtocolConf.addContent(elementToWrite);
		}

		elementToWrite = new Element("keynumber");
		elementToWrite.setText(Integer.toString(numOfKeys));
		targetConf.addContent(elementToWrite);
		// An empty sectors element is written when sectors are configured but the count is 0.
		Element sectors = new Element("sectors");
		if (!sectorsConfigured){
			// Only the count is known; readChipElement reads it back from sectnumber.
			sectors = new Element("sectnumber");
			sectors.setText(Integer.toString(numOfSectors));
		}
		targetConf.addContent(sectors);
		Element singleSector;
		// The sectorsConfigured test in the loop condition skips the arrays entirely when they
		// were never allocated.
		for (int ccount = 0; sectorsConfigured && ccount < numOfSectors ; ccount++){
			singleSector = new Element("sector");
			sectors.addContent(singleSector);
			elementToWrite = new Element("number");
			singleSector.addContent(elementToWrite);
			// Numbers are rewritten from the array index plus one, for example index 0 becomes
			// number 1, matching the minus one in readChipElement.
			elementToWrite.setText(Integer.toString(ccount+1));
			elementToWrite = new Element("tag");
			singleSector.addContent(elementToWrite);
			elementToWrite.setText(sectorTags[ccount]);
			elementToWrite = new Element("start");
			singleSector.addContent(elementToWrite);
			// Long.toHexString writes no prefix, for example 0x3F4000 becomes "3f4000", which
			// parseLong with radix 16 reads back.
			elementToWrite.setText(Long.toHexString(sectorLow[ccount]));
			elementToWrite = new Element("end");
			singleSector.addContent(elementToWrite);
			elementToWrite.setText(Long.toHexString(sectorHigh[ccount]));
		}
		
		// The OTP and CSM blocks are written only when configured, since readChipElement treats
		// their presence as the configured flag.
		if (otpConfigured){
			Element otpBlock = new Element("otp");
			targetConf.addContent(otpBlock);
			
			elementToWrite = new Element("start");
			otpBlock.addContent(elementToWrite);
			elementToWrite.setText(Long.toHexString(otpLo));
			elementToWrite = new Element("end");
			otpBlock.addContent(elementToWrite);
			elementToWrite.setText(Long.toHexString(otpHi));
		}
		
		if (csmblockConfigured){
			Element csmBlock = new Element("csmblock");
			targetConf.addContent(csmBlock);
			elementToWrite = new Element("start");
			csmBlock.addContent(elementToWrite);
			elementToWrite.setText(Long.toHexString(csmLow));
			elementToWrite = new Element("end");
			csmBlock.addContent(elementToWrite);
			elementToWrite.setText(Long.toHexString(csmHi));
		}
		
		// crc is written as an empty element because readChipElement only checks that it is
		// present.
		if (crcConfigured){
			elementToWrite = new Element("crc");
			targetConf.addContent(elementToWrite);
		}


		return targetConf;
	}

	public void debugWriteLn(String debugString){
		System.out.println(debugString);
	}

	/**
	 * Builds one tab-separated line ending in a newline. Sector bounds are printed in decimal
	 * here, while the XML holds them in hexadecimal.
	 */
	public String toString(){
		String returnString = name;
		
		returnString += "\t" + this.downloaderClassName;
		returnString += "\t" + this.bootbaud;
		returnString += "\t" + this.boottxdelay;
		returnString += "\t" + this.boottxburst;
		// A missing boot file still gets an empty column, so the fields after it keep their
		// positions.
		if (bootFileURL != null)
			returnString += "\t" + bootFileURL.getPath();
		else
			returnString += "\t" + "";
		returnString += "\t" + this.programloaderClassName;
		returnString += "\t" + this.loadbaud;
		returnString += "\t" + this.loadtxdelay;
		returnString += "\t" + this.loadtxspace;
		returnString += "\t" + this.numOfKeys;
		// Adds three columns per sector (tag, start, end) only when a sectors list was read, so
		// the column count changes with the number of sectors.
		for (int ccount = 0 ; this.sectorsConfigured && ccount < this.numOfSectors ; ccount++){
			returnString += "\t" + this.sectorTags[ccount];
			returnString += "\t" + this.sectorLow[ccount];
			returnString += "\t" + this.sectorHigh[ccount];
		}
		returnString += "\t" + this.csmLow;
		returnString += "\t" + this.csmHi;
		returnString += "\t" + this.protocolName;
		returnString += "\t" + this.protocolPort;
		returnString += "\n";
		return returnString;
	}
}
