package meldatro.c2oooprog;

import meldatro.MeldaTro;
import meldatro.tools.ApplicationOutput;
import meldatro.tools.CSUtils;
import meldatro.tools.FileEncoder;
import meldatro.tools.IntelHexReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.IllegalDataException;

public class C2000ProgApp extends C2000ProgGUI {

	class ConfigRecord 
	{
		String baseDir = "./targets";
		boolean 	writeCRC = false;
		boolean 	branchAfterProgramming = false;
		String 		targetName = "";
		String 		keysString = "";
		String		sectorMaskString = "";
		String 		targetAddress = "";
		String 		sourceAddress = "";
		String		baudRate = "";		
	}

	/**
	 * sets the programmer to a predefined target
	 *  
	 * Check if specified targets XML file is valid and contains the target specified in ConfigRecord.targetName
	 * Calls c2oooProg.setTarget() with this target and, if that succeeds, applies sector mask, CRC,
	 * branch, keys, addresses and baud rate from the record.
	 * 
	 */
	public static boolean configureTarget(C2000Programmer c2oooProg, ConfigRecord configRecord) throws IOException
	{
		ExtendedHexInfo.populateTargetMap(
				CSUtils.string2URL(configRecord.baseDir),
				"targets.custom.xml", 
				"targets.xml");

		ExtendedHexInfo targetInfo = ExtendedHexInfo.getProgrammingInfo(configRecord.targetName);
		
		if (targetInfo == null) {
			System.out.println("No such target defined: " + configRecord.targetName);
			return false;
		}
		
		if (c2oooProg.setTarget(targetInfo)) {
						
			if (configRecord.sectorMaskString.equals("")) {
			
				// An empty mask means a zero mask with auto sector selection enabled.
				c2oooProg.getProgrammingInfo().setSectorsMask(0x0000);
				c2oooProg.getProgrammingInfo().enableAutoSector(true);
				
			} else {
				
				// a zero sector mask selects sectors automatically
				int sectorsMask = Integer.parseInt(configRecord.sectorMaskString, 16);
				// A mask of zero enables auto sector selection, the same as leaving the option
				// empty. Any other value disables it. A malformed hex mask throws
				// NumberFormatException to the caller.
				if (sectorsMask == 0x000) 
					c2oooProg.getProgrammingInfo().enableAutoSector(true);
				else
					c2oooProg.getProgrammingInfo().enableAutoSector(false);

				c2oooProg.getProgrammingInfo().setSectorsMask(sectorsMask);

			}			
			
			c2oooProg.getProgrammingInfo().enableCRCWrite(configRecord.writeCRC);
			
			c2oooProg.getProgrammingInfo().setBranchAfterProgramming(configRecord.branchAfterProgramming);
			
			// check validity of keys
			int numKeys = c2oooProg.getProgrammingInfo().getNumOfKeys();
			int[] keys = new int[numKeys];
			
			// With no keys given, every key the target expects is set to 0xffff. For example, 4
			// keys give {0xffff, 0xffff, 0xffff, 0xffff}.
			if (configRecord.keysString.equals("")) {
				for (int i=0; i<numKeys; i++) keys[i] = 0xffff;
			} else {
				StringTokenizer tokenizer = new StringTokenizer(configRecord.keysString, ",");
				
				int foundTokens = tokenizer.countTokens();
				
				// The number of comma-separated keys must equal the target's key count.
				// StringTokenizer skips empty fields, so "1,,2" counts as 2 keys.
				if (foundTokens != numKeys) {
					System.out.println("Number of keys does not match!");
					return false;
				}
				
				for (int i = 0; i<foundTokens; i++) {
					try {
						// Keys are read as hex without a "0x" prefix, so "1A2B" gives 0x1A2B.
						keys[i] = Integer.parseInt(tokenizer.nextToken(), 16);					}
					catch (NumberFormatException e) 
					{
						System.out.println("Invalid key (format)!");
						return false;
					}
				}
				
			} // ~ if "-keys" present
			
			c2oooProg.getProgrammingInfo().setKeys(keys);
						
			c2oooProg.getProgrammingInfo().setTargetAddress(configRecord.targetAddress);	
			
			c2oooProg.getProgrammingInfo().setSourceAddress(configRecord.sourceAddress);
			
			// An empty baud rate leaves the target's own setting unchanged. The value is parsed as
			// decimal.
			if (!"".equals(configRecord.baudRate)) {
				try {
					c2oooProg.getProgrammingInfo().setBaudRate(Integer.parseInt(configRecord.baudRate));
				} catch (NumberFormatException e) {
					System.out.println("Invalid baudrate (format)!");
					return false;
				}
			} 
			

		} // ~ c2oooProg.setTarget
		
		return true;
	}
		
	
	/** create remote HEX file from given URL and password and save it at filename
	 * 
	 * @param url URL to HEX file which is to be linked by remote HEX file
	 * @param password password the remote HEX file is encrypted with
	 * @param filename filename where to place the remote HEX file
	 * @throws FileEncoder.EncryptionException
	 */
	public static boolean createRHXFile(String url, String password, String filename) throws IOException, FileEncoder.EncryptionException {
		
		// The remote file is an XML document with an "rhx" root and one "url" child. It is written
		// encrypted with the password.
		Element rootElement = new Element("rhx");		
		Document doc = new Document(rootElement);
		
		Element urlElement = new Element("url");
		urlElement.setText(url);
		
		rootElement.addContent(urlElement);
	
		// write XML
		byte[] docBuffer = CSUtils.writeXMLDoc(doc);		
		
		FileEncoder fe = new FileEncoder();		 
		fe.writeData(new File(filename), docBuffer, password);
		
		// This is reached only if writing succeeded. Failures surface as exceptions, not as false.
		return true;
	}

	
	
	// use F28xx bootloader to send target code to board; port is the port string (e.g. "COM1")
	// and bootFileName points to the boot file of the target
	public static boolean bootload28x(String bootFileName, String port) {
		
		// 1. created instance of C2000 programmer
		C2000Programmer c2oooProg = new C2000Programmer();
		
		// 2. clear all programming info
		c2oooProg.clearProgrammingInfo();
		
		// 3. set the programmer to use the F28xx bootloader class
		c2oooProg.getProgrammingInfo().setBootBaud(38400);
		// The boot file name is converted to a URL before use. The boot rate is fixed at 38400.
		c2oooProg.getProgrammingInfo().setBootFileURL(CSUtils.string2URL(bootFileName));
		c2oooProg.getProgrammingInfo().setBootloaderClass("meldatro.tools.BootLoader28xx");
				
		// 4. execute bootload
		return c2oooProg.bootload(port);

	}
	
	
	
	
	
	// second parameter is the password for filename
	@SuppressWarnings("static-access")
	public static boolean programEHX(String filename, String password, String port, ConfigRecord configRecord) 
	throws IOException, FileEncoder.ChecksumException, FileEncoder.EncryptionException 
	{

		ExtendedHexInfo.populateTargetMap(
			CSUtils.string2URL(configRecord.baseDir),
				"targets.custom.xml", 
				"targets.xml");
		
		ExtendedHexInfo info;
		
		// The password decrypts the file. In this method configRecord supplies only baseDir, and
		// no command-line target settings are applied.
		info = ExtendedHexInfo.readEHX(filename, password);
		
		if (info == null) {
			System.out.println("No such target defined!");
			return false;
		}
		
		// files with license conditions attached can only be programmed from the GUI
		if (info.hasLicenseAttached())
		{
			System.out.println("License conditions attached, please use GUI!");
			return false;
		}
		
		C2000Programmer c2oooProg = new C2000Programmer();
		c2oooProg.setTarget(info);
		
		// execute programming
		return c2oooProg.program(port);
		
	} // ~ programEHX
	
	
	
	
	
	// fourth parameter is the password for ehxFile
	@SuppressWarnings("static-access")
	public static boolean createEHX(String hexFile, String licenseText, String ehxFile, String password, ConfigRecord configRecord) 
	throws IOException, FileEncoder.EncryptionException 
	{
	
		try {
			C2000Programmer c2oooProg = new C2000Programmer();
						
			if (configureTarget(c2oooProg, configRecord))
			{
				
				IntelHexReader hexReader = new IntelHexReader();
				Element hexElement = hexReader.toXML(new File(hexFile));			
				
				// The target name is set before createExtendedHex builds the document from the
				// programming info.
				c2oooProg.getProgrammingInfo().setName(configRecord.targetName); 
				
				Document ehxDoc = new Document(c2oooProg.getProgrammingInfo().createExtendedHex(hexElement));
				
				if (!licenseText.equals("")) {
					
					// A missing license file fails the whole creation before any output file is
					// written.
					if (!(new File(licenseText)).exists()) {
						
						System.out.println("File not found: " + licenseText);
						
						return false;
					}
					
					String licenseData = "";
					BufferedReader licenseReader = new BufferedReader(new FileReader(licenseText));
					
					String line = null;
					while ((line = licenseReader.readLine()) != null) licenseData += line + System.getProperty("line.separator");
					
					licenseReader.close();
					
					Element rootElement = ehxDoc.getRootElement();
					
					Element licenseElement = new Element("license");
					
					rootElement.addContent(licenseElement);
										
					licenseElement.setText(licenseData);
										
				}
				
				
								
				byte[] rawEHXFile = CSUtils.writeXMLDoc(ehxDoc);	
							
				FileEncoder fe = new FileEncoder();		 
				
				// write EHX file encrypted using password
				fe.writeData(new File(ehxFile), rawEHXFile, password);
				
				return true;
				
			} else {
				System.out.println("Unable to configure target.");
				return false;
			}
			
		} catch (IllegalDataException e)
		{			
			e.printStackTrace();
		}
		catch (IOException e)
		{			
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	
	
	
	// programHEX needs HEX file and port string and a string to select the desired target
	public static boolean programHEX(String hexFile, String port, ConfigRecord configRecord) 
	throws IOException 
	{

		C2000Programmer c2oooProg = new C2000Programmer();
		
		if (configureTarget(c2oooProg, configRecord))
		{
			URL rawHexFile = CSUtils.string2URL(hexFile);
			
			IntelHexReader hexReader = new IntelHexReader();
			Map hexMap = hexReader.getLinesMap(rawHexFile);					
			c2oooProg.getProgrammingInfo().setHexData(hexMap);
			
			return c2oooProg.program(port);
		}
		
		return false;
	}
	
	
	
	public static void main(String args[]) 
	{		
		
		boolean gui = true;
		boolean bootload = false;
		
		String hexFile = "";
		String ehxFile = "";
		String remoteFileUrl = "";
		String port = "COM1";
		String password = "";
		String licenseFile = "";
		String baseFolder = ".";
				
		// ConfigRecord is a non-static inner class, so it can only be created through an instance
		// of the outer class.
		ConfigRecord configRecord = new C2000ProgApp().new ConfigRecord();
		
		// An argument of the form "-name=value" splits at the first '='. Because find() is used,
		// the match need not start at the beginning of the argument.
		String longOptionRegEx = "-([^=]*)=(.*)";
		String shortOptionRegEx = "-([a-z]{1})";
		
		String optionString;
		String valueString;
	
		java.util.regex.Pattern pattern;
		java.util.regex.Matcher matcher;

		System.out.println("C2oooProg (c) vendor.example");
		System.out.print("    running with JRE-version ");
		System.out.println(System.getProperty("java.version"));
		System.out.println("    MeldaTro core " + MeldaTro.getVersion());
		System.out.println();
				
		for (int i=0; i<args.length; i++) {
			
			pattern = java.util.regex.Pattern.compile(longOptionRegEx);
			
			matcher = pattern.matcher(args[i]);
		
			optionString = "";
			valueString = "";
			
			if (matcher.find()) {
				
				optionString = matcher.group(1);
				valueString = matcher.group(2);
				
			} else {
				
				// Without '=', only the first letter after '-' is taken, so "-shell", "-crc" or
				// "-branch" act as "-s", "-c" and "-b". A long name works only when written with
				// "=".
				pattern = java.util.regex.Pattern.compile(shortOptionRegEx);
				matcher = pattern.matcher(args[i]);
				if (matcher.find()) {
					optionString = matcher.group(1);
				}
				
			}
			
			
			
			// Arguments matching neither pattern leave optionString empty and are ignored, as are
			// unknown names. A repeated option keeps its last value.
			if (optionString.equals("targetdir") || optionString.equals("t"))
			{				
				configRecord.baseDir = valueString;
			}
			else if (optionString.equals("shell") || optionString.equals("s")) 
			{
				gui = false;
			}
			else if (optionString.equals("target") || optionString.equals("d")) 
			{
				configRecord.targetName = valueString;
			}
			else if (optionString.equals("hex") || optionString.equals("h")) 
			{
				hexFile = valueString;
			}
			else if (optionString.equals("ehx") || optionString.equals("e")) 
			{
				ehxFile = valueString;
			}
			else if (optionString.equals("crc") || optionString.equals("c")) 
			{
				configRecord.writeCRC = true;
			}
			else if (optionString.equals("port") || optionString.equals("p")) 
			{
				port = valueString;
			}
			else if (optionString.equals("keys") || optionString.equals("k")) 
			{
				configRecord.keysString = valueString;
			}
			else if (optionString.equals("sectors") || optionString.equals("m")) 
			{
				configRecord.sectorMaskString = valueString;
			} 
			else if (optionString.equals("rootdir") || optionString.equals("r")) 
			{
				baseFolder = valueString;			
			}
			else if (optionString.equals("branch") || optionString.equals("b")) 
			{
				configRecord.branchAfterProgramming = true;
			}
			else if (optionString.equals("l")) 
			{
				bootload = true;
			}
			else if (optionString.equals("pass") || optionString.equals("z")) 
			{
				password = valueString;
			} 
			else if (optionString.equals("license") || optionString.equals("a")) 
			{
				licenseFile = valueString;
			}
			else if (optionString.equals("url") || optionString.equals("u")) 
			{
				remoteFileUrl = valueString;
			} 
			else if (optionString.equals("sa")) 
			{
				configRecord.sourceAddress = valueString;
			}
			else if (optionString.equals("ta")) 
			{
				configRecord.targetAddress = valueString;
			}
			else if (optionString.equals("baud")) 
			{
				configRecord.baudRate = valueString;
			}
									
		} // ~ for all args
		
		// Check if there is a MeldaTro folder in the user home directory
		// which is used to store the global targets and custom targets file.
		String targetDir;
		
		String osName = System.getProperty("os.name").toUpperCase();
		String userHome = System.getProperty("user.home");
		
		if (osName.indexOf("WINDOWS") != -1) 
		{	
			targetDir = userHome + "/meldatro/targets";		
		} 
		else if (osName.indexOf("LINUX") != -1) 
		{
			targetDir = userHome + "/.meldatro/targets";
		}
		else if (osName.indexOf("MAC") != -1) 
		{
			targetDir = userHome + "/.meldatro/targets";
		}
		else
		{
			targetDir = userHome + "/meldatro/targets";		
		}
		
		// If a configuration of targets in this folder is found,
		// it overrides the configuration of targets provided at the 
		// standard location. 
		if (new File(targetDir + "/targets.xml").exists())
		{
			System.out.println("Using alternate target configuration directory: " + targetDir);
			configRecord.baseDir = targetDir;
		}
				
		if (gui)
		{
			URL base = CSUtils.string2URL(configRecord.baseDir);			
			URL root = CSUtils.string2URL(baseFolder);
			new C2000ProgGUI().run(root, base);
		} else
		{		
			try {
				
				// In shell mode output is silenced, so results come only from the println calls
				// here and the exit status.
				ApplicationOutput.superquiet = true;
				
				// A remote file URL takes priority over every other shell mode. ehxFile serves as
				// the output name, and the process always exits here.
				if (!remoteFileUrl.equals("")) {
				
					if (createRHXFile(remoteFileUrl, password, ehxFile)) {
						System.out.println("Remote hex file has been created.");
						System.exit(0);
					}
					
					System.exit(1);
				}
				
				
				
				// Every remaining shell mode needs this file to exist. In bootload mode it is the
				// boot file, not a hex file.
				if (!(new File(hexFile)).exists()) {
					
					System.out.println("File not found: " + hexFile);
					System.exit(1);
				}
				
				
				// check if we want to use the bootloader
				if (bootload) {
					
					if (bootload28x(hexFile, port))
					{
						System.exit(0);
					} else {
						System.exit(1);
					}
						
				}
				else if (ehxFile.equals(""))
				{
					// if command line argument ends with "ehx"
					if ("ehx".equals(hexFile.substring(hexFile.length() - 3, hexFile.length()))) 
					{
						if (programEHX(hexFile, password, port, configRecord))
						{
							System.exit(0);
						} else {
							System.exit(1);
						}
					} else {
						if (programHEX(hexFile, port, configRecord))
						{
							System.exit(0);
						} else {
							System.exit(1);
						}
					}
	
				} else { // ehxFile != ""
	
					if (createEHX(hexFile, licenseFile, ehxFile, password, configRecord))
					{
						System.out.println("Extended hex file has been created.");
						System.exit(0);
					} else {
						System.out.println("Problem with creation of extended hex file.");
						System.exit(1);
					}
	
				}
				
			} catch (NumberFormatException nfe)
			{
				System.out.println("NumberFormatException.");
		
			} catch (IOException ioe)
			{
				System.out.println("IOException.");
				
			} catch (FileEncoder.EncryptionException ee)
			{
				System.out.println("Invalid password.");
				
			} catch (FileEncoder.ChecksumException ce)
			{
				System.out.println("Invalid checksum.");
			}
			
		} // if gui
						
		// Any path that has not already exited ends here with status 1. This includes the caught
		// exceptions and a return from the GUI run call.
		System.exit(1);

	} // ~ main

	
}
