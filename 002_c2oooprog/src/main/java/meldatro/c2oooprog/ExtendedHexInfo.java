/*
 * Holds per-target programming settings on top of TargetSpecs and turns hex data into configured
 * bootloader and program-loader objects. populateTargetMap fills two static maps from a primary
 * and a fallback XML file: targets keyed by name, and chip elements. getProgrammingInfo looks a
 * target up by its exact or reduced name. readEHX decodes an ehx document with a password into an
 * instance, and createExtendedHex writes the settings and a hex element in the same layout.
 * configureBootLoader and configureProgramLoader then build the loaders; the latter checks OTP,
 * CRC and sector placement on a copy of the hex data before handing it over.
 */
package meldatro.c2oooprog;

import meldatro.tools.CSUtils;
import meldatro.tools.FileEncoder;
import meldatro.tools.IntelHexReader;

import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 *  Extended hex file
 */

public class ExtendedHexInfo extends TargetSpecs{
	/**
	 * One bit per sector index, so bit n stands for sector n. configureCRCAndSectors replaces it
	 * with the computed mask when autoSector is on, and sets it to zero for pure OTP data.
	 */
	private int sectorMask = 0;
	/**
	 * An array where every entry is 0xFFFF, or an empty array, counts as default keys.
	 * configureProgramLoader then replaces it with words read from the image.
	 */
	private int[] keys = new int[0];
	private boolean writeCRC = false;
	private boolean autoSector = false;
	private boolean branchAfterProgramming = false;
	/**
	 * Package-private and read only on the OTP path of configureCRCAndSectors.
	 */
	boolean otpProgrammingAllowed = false;
	
	/**
	 * Keys are decimal address strings, parsed with Long.parseLong, and each value holds the words
	 * that start at that address. This map is never modified; programming works on a copy.
	 */
	private Map<String, int[]> hexMapAsSet;
	/**
	 * Copy of hexMapAsSet, plus the CRC block when writeCRC is set; this is what the program
	 * loader receives.
	 */
	private Map<String, int[]> hexMapForProgramming;
	
	private Bootloader dl;
	private ProgramLoader pl;
	/**
	 * Count returned by the bootloader's loadData.
	 */
	private int bootTransmits = 0;
	/**
	 * Number of address blocks handed to the program loader, including any CRC block.
	 */
	private int loadTransmits = 0;
	/**
	 * Reason for the most recent configuration failure; it is not cleared on success.
	 */
	private String message = "";
	private IntelHexReader.MemData crcMemData;
	/**
	 * Null means no ehx was read; readEHX stores "" when the document has no license element.
	 */
	private String license;
	private String targetAddress;
	private String sourceAddress;
	private int baudRate;
	
	
	/**
	 * Replaced with fresh maps on every populateTargetMap call, so earlier lookups are discarded.
	 */
	private static Map<String, ExtendedHexInfo> targetMap = new HashMap<String, ExtendedHexInfo>();
	private static Map<String, Element> chipsMap = new HashMap<String, Element>();
	
	/**
	 * Determines the correct target name to be used with the hex resource. 
	 * The original target is exactly the name in the hex file. If the original target doesn't work,
	 * this method strips some strings from the name to produce an applicable target.
	 * @param targetName the original target name.
	 * @return the alternative target name.
	 */
	public static String getAltTargetName(String targetName){
		// Null input is returned unchanged.
		String result = targetName;
		if(targetName != null){
			// The match is not anchored at the start, so only the segment right before "_API"
			// survives. "ABC_APIx_DEF" gives "ABC_DEF", and "X_Y_API2_Z" gives "Y_Z".
			Matcher match = Pattern.compile("([^_]*)_API[^_]*_(.*)").matcher(targetName);
			if(match.find()){
				result = match.group(1).concat("_" + match.group(2));
			}
		}
		return(result);
	}
	
	public int getSectorMask(){
		return(sectorMask);
	}
	
	public int[] getKeys(){
		return(keys);
	}
	
	public boolean getWriteCRC(){
		return(writeCRC);
	}
	
	public boolean getAutoSector(){
		return(autoSector);
	}
	
	public boolean getBranchAfterProgramming(){
		return(branchAfterProgramming);
	}
	
	public int getBootTransmits(){
		return(bootTransmits);
	}
	
	public int getLoadTransmits(){
		return(loadTransmits);
	}
	
	public IntelHexReader.MemData getCRCMemData(){
		return(crcMemData);
	}

	public String getMessage(){
		return(message);
	}
	
	public boolean hasLicenseAttached(){
		// Both null and the empty string mean no license.
		if(license == null) return(false);
		return(!license.equals(""));
	}
	
	public String getLicenseText(){
		if(license == null) return("No strings attached.");
		return(license);
	}
	
	public void setHexData(Map<String, int[]> hexMapAsSet){
		this.hexMapAsSet = hexMapAsSet;
	}
	
	public void setKeys(int[] keys){
		this.keys = keys;
	}
	
	/**
	 * Sets the sector mask to be programmed.
	 * 
	 * @param sectorMask an int with one bit per sector to program
	 */
	public void setSectorsMask(int sectorMask){
		this.sectorMask = sectorMask;
	}
	
	/**
	 * Allows you to configure automatic sector calculation based on the programming start/end address
	 * @param autoSector boolean true= enables auto sector calculation false=doesnt calculate the sectormask
	 */
	public boolean enableAutoSector(boolean autoSector){
		// The flag changes only when the target defines sectors; the return value says whether
		// sectors are configured, not whether anything changed.
		if(areSectorsConfigured())
			this.autoSector = autoSector;
		return(areSectorsConfigured());
	}
	
	public void setBranchAfterProgramming(boolean branchAfterProgramming){
		this.branchAfterProgramming = branchAfterProgramming;
	}
	
	/**
	 * Enables writing the CRC of the programming session into the hex, at the address obtained by the crc calculation
	 */
	public boolean enableCRCWrite(boolean writeCRC){
		// As with auto sectors, the request is ignored when no CRC setup exists, and the result
		// reports that setup.
		if(isCRCConfigured())
			this.writeCRC = writeCRC;
		return(isCRCConfigured());
	}
	
	/**
	 * Allows permission for programming OTP, dangerous code can be programmed!!
	 * @param otpProgrammingAllowed true to allow OTP programming
	 */
	public void allowOTPProgramming(boolean otpProgrammingAllowed){
		this.otpProgrammingAllowed = otpProgrammingAllowed;
	}
	
	Bootloader getDownloader(){
		return(dl);
	}
	
	ProgramLoader getProgramLoader(){
		return(pl);
	}
	
	public void setTargetAddress(String targetAddress){
		this.targetAddress = targetAddress;
	}
	
	public void setSourceAddress(String sourceAddress){
		this.sourceAddress = sourceAddress;
	}
	
	public String getTargetAddress(){
		return(targetAddress);
	}
	
	public String getSourceAddress(){
		return(sourceAddress);
	}
	
	public void setBaudRate(int baudRate){
		this.baudRate = baudRate;
	}
	
	public int getBaudRate(){
		return(baudRate);
	}

	
	/**
	 * Creates the extended hex xml element from the settings and the given hex element.
	 */	
	public Element createExtendedHex(Element hexEl) throws IOException{
		// readEHX finds children by name, not position. It prefers "targetconf" over "target", so
		// a file carries its full target description.
		Element result = new Element("ehx-data");
		
		Element el = new Element("author");
		el.setText(System.getProperty("user.name"));
		result.addContent(el);
		
		el = new Element("date");
		// Formatted in the default locale as a short date and a medium time; readEHX does not read
		// it back.
		el.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date(System.currentTimeMillis())));
		result.addContent(el);
		
		el = new Element("target");
		el.setText(getName());
		result.addContent(el);
		
		result.addContent(encodeTargetConf("targetconf"));

		Element elKeys = new Element("keys");
		for(int i = 0; i < keys.length; i++){
			Element val = new Element("key".concat(Integer.toString(i)));
			// Stored as lowercase hex without a prefix, so 0xFFFF becomes "ffff"; readEHX parses
			// it back with radix 16 from key0, key1, and so on.
			val.setText(Integer.toHexString(keys[i]));
			elKeys.addContent(val);
		}
		result.addContent(elKeys);
		
		el = new Element("sector-mask");
		// "auto" is written instead of a number, so the mask is recomputed from the data each time
		// the file is loaded.
		if(autoSector)
			el.setText("auto");
		else
			el.setText(Integer.toHexString(sectorMask));
		result.addContent(el);
		
		el = new Element("crc");
		if(writeCRC)
			el.setText("true");
		else
			el.setText("false");
		result.addContent(el);
		
		el = new Element("branch");
		if(branchAfterProgramming)
			el.setText("true");
		else
			el.setText("false");
		result.addContent(el);

		el = new Element("TA");	//Target address
		el.setText(targetAddress);
		result.addContent(el);

		el = new Element("SA");	//Source address
		el.setText(sourceAddress);
		result.addContent(el);

		el = new Element("baud");	//Baud rate
		el.setText(Integer.toString(baudRate));
		result.addContent(el);
		
		result.addContent(hexEl);
		
		return(result);
	}
	
	boolean configureBootLoader(){
		try{
			// Reflection needs a public no-argument constructor. dl keeps the new instance even
			// when a later step throws.
			dl = (Bootloader)Class.forName(getDownloaderClassName()).newInstance();
			dl.configureTiming(getBootTxDelay(), getBootTxBurst());
			byte[] bootData = getBootFileData();
			// Boot image source order: embedded bytes, then the URL, then an empty array.
			if(bootData == null){
				if(getBootFileURL() != null)
					bootData = CSUtils.getBytesFromFile(getBootFileURL());
				else
					bootData = new byte[0];
			}
			bootTransmits = dl.loadData(bootData);
			return(true);
		}catch(ClassNotFoundException e){
			e.printStackTrace();
			debugWriteLn("ClassNotFoundException: " + getDownloaderClassName());
		}catch(IllegalAccessException e){
			e.printStackTrace();
			debugWriteLn("IllegalAccessException");
		}catch(InstantiationException e){
			e.printStackTrace();
			debugWriteLn("InstantiationException");
		}catch(IOException e){
			e.printStackTrace();
			debugWriteLn("IOException");
		}
		// Reached only after one of the caught exceptions.
		message = "Unable to configure bootloader";
		return(false);
	}

	/**
	 * Requires hexMapAsSet to have been set through setHexData or readEHX. The returns of this
	 * method decide whether configureProgramLoader continues.
	 */
	private boolean configureCRCAndSectors(){
		if(hexMapAsSet.size() == 0){
			message = "No valid hex data";
			return(false);
		}
		// Copying keeps an inserted CRC block out of the caller's map, so a retry starts from
		// clean data.
		hexMapForProgramming = new HashMap<String, int[]>(hexMapAsSet);
		if(isOTPConfigured()){
			// once otp data has been found, all following data must lie within the otp
			boolean otpFound = false;
			// a block not wholly inside the otp, found in any order
			boolean nonOTPFound = false;
			for(String address : hexMapForProgramming.keySet()){
				int[] data = hexMapForProgramming.get(address);
				
				// Inclusive range: a block at 100 with 10 words covers 100 through 109.
				long lowAddress = Long.parseLong(address);
				long highAddress = lowAddress + data.length - 1;
				// With an OTP range of 100..199, a block at 190 with 20 words ends at 209, so this
				// flag is set; combined with any OTP block, that is rejected at the check after
				// the loop.
				if(lowAddress < getOTPLo() || highAddress > getOTPHi()) nonOTPFound = true;
				if(otpFound){
					if(lowAddress < getOTPLo() || lowAddress > getOTPHi()){
						message = "Mixed OTP and non-OTP data";
						return(false);
					}
				}else if(lowAddress >= getOTPLo() && lowAddress <= getOTPHi()){
					otpFound = true;
				}
				if(otpFound){
					if(highAddress < getOTPLo() || highAddress > getOTPHi()){
						message = "Mixed OTP and non-OTP data";
						return(false);
					}
				}else if(highAddress >= getOTPLo() && highAddress <= getOTPHi()){
					otpFound = true;
				}
			}
			if(otpFound && nonOTPFound){
				message = "Mixed OTP and non-OTP data";
				return(false);
			}
			if(otpFound){	// otp data has been found
				if(!otpProgrammingAllowed){
					message = "OTP programming not enabled";
					return(false);
				}
				// Pure OTP data skips both the CRC and sector checks, and crcMemData keeps
				// whatever it held before.
				sectorMask = 0;
				return(true);
			}
		}
		// Computed over the programming copy with the CSM bounds passed in; the result gives a
		// start address and its data words.
		crcMemData = new IntelHexReader().createCRC(hexMapForProgramming, getCSMLo(), getCSMHi());
		
		// if the crc data can be added to the program
		if(writeCRC){
			// tests for CSM and sector violation
			for(int i = 0; i < crcMemData.data.length; i++){
				// Each CRC word must lie outside the CSM zone and inside some sector before the
				// block may be added.
				long address = crcMemData.address + i;
				if(address >= getCSMLo() && address <= getCSMHi()){
					message = "CRC falls into CSM zone";
					return(false);
				}
				boolean violation = true;
				for(int sectorIdx = 0; sectorIdx < getNumOfSectors(); sectorIdx++){
					if(address >= getSectorLo(sectorIdx) && address <= getSectorHi(sectorIdx)){
						violation = false;
						break;
					}
				}
				if(violation){
					message = "CRC caused sector violation";
					return(false);
				}
			}
			// Keyed in the same decimal form as the hex blocks; an existing block with the same
			// start address is overwritten.
			hexMapForProgramming.put(Long.toString(crcMemData.address), crcMemData.data);
		}
		// tests for sector violation
		int calculatedSectorMask = 0;
		long lowerExtreme = 0, higherExtreme = 0;
		for(String address : hexMapForProgramming.keySet()){
			int[] data = hexMapForProgramming.get(address);
			boolean isLow = false, isHigh = false;
			// These hold the block just examined, so on failure the message reports the offending
			// block's range.
			lowerExtreme = Long.parseLong(address);
			higherExtreme = lowerExtreme + data.length - 1;
			for(int sectorIdx = 0; sectorIdx < getNumOfSectors(); sectorIdx++){
				if(lowerExtreme >= getSectorLo(sectorIdx) && lowerExtreme <= getSectorHi(sectorIdx)){
					// Only the sectors holding a block's first or last word get a bit. Example:
					// with sector 0 at 0x8000..0x8FFF and sector 1 at 0x9000..0x9FFF, a block at
					// 0x8000 with 0x2000 words sets bits 0 and 1, giving a mask of 3.
					calculatedSectorMask |= 1 << sectorIdx;
					isLow = true;
				}
				if(higherExtreme >= getSectorLo(sectorIdx) && higherExtreme <= getSectorHi(sectorIdx)){
					calculatedSectorMask |= 1 << sectorIdx;
					isHigh = true;
				}
			}
			// Either end outside every sector stops the scan and forces the failure below.
			if(!isLow || !isHigh){
				calculatedSectorMask = 0;
				break;
			}
		}
		// Also taken when the target defines no sectors, because no bit can then be set.
		if(calculatedSectorMask == 0){
			message = "Sector violation (range: 0x".concat(Long.toHexString(lowerExtreme).concat(" ... 0x").concat(Long.toHexString(higherExtreme)).concat(")"));
			return(false);
		}else{
			// Without auto-sector, the user's mask is kept and the computed one only proves that
			// the data fits.
			if(autoSector){
				sectorMask = calculatedSectorMask;
			}
		}
		return(true);
	}
	
	boolean configureProgramLoader(){
		// Cleared first, so a failed instantiation leaves no earlier loader to be used.
		pl = null;
		try{
			pl = (ProgramLoader)Class.forName(getProgramloaderClassName()).newInstance();
		}catch(ClassNotFoundException e){
			e.printStackTrace();
			debugWriteLn("ClassNotFoundException: " + getProgramloaderClassName());
		}catch(IllegalAccessException e){
			e.printStackTrace();
			debugWriteLn("IllegalAccessException: " + getProgramloaderClassName());
		}catch(InstantiationException e){
			e.printStackTrace();
			debugWriteLn("InstantiationException: " + getProgramloaderClassName());
		}
		if(pl == null) return(false);
		// Timing is set before validation, so the loader is configured even when the data check
		// then fails.
		pl.configureTiming(getLoadTxDelay(), getLoadTxSpace());
		// write crc and compute sector mask
		if(!configureCRCAndSectors()) return(false);
		// Compute keys if all keys are default
		boolean hasDefaultKeys = true;
		for(int kdx = 0; kdx < keys.length; kdx++){
			if(keys[kdx] != 0xFFFF){
				hasDefaultKeys = false;
				break;
			}
		}
		if(hasDefaultKeys)
			keys = new IntelHexReader().getContiguousArray(hexMapForProgramming).dataRange((getCSMHi() + 1) - getNumOfKeys(), getNumOfKeys());
		
		Map<String, int[]> sbl = null;
		try{
			// Embedded data is preferred over the URL; with neither, null is passed to loadData.
			if(getSBLFileData() != null)
				sbl = new IntelHexReader().getLinesMap(getSBLFileData());
			else if(getLoadSBLURL() != null)
				sbl = new IntelHexReader().getLinesMap(getLoadSBLURL());
		}catch(IOException e){
			message = "IOException while reading secondary bootloader";
			return(false);
		}
		pl.loadData(sbl, hexMapForProgramming);
		loadTransmits = hexMapForProgramming.size();
		System.out.println("Load Transmits: " + loadTransmits);
		return(true);
	}
	
	
	/**
	 * Reads the target configurations from the specified files
	 * @param baseURI String the name of the base directory, where the config file resides
	 * @param confFile String the name of the xml config file
	 * @param altConfFile String the name of the fallback xml config file
	 * @return true if any configuration file was successfully read
	 */
	public static boolean populateTargetMap(URL baseURI, String confFile, String altConfFile){
		// Primary entries are read before fallback entries, and the first entry for a name wins,
		// so the primary file overrides the fallback for chips and targets.
		targetMap = new HashMap<String, ExtendedHexInfo>();
		chipsMap = new HashMap<String, Element>();
		
		Element confRoot = null;
		Element backupConfRoot = null;
		
		// A missing file throws IOException, which is ignored silently. confRoot is set before the
		// chips are parsed, so a bad chip entry still leaves that file's targets usable.
		try{
			URL url = new URL(baseURI.toString() + "/" + confFile);
			SAXBuilder builder = new SAXBuilder();
			Document d = builder.build(url.openStream());
			confRoot = d.getRootElement();
			Element chipsElement = confRoot.getChild("chips");
	if(chipsElement != null){			
			List chips = chipsElement.getChildren("chip");
			for(int idx = 0; idx < chips.size(); idx++){
				Element chip = (Element) chips.get(idx);
				String chipName = chip.getChild("name").getText();
				Object saved = chipsMap.get(chipName);
				if(saved == null)
					chipsMap.put(chipName, chip);
			}
	}
		}catch(JDOMException e){
			System.out.println("JDOM Exception loading targets: " + confFile);
		}catch(NullPointerException e){
			System.out.println("JDOM Exception loading targets: " + confFile);
		}catch(IOException e){}

		try{
			URL url = new URL(baseURI.toString() + "/" + altConfFile);
			SAXBuilder builder = new SAXBuilder();
			Document d = builder.build(url.openStream());
			backupConfRoot = d.getRootElement();
			Element chipsElement = backupConfRoot.getChild("chips");
	if(chipsElement != null){			
			List chips = chipsElement.getChildren("chip");
			for(int idx = 0; idx < chips.size(); idx++){
				Element chip = (Element) chips.get(idx);
				String chipName = chip.getChild("name").getText();
				Object saved = chipsMap.get(chipName);
				if(saved == null)
					chipsMap.put(chipName, chip);
			}
	}
		}catch(JDOMException e){
			System.out.println("JDOM Exception loading targets: " + altConfFile);
		}catch(NullPointerException e){
			System.out.println("JDOM Exception loading targets: " + altConfFile);
		}catch(IOException e){}

		// Succeeds if either file parsed, even when no target inside it configures correctly.
		if(confRoot == null && backupConfRoot == null){
			System.out.println("No valid target configuration file found!");
			System.out.println(" Tried: " + confFile);
			System.out.println(" Tried: " + altConfFile);
			return(false);
		}	

		// Targets are parsed only after chips from both files are collected, so a primary target
		// may refer to a chip defined only in the fallback.
		if(confRoot != null){
			List targetList = confRoot.getChildren("target");
			for(int idx = 0; idx < targetList.size(); idx++){
				Element el = (Element) targetList.get(idx);
				String key = el.getChild("name").getText();
				Object saved = targetMap.get(key);
				if(saved == null){
					ExtendedHexInfo hi = new ExtendedHexInfo();
					// Only targets whose readXML succeeds are stored; failures are just printed.
					if(hi.readXML(el, chipsMap, baseURI))
						targetMap.put(key, hi);
					else
						System.out.println("Configuration problem with: " + key);
				}
			}
		}

		if(backupConfRoot != null){
			List targetList = backupConfRoot.getChildren("target");
			for(int idx = 0; idx < targetList.size(); idx++){
				Element el = (Element) targetList.get(idx);
				String key = el.getChild("name").getText();
				Object saved = targetMap.get(key);
				if(saved == null){
					ExtendedHexInfo hi = new ExtendedHexInfo();
					if(hi.readXML(el, chipsMap, baseURI))
						targetMap.put(key, hi);
					else
						System.out.println("Configuration problem with: " + key);
				}
			}
		}

		return(true);
	}
	
	/**
	 * Returns null when nothing matches, including for a null name.
	 */
	public static ExtendedHexInfo getProgrammingInfo(String name){
		ExtendedHexInfo result = null;
		
		String altName = getAltTargetName(name);
		
		// Compares each entry's getName(), not its map key. HashMap order decides which one wins
		// if several match.
		for(Iterator itr = targetMap.keySet().iterator(); itr.hasNext();){
			ExtendedHexInfo elem = targetMap.get(itr.next());
			if(elem.getName().equals(name) || elem.getName().equals(altName)){
				result = elem;
				break;
			}
		}
		
		return(result);
	}
	
	public static Map<String, ExtendedHexInfo> getTargetMap(){
		return(targetMap);
	}	

	/**
	 * Reads the extended hex code from a URL
	 * @param location the URL
	 * @param password the password
	 * @return an ExtendedHexInfo built from the XML data.
	 * @throws IOException
	 * @throws FileEncoder.ChecksumException
	 * @throws FileEncoder.EncryptionException
	 */
	public static ExtendedHexInfo readEHX(String location, String password)
		throws IOException, FileEncoder.ChecksumException, FileEncoder.EncryptionException{
		ExtendedHexInfo ehi = null;
		try{
			FileEncoder inputEncoder = new FileEncoder();
			// Decrypts with the password and parses the XML. IOException and the FileEncoder
			// exceptions reach the caller; NullPointerException and NumberFormatException below
			// return null.
			inputEncoder.loadData(CSUtils.string2URL(location));
			
			Element topElement = CSUtils.readXMLDoc(inputEncoder.getData(password)).getRootElement();
			if(!topElement.getName().equals("ehx-data")){
				System.out.println("Not an ehx file!");
				return(null);
			}
			ehi = null;
			Element targetConf = topElement.getChild("targetconf");
			if(targetConf != null){
				ehi = new ExtendedHexInfo();
				// A fresh instance is read without chips or a base URL, so it must rest on the
				// embedded description alone.
				if(!ehi.readXML(targetConf, null, null)){
					System.out.println("Unable to read targetconf!");
					return(null);
				}
			}else{
				// Without a targetconf, this is the shared instance from targetMap; the settings
				// written below change it for later lookups too.
				ehi = getProgrammingInfo(topElement.getChild("target").getText());
			}
			if(ehi != null){
				Element license = topElement.getChild("license");
				// An empty license makes hasLicenseAttached false, as opposed to the default text
				// shown when no file was read.
				if(license == null)
					ehi.license = "";
				else
					ehi.license = license.getText();
				Element el = topElement.getChild("sector-mask");
				// sector-mask, crc, branch and keys are required; a missing one throws
				// NullPointerException and the method returns null.
				String val = el.getText();
				if(val.equals("auto")){
					ehi.autoSector = true;
				}else{
					ehi.autoSector = false;
					ehi.sectorMask = Integer.parseInt(val, 16);
				}
				el = topElement.getChild("crc");
				val = el.getText();
				ehi.writeCRC = val.equals("true");
				el = topElement.getChild("branch");
				val = el.getText();
				ehi.branchAfterProgramming = val.equals("true");
				el = topElement.getChild("keys");
				List keyList = el.getChildren();
				// The key count must equal the target's key count exactly; keys are then read by
				// name, not by list position.
				if(keyList.size() != ehi.getNumOfKeys()){
					System.out.println("Invalid number of keys!");
					return(null);
				}
				ehi.keys = new int[keyList.size()];
				for(int idx = 0; idx < keyList.size(); idx++){
					Element element = el.getChild("key".concat(Integer.toString(idx)));
					ehi.keys[idx] = Integer.parseInt(element.getText(), 16);
				}
				Element elTA = topElement.getChild("TA");
				// Absent address and baud elements fall back to "" and 0.
				if(elTA != null)
					ehi.targetAddress = elTA.getText();
				else
					ehi.targetAddress = "";
				Element elSA = topElement.getChild("SA");
				if(elSA != null)
					ehi.sourceAddress = elSA.getText();
				else
					ehi.sourceAddress = "";
				Element elBaud = topElement.getChild("baud");
				if(elBaud == null)
					ehi.baudRate = 0;
				else
					ehi.baudRate = Integer.parseInt(elBaud.getText());
				Element hex = topElement.getChild("hex");
				// The hex element becomes the source map that configureCRCAndSectors later copies.
				ehi.hexMapAsSet = new IntelHexReader().getLinesMap(hex);
			}
			return(ehi);
		}catch(NullPointerException e){
			e.printStackTrace();
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
		return(null);
	}


	
	public static void main(String[] args){
		
		// Uses the same primary-then-fallback file pair that populateTargetMap expects.
		populateTargetMap(CSUtils.string2URL("targets"), "targets.custom.xml", "targets.xml");
		
		try{
			String[] targetNames = new String[targetMap.size()];
			int i = 0;	
			for(Iterator itr = targetMap.keySet().iterator(); itr.hasNext();){
				targetNames[i++] = (String)itr.next();
			}
			// Sorted case-insensitively so the output order does not depend on HashMap iteration.
			Arrays.sort(targetNames, String.CASE_INSENSITIVE_ORDER);
			
			FileWriter fw = new FileWriter("targets.txt");
			for(int j = 0; j < targetNames.length; j++){
				ExtendedHexInfo elem = targetMap.get(targetNames[j]);
				// Each target's toString text is written in turn to targets.txt.
				fw.write(elem.toString());
				fw.flush();
			}
			fw.close();
			System.out.println("Done!");
		}catch(IOException e){
			e.printStackTrace();
		}
	}
}
