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
	 * Loads the target definitions from baseDir and applies sectors, CRC, branch, keys, addresses
	 * and baud rate to the programmer. Returns false on an unknown target, a wrong key count or a
	 * bad key or baud format. A sector mask that is not hex throws NumberFormatException to the
	 * caller.
	 */
	public static boolean configureTarget(C2000Programmer programmer,
			ConfigRecord config) throws IOException {

		ExtendedHexInfo.populateTargetMap(CSUtils.string2URL(config.baseDir), "targets.custom.xml", "targets.xml");

		ExtendedHexInfo ehxInfo = ExtendedHexInfo.getProgrammingInfo(config.targetName);
		if (ehxInfo == null) {
			System.out.println("No such target defined: " + config.targetName);
			return false;
		}
		if (!programmer.setTarget(ehxInfo)) {
			return true;
		}

		// No mask, or a mask that parses to 0, selects automatic sectors. Otherwise the hex mask
		// names the sectors explicitly, so "F" gives 15, which is bits 0 to 3.
		if (config.sectorMaskString.equals("")) {
			programmer.getProgrammingInfo().setSectorsMask(0x0);
			programmer.getProgrammingInfo().enableAutoSector(true);
		} else {
			int sectorsMask = Integer.parseInt(config.sectorMaskString, 16);
			if (sectorsMask == 0) {
				programmer.getProgrammingInfo().enableAutoSector(true);
			} else {
				programmer.getProgrammingInfo().enableAutoSector(false);
			}
			programmer.getProgrammingInfo().setSectorsMask(sectorsMask);
		}

		programmer.getProgrammingInfo().enableCRCWrite(config.writeCRC);
		programmer.getProgrammingInfo().setBranchAfterProgramming(config.branchAfterProgramming);

		int numKeys = programmer.getProgrammingInfo().getNumOfKeys();
		int[] keysArray = new int[numKeys];
		// With no keys given, every key defaults to 0xFFFF.
		if (config.keysString.equals("")) {
			for (int i = 0; i < numKeys; i++) {
				keysArray[i] = 0xFFFF;
			}
		} else {
			// Keys are comma-separated hex values, so "FFFF,1234" gives {0xFFFF, 0x1234}. The
			// tokenizer skips empty fields, so "1,,2" counts as two keys.
			StringTokenizer st = new StringTokenizer(config.keysString, ",");
			int count = st.countTokens();
			if (count != numKeys) {
				System.out.println("Number of keys does not match!");
				return false;
			}

			try {
				for (int i = 0; i < count; i++) {
					keysArray[i] = Integer.parseInt(st.nextToken(), 16);
				}
			} catch (NumberFormatException e) {
				System.out.println("Invalid key (format)!");
				return false;
			}
		}
		programmer.getProgrammingInfo().setKeys(keysArray);
		programmer.getProgrammingInfo().setTargetAddress(config.targetAddress);
		programmer.getProgrammingInfo().setSourceAddress(config.sourceAddress);
		
		if (!"".equals(config.baudRate)) {
			try {
				// The baud rate is parsed as a decimal number, unlike the keys and the sector
				// mask.
				programmer.getProgrammingInfo().setBaudRate(Integer.parseInt(config.baudRate));	
			} catch (NumberFormatException e) {
				System.out.println("Invalid baudrate (format)!");
				return false;
			}
		}
		

		return true;

	}

	/**
	 * Create a remote hex file pointer.
	 * 
	 * @param filePath
	 *            The URL of the hex file.
	 * @param password
	 *            Password for encrypting data the rhx file.
	 * @param outFilePath
	 *            The rhx-file path/name.
	 * @return <b>true</b> if the creation was successful, <b>false</b>
	 *         otherwise.
	 * @throws IOException
	 */
	public static boolean createRHXFile(String filePath, String password,
			String outFilePath) throws IOException, FileEncoder.EncryptionException {

		// Builds <rhx><url>filePath</url></rhx> and writes it encrypted with the password.
		// Failures throw instead of returning false.
		Element rootElement = new Element("rhx");
		Document rhxDoc = new Document(rootElement);
		Element urlElement = new Element("url");
		urlElement.setText(filePath);
		rootElement.addContent(urlElement);

		byte[] fileData = CSUtils.writeXMLDoc(rhxDoc);

		new FileEncoder().writeData(new File(outFilePath), fileData, password);

		return true;

	}

	/**
	 * Bootload a target device with the given boot loader file (used for
	 * 28x-devices).
	 * 
	 * @param fileUrl
	 *            The url (CSUrl) to the bootloader file.
	 * @param port
	 *            The port used for bootloading by the bootloader.
	 * @return <b>true</b> if the boot loading was successful, <b>false</b>
	 *         otherwise.
	 */

	public static boolean bootload28x(String fileUrl, String port) {

		C2000Programmer programmer = new C2000Programmer();
		programmer.clearProgrammingInfo();
		// The boot baud rate is fixed at 38400 and does not come from the configuration.
		programmer.getProgrammingInfo().setBootBaud(38400);
		programmer.getProgrammingInfo().setBootFileURL(
				CSUtils.string2URL(fileUrl));
		programmer.getProgrammingInfo().setBootloaderClass(
				"meldatro.tools.BootLoader28xx");

		return programmer.bootload(port);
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
		programmer.setTarget(ehxInfo);
		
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
			Matcher m = p.matcher((CharSequence) args[k]);
			// The long "-name=value" form is tried first. Short forms leave valueString empty, so
			// "-t" sets baseDir to "". Arguments that match nothing are ignored.
			if (m.find()) {
				// Long argument format
				argument = m.group(1);
				valueString = m.group(2);
			} else {
				p = Pattern.compile(shortArgumentPattern);
				m = p.matcher((CharSequence) args[k]);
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
