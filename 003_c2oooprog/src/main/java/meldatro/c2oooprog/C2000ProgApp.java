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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.IllegalDataException;

/**
 * This class is used to create a command line tool as well as the c2000prog
 * GUI application.
 *
 */
public class C2000ProgApp extends C2000ProgGUI {
	/**
	 * Command-line settings for one run. An empty string means "not given", and the code tests for
	 * "" rather than null, so these fields must never be set to null. It is an inner class, so
	 * creating one needs an enclosing C2000ProgApp instance.
	 */
	class ConfigRecord {
		String baseDir = "./targets";
		boolean writeCRC = false;
		boolean branchAfterProgramming = false;
		String targetName = "";
		String keysString = "";
		String sectorMaskString = "";
		String targetAddress = "";
		String sourceAddress = "";
		String baudRate = "";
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
		else
			return false;
		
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
		c2oooProg.getProgrammingInfo().setBootloaderClass("meldatro.c2oooprog.BootLoader28xx");
				
		// 4. execute bootload
		return c2oooProg.bootload(port);

	}
	
	
	
	
	
	/**
	 * Program an EHX-file to the specified target.
	 * 
	 * @param filePath
	 *            EHX-file path.
	 * @param password
	 *            Password to decrypt the EHX file with.
	 * @param port
	 *            The port to use for the programming process.
	 * @param config
	 *            The target configuration.
	 * @return <b>true</b> if the programming was successful, <b>false</b>
	 *         otherwise.
	 * @throws IOException
	 * @throws FileEncoder.ChecksumException
	 * @throws FileEncoder.EncryptionException
	 */
	public static boolean programEHX(String filePath, String password,
			String port, ConfigRecord config) throws IOException,
			FileEncoder.ChecksumException, FileEncoder.EncryptionException {

		// Only baseDir and the CAN address and baud fields of config are used here. Keys and
		// sectors come from the EHX file, because configureTarget is never called.
		ExtendedHexInfo.populateTargetMap(CSUtils.string2URL(config.baseDir), "targets.custom.xml", "targets.xml");

		ExtendedHexInfo ehxInfo = ExtendedHexInfo.readEHX(filePath, password);
		if (ehxInfo == null) {
			System.out.println("No such target defined!");
			return false;
		}
		if (ehxInfo.hasLicenseAttached()) {
			System.out.println("License conditions attached, please use GUI!");
			return false;
		}
		C2000Programmer programmer = new C2000Programmer();
		if (!programmer.setTarget(ehxInfo))
			return false;
		
		String settings = "";
		
		// A CAN port needs "port:target:source:baud". Each part comes from the command line when
		// given, otherwise from the EHX file.
		if ("can".equals(programmer.getProgrammingInfo().getProtocolPort().toLowerCase())) {
			if (!"".equals(config.targetAddress))
				settings = port + ":" + config.targetAddress;
			else
				settings = port + ":" + programmer.getProgrammingInfo().getTargetAddress();
			if (!"".equals(config.sourceAddress))
				settings = settings + ":" + config.sourceAddress;
			else
				settings = settings + ":" + programmer.getProgrammingInfo().getSourceAddress();
			if (!"".equals(config.baudRate))
				settings = settings + ":" + config.baudRate;
			else
				settings = settings + ":" + programmer.getProgrammingInfo().getBaudRate();
			
		} else {
			settings = port;
		}

		return programmer.program(settings);
	}
	
	
	
	
	
	/**
	 * Create an extended hex file (EHX).
	 * 
	 * @param hexFilePath
	 *            Absolute path to the hex-file containing the program code.
	 * @param licenseFilePath
	 *            Path to a license text file to attach, or empty for none.
	 * @param outFilePath
	 *            Absolute path to the resulting EHX-file.
	 * @param password
	 *            Password used for encrypting the EHX-file.
	 * @param config
	 *            The target configuration.
	 * @return <b>true</b> if the conversion was successful, <b>false</b>
	 *         otherwise.
	 * @throws IOException
	 * @throws FileEncoder.EncryptionException
	 */
	public static boolean createEHX(String hexFilePath,
			String licenseFilePath, String outFilePath, String password,
			ConfigRecord config) throws IOException, FileEncoder.EncryptionException {

		try {
			C2000Programmer programmer = new C2000Programmer();

			if (configureTarget(programmer, config)) {
				IntelHexReader hexReader = new IntelHexReader();
				// The hex file is read only after configureTarget succeeds, so a bad target or bad
				// keys fail before any file input.
				Element hexXMLFileElement = hexReader.toXML(new File(
						hexFilePath));
				programmer.getProgrammingInfo().setName(config.targetName);

				Document ehxXMLDoc = new Document(programmer
						.getProgrammingInfo().createExtendedHex(
								hexXMLFileElement));
				
				String licenseText = "";
				// Each license line is stored followed by the platform line separator, so the
				// stored text always ends with one.
				if (!licenseFilePath.equals("")) {
					File licenseFile = new File(licenseFilePath);
					if (!licenseFile.exists()) {
						System.out.println("File not found: " + licenseFilePath);
						return false;
					}
					
					BufferedReader fileReader = new BufferedReader(
							new FileReader(licenseFilePath));
					String line = null;
					while ((line = fileReader.readLine()) != null) {
						licenseText = licenseText.concat(line).concat(
								System.getProperty("line.separator"));
					}
					fileReader.close();

					Element rootElement = ehxXMLDoc.getRootElement();
					Element licenseElement = new Element("license");
					rootElement.addContent(licenseElement);
					// JDOM throws IllegalDataException when the text holds characters not allowed
					// in XML. The catch below turns that into false.
					licenseElement.setText(licenseText);
					
				}

				byte[] ehxByteArray = CSUtils.writeXMLDoc(ehxXMLDoc);

				new FileEncoder().writeData(new File(outFilePath), ehxByteArray,
					password);

				return true;
			}
			System.out.println("Unable to configure target.");
		} catch (IllegalDataException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	
	
	
	/**
	 * Program a given hex file to the target.
	 * 
	 * @param hexFilePath
	 *            Absolute path to the hex-file containing the program code.
	 * @param port
	 *            The port used for programming the device.
	 * @param config
	 *            The target configuration.
	 * @return <b>true</b> if the programming was successful, <b>false</b>
	 *         otherwise.
	 * @throws IOException
	 */
	public static boolean programHEX(String hexFilePath, String port,
			ConfigRecord config) throws IOException {

		C2000Programmer programmer = new C2000Programmer();
		if (configureTarget(programmer, config)) {
			URL urlToHexFile = CSUtils.string2URL(hexFilePath);

			IntelHexReader hexReader = new IntelHexReader();
			Map hexDataMap = hexReader.getLinesMap(urlToHexFile);
			programmer.getProgrammingInfo().setHexData(hexDataMap);
			
			String settings = port;
			// Unlike programEHX, there is no fallback here. Empty address or baud fields give
			// empty parts, for example "COM1:::".
			if ("can".equals(programmer.getProgrammingInfo().getProtocolPort().toLowerCase())) {
				settings = port + ":" + config.targetAddress + ":" + config.sourceAddress + ":" + config.baudRate;	
			}
			
			
			return programmer.program(settings);
		}
		return false;
	}
	/**
	 * Main entry point for the JAR file (command line tool).
	 * 
	 * @param args
	 *            Command line parameters.
	 */
	public static void main(String[] args) {
		int k;
		boolean usingBootloader = false;
		boolean startGUI = true;

		String hexFile = "";
		String ehxFile = "";
		String licenseFile = "";
		String rhxFile = "";
		String pw = "";
		String port = "COM1";
		String hexFileBase = ".";
		ConfigRecord config = new C2000ProgApp().new ConfigRecord();
		String longArgumentPattern = "-([^=]*)=(.*)";
		// Only single lowercase letters. find() is used, so "-shell" with no "=" matches here as
		// "s", and long names without a value reduce to their first letter.
		String shortArgumentPattern = "-([a-z]{1})";

		System.out.println("C2oooProg (c) Sample Vendor");
		System.out.print("    running with JRE-version ");
		System.out.println(System.getProperty("java.version"));
		System.out.println("    MeldaTro core " + MeldaTro.getVersion());
		System.out.println();

		for (k = 0; k < args.length; k++) {
			String valueString = "";
			String argument = "";

			Pattern p = Pattern.compile(longArgumentPattern);
			Matcher m = p.matcher(args[k]);
			// The long "-name=value" form is tried first. Short forms leave valueString empty, so
			// "-t" sets baseDir to "". Arguments that match nothing are ignored.
			if (m.find()) {
				// Long argument format
				argument = m.group(1);
				valueString = m.group(2);
			} else {
				p = Pattern.compile(shortArgumentPattern);
				m = p.matcher(args[k]);
				if (m.find()) {
					argument = m.group(1);
				}
			}

			if (argument.equals("targetdir") || argument.equals("t")) {
				config.baseDir = valueString;

			} else if (argument.equals("shell") || argument.equals("s")) {
				startGUI = false;

			} else if (argument.equals("target") || argument.equals("d")) {
				config.targetName = valueString;
			} else if (argument.equals("hex") || argument.equals("h")) {
				hexFile = valueString;
			} else if (argument.equals("ehx") || argument.equals("e")) {
				ehxFile = valueString;
			} else if (argument.equals("crc") || argument.equals("c")) {
				config.writeCRC = true;
			} else if (argument.equals("port") || argument.equals("p")) {
				port = valueString;
			} else if (argument.equals("keys") || argument.equals("k")) {
				config.keysString = valueString;
			} else if (argument.equals("sectors") || argument.equals("m")) {
				config.sectorMaskString = valueString;
			} else if (argument.equals("rootdir") || argument.equals("r")) {
				hexFileBase = valueString;
			} else if (argument.equals("branch") || argument.equals("b")) {
				config.branchAfterProgramming = true;
			} else if (argument.equals("l")) {
				usingBootloader = true;
			} else if (argument.equals("pass") || argument.equals("z")) {
				pw = valueString;
			} else if (argument.equals("url") || argument.equals("u")) {
				rhxFile = valueString;
			} else if (argument.equals("license") || argument.equals("a")) {
				licenseFile = valueString;
			} else if (argument.equals("sa")) {
				config.sourceAddress = valueString;
			} else if (argument.equals("ta")) {
				config.targetAddress = valueString;
			} else if (argument.equals("baud")) {
				config.baudRate = valueString;
			}

		}
		
		// check for alternate config files
		String myBaseDir = "";
		String osName = System.getProperty("os.name").toUpperCase();
		String userHome = System.getProperty("user.home");
		if (osName.indexOf("WINDOWS") != -1) {
			myBaseDir = userHome.concat("/meldatro/targets");
		} else if (osName.indexOf("LINUX") != -1) {
			myBaseDir = userHome.concat("/.meldatro/targets");
		} else if (osName.indexOf("MAC") != -1) {
			myBaseDir = userHome.concat("/.meldatro/targets");
		} else {
			myBaseDir = userHome.concat("/meldatro/targets");
		}

		// A user-level targets.xml overrides any -t/targetdir given on the command line, because
		// this check runs after parsing.
		if (new File(myBaseDir.concat("/targets.xml")).exists()) {
			// use user specific configuration files
			System.out.println("Using alternate target configuration directory: " + myBaseDir);
			config.baseDir = myBaseDir;
		}

		if (startGUI) {
			URL targetDirURL = CSUtils.string2URL(config.baseDir);
			URL baseURL = CSUtils.string2URL(hexFileBase);

			C2000ProgGUI c2000ProgGUI = new C2000ProgGUI();
			try {
				c2000ProgGUI.run(baseURL, targetDirURL);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			try {
				ApplicationOutput.superquiet = true;

				// Modes are chosen in this order: remote hex, then the input-file check, then the
				// bootloader, then programming when no EHX output is named, and otherwise EHX
				// creation. The -e value is the output path for both RHX and EHX creation.
				if (!rhxFile.equals("")) {
					if (createRHXFile(rhxFile, pw, ehxFile)) {
						System.out.println("Remote hex file has been created.");
						System.exit(0);
					} else {
						System.exit(1);
					}
				} else if (!new File(hexFile).exists()) {
					System.out.println("File not found: " + hexFile);
					System.exit(1);
				} else if (usingBootloader) {
					if (bootload28x(hexFile, port)) {
						System.exit(0);
					} else {
						System.exit(1);
					}
				} else if (ehxFile.equals("")) {
					// The choice between EHX and plain hex depends only on the last three
					// characters, case-sensitive, so "APP.EHX" is programmed as plain hex.
					String suffix = hexFile.substring(hexFile.length() - 3,
							hexFile.length());
					if ("ehx".equals(suffix)) {
						if (programEHX(hexFile, pw, port, config)) {
							System.exit(0);
						} else {
							System.exit(1);
						}
					} else {
						if (programHEX(hexFile, port, config)) {
							System.exit(0);
						} else {
							System.exit(1);
						}
					}
				} else {
					if (createEHX(hexFile, licenseFile, ehxFile, pw, config)) {
						System.out.println("Extended hex file has been created.");
						System.exit(0);
					} else {
						System.out
								.println("Problem with creation of extended hex file.");
						System.exit(1);
					}
				}
			} catch (NumberFormatException e) {
				System.out.println("NumberFormatException.");
			} catch (IOException e) {
				System.out.println("IOException.");
			} catch (FileEncoder.EncryptionException e) {
				System.out.println("Invalid password.");
			} catch (FileEncoder.ChecksumException e) {
				System.out.println("Invalid checksum.");
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		// Reached after the GUI returns and after any caught exception, so those cases exit with
		// status 1.
		System.exit(1);
	}

	
}
