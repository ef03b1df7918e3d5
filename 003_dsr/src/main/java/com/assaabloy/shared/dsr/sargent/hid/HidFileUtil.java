/*
 * Static helpers for the reader tooling: filename splitting on either slash or backslash, string
 * tests and zero trimming, thin wrappers over Commons Lang, Commons IO and BeanUtils, and
 * well-known folder paths built from system properties and environment variables. It also picks
 * the alarm capacity for a firmware version, pulls a four-digit hex version out of production file
 * names, and builds the key/value prefixes used in reader log lines. The only shared state is
 * constants and the logger, so the methods can be called in any order.
 */
package com.assaabloy.shared.dsr.sargent.hid;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HidFileUtil {	
	
	private static final String LCT_TEMP_LOCATION = File.separator + "ASSAABLOY" + File.separator + "LCT";
	private static final String LOG_FILE_LOCATION = File.separator + "dumps";
	public static final String UNKNOWN_READER_FW_VERSION = "????";
    public static final char EXTENSION_SEPARATOR = '.';
    public static final String EMPTY_STRING="";
    private static final int ERROR_CODE = -100;
    private static final String DOT = ".";
    private static final Logger LOGGER = LogManager.getLogger("readerLogger");

	private static final char UNIX_SEPARATOR = '/';
    public static final char WINDOWS_SEPARATOR = '\\';
    
    public static final String USER_HOME_LOC = System.getProperty("user.home") + File.separator + "Desktop"+File.separator;
    
    private static final String DATE_FORMAT = "MM-dd-yyyy HH:mm:ss";
    
    /**
     * Taking the larger of the two positions handles mixed paths; for "a\b/c" the slash at 3 wins,
     * and -1 means neither separator occurs.
     */
    public static int indexOfLastSeparator(String filename) {
    	if(filename == null) {
    		return -1;
    	}
        int lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR);
        int lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR);
        return Math.max(lastUnixPos, lastWindowsPos);
    }
    
    public static int indexOfExtension(String filename) {
        if (filename == null) {
            return -1;
        }
        int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR);
        int lastSeparator = indexOfLastSeparator(filename);
        // A dot before the last separator belongs to a folder name, so "dir.v1/file" (dot at 3,
        // slash at 6) has no extension and yields -1.
        return lastSeparator > extensionPos ? -1 : extensionPos;
    }
    
    public static String getExtension(String filename) {
        if (filename == null) {
            return null;
        }
        int index = indexOfExtension(filename);
        if (index == -1) {
            return EMPTY_STRING;
        } else {
            // Starts after the dot, so "a/b.txt" gives "txt" and a name ending in a dot gives an
            // empty string.
            return filename.substring(index + 1);
        }
    }
    
    public static String getDirectoryPath(String filename) {
        if (filename == null) {
            return null;
        }
        int index = indexOfLastSeparator(filename);
        if (index == -1) {
            return EMPTY_STRING;
        } else {
            // The trailing separator is kept, so "a/b.txt" gives "a/".
            return filename.substring(0, index+1);
        }
    }
    
    public static String getFileName(String filename) {
        if (filename == null) {
            return null;
        }
        int index = indexOfLastSeparator(filename);
        // With no separator the result is an empty string, not the whole name, so a bare "b.txt"
        // yields "".
        if (index == -1) {
            return EMPTY_STRING;
        } else {
            return filename.substring(index+1);
        }
    }
    
    public static String toHex(String arg) {
        // Reads the string's bytes in the platform default charset as one unsigned number and
        // prints it in lowercase hex, so "AB" (0x41, 0x42) becomes "4142"; leading zero bytes
        // disappear because a number has no leading zeros.
        return String.format("%x", new BigInteger(1, arg.getBytes()));
    }
    
    public static String removePaddedZeros (String unpaddedString) {
    	unpaddedString = unpaddedString.trim();
    	// The lookahead keeps one zero when the value is all zeros, so "000" becomes "0", while "
    	// 0012 " is trimmed and becomes "12".
    	return unpaddedString.replaceFirst("^0+(?!$)", "");
    }

    public static boolean isBlank(String textValue) {
    	return StringUtils.isBlank(textValue);
    }

	public static boolean isNotBlank(String textValue) {
		return StringUtils.isNotBlank(textValue);
	}
	
	public static String join(Object[] array, String separator) {
		return StringUtils.join(array, separator);
	}
	
	public static File getFile(String...names) {
		return FileUtils.getFile(names);
	}
	
	public static String join(String[] array) {
		return StringUtils.join(array);
	}
	
	public static void copyObject(Object destination, Object source) {
		try {
			// Copies readable bean properties of the source onto same-named writable properties of
			// the destination; access and invocation failures are only logged, so the caller
			// cannot tell a partial copy from a full one.
			BeanUtils.copyProperties(destination, source);
		} catch (IllegalAccessException | InvocationTargetException e) {
			LOGGER.error("Error in copying object", e);
		}
	}
	
	public static String getTempDirectoryLocation() {
		return System.getProperty("java.io.tmpdir");
	}
	
	public static File getUserHomeDirectoryLocation() {
		String userHomePath = getUserHomeDirectory();
		File dir = new File(getDirectoryPath(userHomePath));
		return dir;
	}
	
	public static String getUserHomeDirectory() {
		String userHomePath = System.getProperty("user.home") + File.separatorChar
				+ "Documents" + File.separator;
		// The path already ends in a separator, so getDirectoryPath returns it unchanged, trailing
		// separator included.
		return getDirectoryPath(userHomePath);
	}
	
	public static File getDesktopDirectoryLocation() {
		String desktopPath = System.getProperty("user.home") + File.separator
				+ "Desktop" + File.separator;
		File dir = new File(getDirectoryPath(desktopPath));
		return dir;
	}
	
	public static String getDesktopDirectoryPath() {
		String desktopPath = System.getProperty("user.home") + File.separator
				+ "Desktop" + File.separator;
		return getDirectoryPath(desktopPath);
	}
	
	public static String getLogsLocationPath() {
		String programDataPath = getLctProgramDataDirectoryLocation();
		if (programDataPath != null && programDataPath.length() > 0) {
			programDataPath = programDataPath + LOG_FILE_LOCATION;
		}
		return programDataPath;
	}
	
	public static String getLctProgramDataDirectoryLocation() {
		String programDataPath = System.getenv("ProgramData");
		return programDataPath + LCT_TEMP_LOCATION;
	}

	public static String getExecutionExceptionMessage(ExecutionException executionException) {
		String msg = "Internal Error occurred.";
		// Prefers the message of the wrapped cause, which is the exception the task itself threw;
		// the result is null when the chosen exception has no message.
		msg = executionException.getCause() != null ? executionException.getCause().getMessage()
				: executionException.getMessage();
		return msg;
	}
	
	public static String getCurrentDateFormat() {
		// A new formatter per call keeps threads from sharing a SimpleDateFormat, which is not
		// thread-safe.
		return new SimpleDateFormat(DATE_FORMAT).format(new Date());
	}

	public static int getAlarmsCountByFirmwareVersion(String firmwareVersion, byte[] customAlarms){
		// A null alarm array means there is nothing to configure, so 0 is returned without looking
		// at the firmware version.
		if(customAlarms == null){
			LOGGER.debug("No alarm configuration required");
			return 0;
		}
		int maxAlarms = 9;
		// The first six characters are compared as strings, so firmwareVersion needs at least six;
		// for example "3_0m02" sorts after "3_0k09" and before "3_0p01", so it yields 11.
		if(firmwareVersion.substring(0,6).compareTo("3_0k09") >= 0){
			maxAlarms = 11;
		}
		if(firmwareVersion.substring(0,6).compareTo("3_0p01") >= 0){
			maxAlarms = 13; /* reader can hold up to 13 alarms from firmware version 3_0p01 on */
		}
		LOGGER.debug("Number of alarms supported by device : {}", maxAlarms);
		return maxAlarms;
	}
	
	public static List<String> readAllLines(String filepath) throws IOException {
		List<String> lines = new ArrayList<String>();
				
		// Lines are decoded with the platform default charset and returned without terminators; an
		// empty file gives an empty list, and try-with-resources closes the reader even when
		// reading fails.
		try (BufferedReader reader = Files.newBufferedReader(Paths.get(filepath), Charset.defaultCharset())){
			String lineFromFile =  EMPTY_STRING;
			
			while((lineFromFile = reader.readLine()) != null) {
				lines.add(lineFromFile);
			}
		} 
		return lines;
	}
	
	 public static boolean isFileNameHasExtension(String filename, String fileExtn) {
		 if (isBlank(filename) || isBlank(fileExtn)) {
			 throw new IllegalArgumentException("Invalid file name or file extension");
		 }
		 // The test is case-sensitive and needs the dot, so "a.TXT" or "atxt" with "txt" both give
		 // false.
		 return filename.endsWith(DOT + fileExtn);
	 }
	 
	 public static boolean isHexString(String stringToTest) {
		 // Only non-blank strings made entirely of hex digits pass; a "0x" prefix, a sign or
		 // whitespace makes the test fail.
		 return isNotBlank(stringToTest) && stringToTest.matches("^[0-9a-fA-F]+$");	
		 
	 }
	 
	 public static boolean containsIgnoreCase(String str, String searchStr) {
		 return StringUtils.containsIgnoreCase(str, searchStr);
	 }
	 
	 public static String getSubstring(String str, int beginIndex, int length) {
		 // StringUtils.substring clamps an end past the string and returns null for null input, so
		 // ("abc", 1, 10) gives "bc".
		 return StringUtils.substring(str, beginIndex, beginIndex + length);
	 }
	 
	 public static void deleteFile(String fileLocation) {
		 try {
			// Failures, including a missing file, are logged and swallowed, so callers get no
			// signal that the delete did not happen.
			Files.delete(Paths.get(fileLocation));
		} catch (IOException e) {
			LOGGER.info("Error while deleting files : " + e.getMessage());
		}
	 }
	
	 public static void copyFile(String srcLocation, String destLocation) {
		 try {
			 // An existing destination is overwritten; as in deleteFile, an IOException is only
			 // logged.
			 Files.copy(Paths.get(srcLocation), Paths.get(destLocation), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			LOGGER.info("Error while copying files : " + e.getMessage());
		}
	 }
	 
	 public static String getFirmwareFileLocationFromRegistry(){
			String dsrHomeDirc = System.getenv("DSR_HOME");
			String readerFileDirec = dsrHomeDirc + File.separator
					+ "SE32\\MultiClass_SE_170_162";
			return readerFileDirec;
		}
	 
	public static String getVersionNumber(String versionedFileNamePath) {
		String version = UNKNOWN_READER_FW_VERSION;
		String fileName = Paths.get(versionedFileNamePath).getFileName().toString();
		int versionIndex = fileName.lastIndexOf(DOT);
		// The version is the four characters just before the last dot, so at least four must
		// precede it for the substring to start at zero or later.
		if (versionIndex >= 4) {
			String versionString = fileName.substring(versionIndex - 4, versionIndex);
			// Both the hex test and a case-insensitive "PROD-" anywhere in the full path are
			// needed; "x/prod-ab12.bin" gives "ab12", while "x/test-ab12.bin" keeps "????".
			if (versionString.matches("[0-9a-fA-F]{4}") && versionedFileNamePath.toUpperCase().contains("PROD-")) {
				version = versionString;
			}
		}
		return version;
	}
	 
	public static void main(String[] args) {
	}
	 
	 public static String log(String accessPointId, String serialNumber, String msg) {
			// Produces "accessPointId: A,serialNumber: S,\tmsg: M"; null arguments print as
			// "null".
			StringBuilder ss = new StringBuilder();
			ss.append("accessPointId: "+accessPointId);
			ss.append(",");
			ss.append("serialNumber: "+serialNumber);
			ss.append(",\t");
			ss.append("msg: "+msg);
			return ss.toString();
		}
	 
	 public static String log(String accessPointId, String serialNumber, Long sessionId, String msg) {
			// Same layout, with "sessionId: N" inserted before the tab and message.
			StringBuilder ss = new StringBuilder();
			ss.append("accessPointId: "+accessPointId);
			ss.append(",");
			ss.append("serialNumber: "+serialNumber);
			ss.append(",");
			ss.append("sessionId: "+sessionId);
			ss.append(",\t");
			ss.append("msg: "+msg);
			return ss.toString();
		}
	 
	 public static String logHexPacket(String printableAddress, Long sessionId, String msg) {
			StringBuilder ss = new StringBuilder();
			ss.append("printableAddress: "+printableAddress);
			ss.append(",");
			ss.append("sessionId: "+sessionId);
			ss.append(",\t");
			ss.append("msg: "+msg);
			return ss.toString();
		}
	 
}
