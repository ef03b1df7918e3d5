package com.assaabloy.shared.dsr.sargent.r3;

import com.assaabloy.dsr.RadioUtils.GainspanModule;
import com.assaabloy.shared.dsr.exception.FirmwareException;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber.FirmwareVersionType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Firmware specifications to be used to compare with current firmware version of the lock
 * 
 */
public enum FIRMWARE {

    /**
     * Each constant holds a minimum "cx_v" build number. The comparison helpers read exactly four
     * characters after the marker using a fixed offset of 4, so the type must stay the
     * four-character "cx_v".
     */
    FIT_FOR_INTEGRITY_CHECK("cx_v", 1551),
    FIT_FOR_SYSTEM_CONFIG("cx_v", 1837),
    FIT_FOR_TIMEZONE_AMO("cx_v", 1830),
    FIT_FOR_RADIO_FIRMWARE_VERSION("cx_v", 1884),
    FIT_FOR_GET_PDT("cx_v", 1943),
    FIT_FOR_SET_PDT("cx_v", 1943),
    FIT_FOR_SHOW_BLEINDICATOR("cx_v", 1811),
    FIT_FOR_MIFAREPLUSCARDS("cx_v", 1811),
    /**
     * "p06" is compared as text with characters 3 to 5 of a "cx" string, and "n18" with the same
     * characters of a legacy string. Both need to be three zero-padded characters.
     */
    FIT_FOR_NEWALARM("cx_v", 2746, "p06", "n18"),
		FIT_FOR_ENHANCE_MODE("cx_v", 1837),
    FIT_FOR_ACTIVATE_ON_IN_PAST("cx_v", 2887, "p06"),
    FIT_FOR_RADIO_FIRMWARE_VERSION_GS1500("cx_v", 2751, "p05"),
    FIT_FOR_DPAC_FIRMWARE_UPGRADE("cx_v", 9999, "p99", "nX8"),
    FITFORONOFFACTIVITYINDICATOR("cx_v", 2198),
    /**
     * Only isFirmwareVersionEqualToOrGreaterThan reads this constant, and it ignores the branch,
     * so "04" has no effect on isValidForV2Logs.
     */
    FIT_FOR_CURRENT_LOCK("cx_v", 1943, "04"),
		/**
		 * isBranchGreaterThanEqual compares "06" with characters 4 and 5 of the lock string. Both
		 * the PIV check and the Mifare CSN check use this constant.
		 */
		FIT_FOR_PIV_PAC("cx_v", 2752, "06");

    /**
     * These fields are not final. setNewVersion changes them on the shared enum constant, so the
     * new threshold applies to every caller in the JVM.
     */
    private String type;
    private String branch;
    private int version;
    private String legacyVersion;

    FIRMWARE(String firmwareType, int firmwareNumber) {
        this.type = firmwareType;
        this.version = firmwareNumber;
        this.branch = null;
        this.legacyVersion = null;
    }

    FIRMWARE(String firmwareType, int firmwareNumber, String firmwareBranch, String legacyFwNumber) {
        this.type = firmwareType;
        this.version = firmwareNumber;
        this.branch = firmwareBranch;
        this.legacyVersion = legacyFwNumber;
    }

    FIRMWARE(String firmwareType, int firmwareNumber, String firmwareBranch) {
        this.type = firmwareType;
        this.version = firmwareNumber;
        this.branch = firmwareBranch;
        this.legacyVersion = null;
    }

    /**
     * Set new version based on new lock firmware version.
     * 
     * @param version
     *            Full firmware string that contains both FW branch and version number.
     */
    public void setNewVersion(String version){
        // Strings without "cx", in any case, are ignored and the previous version and branch stay
        // in place.
        if (FirmwareVersionType.CURRENT == findFirmwareVersionType(version)) {
            this.version = getFirmwareVersion(version);
            // The branch is the text between "3_0" and the next "_", e.g. "p09" for
            // "3_0p09_cx_v3530".
            this.branch = getFirmwareBranch(version);
        }
    }

    public static boolean isValidFirmwareForIntegrityCheck(String lockFirmwareVersion) throws FirmwareException {
        return isFirmwareVersionEqualToOrGreaterThan(lockFirmwareVersion, FIT_FOR_INTEGRITY_CHECK);
    }

    public static boolean isValidFirmwareForSystemConfig(String lockFirmwareVersion) throws FirmwareException {
        return isFirmwareVersionEqualToOrGreaterThan(lockFirmwareVersion, FIT_FOR_SYSTEM_CONFIG);
    }

    public static boolean isValidFirmwareForRadioOverTheAirUpgrade(String lockFirmwareVersion) throws FirmwareException {
        return isFirmwareVersionEqualToOrGreaterThan(lockFirmwareVersion, FIT_FOR_RADIO_FIRMWARE_VERSION);
    }

    public static boolean isValidFirmwareForTimeZoneAMO(String lockFirmwareVersion) throws FirmwareException {
        return isFirmwareVersionEqualToOrGreaterThan(lockFirmwareVersion, FIT_FOR_TIMEZONE_AMO);
    }

    public static boolean isFirmwareApplicableForSetPDT(String lockFirmwareVersion, String serialNumber) throws FirmwareException {
        return isFirmwareVersionEqualToOrGreaterThan(lockFirmwareVersion, FIT_FOR_SET_PDT) && isHumanInterfaceSupportsMultiClass(serialNumber);
    }

    public static boolean isFirmwareApplicableForShowIndicator(String lockFirmwareVersion) throws FirmwareException {
        return isFirmwareVersionEqualToOrGreaterThan(lockFirmwareVersion, FIT_FOR_SHOW_BLEINDICATOR);
    }

    public static boolean isFirmwareApplicableForMiFarePlusCards(String lockFirmwareVersion) throws FirmwareException {
        return isFirmwareVersionEqualToOrGreaterThan(lockFirmwareVersion, FIT_FOR_MIFAREPLUSCARDS);
    }

    public static boolean isRadioFirmwareVersionApplicableForLock(String internalSerialNumber, String lockFirmwareVersion)
            throws FirmwareException {
        // Short-circuit: the firmware string is parsed only for Gainspan modules, so a malformed
        // version cannot throw for other radios.
        return GainspanModule.isGainspanModule(internalSerialNumber) &&
               isFirmwareVersionEqualToOrGreaterThan(lockFirmwareVersion, FIT_FOR_RADIO_FIRMWARE_VERSION);
    }

    public static boolean isFirmwareApplicableForGetPDT(String lockFirmwareVersion, String serialNumber) throws FirmwareException {
        return isFirmwareVersionEqualToOrGreaterThan(lockFirmwareVersion, FIT_FOR_GET_PDT) && isHumanInterfaceSupportsMultiClass(serialNumber);
    }

    /**
     * Characters 12 and 13 of the serial form one hex byte, and bit 0x20 marks support. "2A" gives
     * 0x2A & 0x20 = 0x20, so true; "1F" gives false. A null or empty serial counts as supported. A
     * shorter or non-hex serial throws an unchecked exception.
     */
    private static boolean isHumanInterfaceSupportsMultiClass(String serialNumber) {
        if (!StringUtils.isEmpty(serialNumber)) {
            long humanInterface = Long.parseLong(serialNumber.substring(12, 14), 16);
            return (humanInterface & 0x20) > 0;
        }
        return true;

    }

    public static boolean isValidFirmwareForNewDoorAlarm(String lockFirmwareVersion) throws FirmwareException {
        return isFirmwareVersionBranchLegacyFwVersionAllEqualToOrGreaterThan(lockFirmwareVersion, FIT_FOR_NEWALARM);
    }

    /**
     * Only the "cx" marker is checked; the number stored in FIT_FOR_ENHANCE_MODE is not used.
     */
    public static boolean isValidFirmwareForEnhanceMode(String lockFirmwareVersion){
      return FirmwareVersionType.CURRENT == findFirmwareVersionType(lockFirmwareVersion);
    }

    public static boolean isValidFirmwareForActivateOnInPast(String lockFirmwareVersion) throws FirmwareException {
        return isFirmwareVersionBranchLegacyFwVersionAllEqualToOrGreaterThan(lockFirmwareVersion, FIT_FOR_ACTIVATE_ON_IN_PAST);
    }
    
		public static boolean isValidForV2Logs(String lockFirmwareVersion) throws FirmwareException {
			return isFirmwareVersionEqualToOrGreaterThan(lockFirmwareVersion, FIT_FOR_CURRENT_LOCK);
		}

		/**
		 * containsIgnoreCase returns false for null, so null is LEGACY. Any string containing "cx"
		 * anywhere, in any case, is CURRENT.
		 */
		public static FirmwareVersionType findFirmwareVersionType(String firmwareVersion) {
			FirmwareVersionType result;
			if (StringUtils.containsIgnoreCase(firmwareVersion, "cx")) {
				result = FirmwareVersionType.CURRENT;
			} else {
				result = FirmwareVersionType.LEGACY;
			}

			return result;
		}

		/**
		 * Reads the four characters after "cx_v", so "3_0p09_cx_v3530" gives 3530. Anything other
		 * than four digits there throws. Without "cx_v" the index becomes 3, so characters 3 to 6
		 * are read.
		 */
		public static Integer getFirmwareVersion(String lockFirmwareVersion) {
      int indexCxV = lockFirmwareVersion.indexOf("cx_v") + "cx_v".length();
      String version = lockFirmwareVersion.substring(indexCxV, indexCxV + 4);
      return Integer.parseInt(version);
		}
	
		/**
		 * Returns the text between the first "3_0" and the following "_". If no "_" follows, the
		 * end index falls before the start and substring throws.
		 */
		public static String getFirmwareBranch(String fwVersion) {
			int indexCxV = fwVersion.indexOf("3_0") + "3_0".length();
			return fwVersion.substring(indexCxV,fwVersion.substring(indexCxV).indexOf("_")+indexCxV);
		}
		
		/**
		 * Parses the two characters after the first 'p', so "3_0p09_cx_v3530" gives 9. Non-"cx"
		 * strings give -1, which sorts below every real branch in the callers.
		 */
		public static Integer getCxFirmwareBranch(String fwVersion){
      if (findFirmwareVersionType(fwVersion) != FirmwareVersionType.CURRENT) {
           return -1;
      }
      
			int indexOfP = fwVersion.indexOf('p')+1;
			String branch = fwVersion.substring(indexOfP, indexOfP+2);
			return Integer.parseInt(branch);
    }
		
		/**
		 * Current legacy firmware may always be downgraded. From branch 6 or above to branch 5 or
		 * below, only branch 5 at build 2757 or later is allowed. Example: p06 to p05 build 2760
		 * is true, p06 to p04 is false, and p06 to a legacy target (-1) is false.
		 */
		public static boolean isDowngradeApplicable(String targetFirmwareVersion, String currentFirmwareVersion) {
			
			if (findFirmwareVersionType(currentFirmwareVersion) != FirmwareVersionType.CURRENT) {
				return true;
			}
				
			Integer targetFwBranch = getCxFirmwareBranch(targetFirmwareVersion);
			if (getCxFirmwareBranch(currentFirmwareVersion) > 5 && targetFwBranch < 6) {
        return targetFwBranch == 5 && getFirmwareVersion(targetFirmwareVersion) >= 2757 ? true : false;
			}
			return true;
		}
		
		public static boolean isFwUpgradeToAlicornRequired(String currentFirmwareVersion, String targetFirmwareVersion) {
			// The type check matters: a legacy current string yields -1 and would otherwise pass
			// the "< 5" test. Branch 5 on either side never qualifies.
			if (findFirmwareVersionType(currentFirmwareVersion) == FirmwareVersionType.CURRENT && getCxFirmwareBranch(currentFirmwareVersion) < 5 && getCxFirmwareBranch(targetFirmwareVersion) > 5) {
				return true;
			}
			return false;
		}

    /**
     * Compares lock firmware version with specific version available and returns boolean accordingly.
     * 
     * @param lockFirmwareVersion
     *            full firmware version string of lock in 'cx_vxxxx' format.
     * @param firmwareToCompareWith
     *            firmware enumeration constant of type FIRMWARE.
     * @return
     *            true if lock firmware version number is <b>equal to or greater than</b>  firmwareToCompareWith version number else returns false.
     * @throws FirmwareException
     *             when parsing lock firmware version fails.
     */
    private static boolean isFirmwareVersionEqualToOrGreaterThan(String lockFirmwareVersion, FIRMWARE firmwareToCompareWith)
            throws FirmwareException {
        boolean validFirmware = false;
        int indexOfFirmware = -1;
        // lastIndexOf uses the last "cx_v". Null or a missing marker returns false rather than
        // throwing. Only NumberFormatException is wrapped; fewer than four characters after the
        // marker throws StringIndexOutOfBoundsException unwrapped. The constant's branch is never
        // consulted.
        if (lockFirmwareVersion != null && ((indexOfFirmware = lockFirmwareVersion.lastIndexOf(firmwareToCompareWith.type)) != -1)) {
            try {
                final int firmwareVersion = Integer
                        .parseInt(lockFirmwareVersion.substring(indexOfFirmware + 4, (indexOfFirmware + 4 + 4)));
                validFirmware = firmwareVersion >= firmwareToCompareWith.version;
            } catch (NumberFormatException ex) {
                throw new FirmwareException("Unable to parse firmware string: " + lockFirmwareVersion
                        + " while comparing with firmware of type: " + firmwareToCompareWith.type + " and version number: " + firmwareToCompareWith.version);
            }
        }
        return validFirmware;
    }

    /**
     * Compares lock firmware version with specific version available and returns boolean accordingly.
     * 
     * @param lockFirmwareVersion
     *            full firmware version string of lock in 'cx_vxxxx' format.
     * @param firmwareToCompareWith
     *            firmware enumeration constant of type FIRMWARE.
     * @return
     *            true if lock firmware version number is <b>equal to</b>  firmwareToCompareWith version number else returns false.
     * @throws FirmwareException
     *             when parsing lock firmware version fails.
     */
    private static boolean isFirmwareVersionEqualTo(String lockFirmwareVersion, FIRMWARE firmwareToCompareWith)
            throws FirmwareException {
        boolean validFirmware = false;
        int indexOfFirmware = -1;
        if (lockFirmwareVersion != null && ((indexOfFirmware = lockFirmwareVersion.lastIndexOf(firmwareToCompareWith.type)) != -1)) {
            try {
                final int firmwareVersion = Integer
                        .parseInt(lockFirmwareVersion.substring(indexOfFirmware + 4, (indexOfFirmware + 4 + 4)));
                // Requires an exact build match, with the same parsing rules as the >= check.
                validFirmware = firmwareVersion == firmwareToCompareWith.version;
            } catch (NumberFormatException ex) {
                throw new FirmwareException("Unable to parse firmware string: " + lockFirmwareVersion
                        + " while comparing with firmware of type: " + firmwareToCompareWith.type + " and version number: " + firmwareToCompareWith.version);
            }
        }
        return validFirmware;
    }

    /**
     * Compares lock firmware version with specific version available and returns boolean accordingly.
     * 
     * @param lockFirmwareVersion
     *            full firmware version string of lock in 'cx_vxxxx' format.
     * @param firmwareToCompareWith
     *            firmware enumeration constant of type FIRMWARE.
     * @return
     *            true if lock firmware version number is <b>equal to or lower than</b>  firmwareToCompareWith version number else returns false.
     * @throws FirmwareException
     *             when parsing lock firmware version fails.
     */
    @SuppressWarnings("unused")
    private static boolean isFirmwareVersionEqualToOrLowerThan(String lockFirmwareVersion, FIRMWARE firmwareToCompareWith)
            throws FirmwareException {
        boolean validFirmware = false;
        int indexOfFirmware = -1;
        if (lockFirmwareVersion != null && ((indexOfFirmware = lockFirmwareVersion.lastIndexOf(firmwareToCompareWith.type)) != -1)) {
            try {
                final int firmwareVersion = Integer
                        .parseInt(lockFirmwareVersion.substring(indexOfFirmware + 4, (indexOfFirmware + 4 + 4)));
                // This is the inverse test, but null or a missing marker still gives false, not
                // true.
                validFirmware = firmwareVersion <= firmwareToCompareWith.version;
            } catch (NumberFormatException ex) {
                throw new FirmwareException("Unable to parse firmware string: " + lockFirmwareVersion
                        + " while comparing with firmware of type: " + firmwareToCompareWith.type + " and version number: " + firmwareToCompareWith.version);
            }
        }
        return validFirmware;
    }

    /**
     * Compares lock firmware version with specific version available and returns boolean accordingly.
     * 
     * @param lockFirmwareVersion
     *            full firmware version string of lock in 'cx_vxxxx' and/or 'pxxnxx' format.
     * @param firmwareToCompareWith
     *            firmware enumeration constant of type FIRMWARE.
     * @return
     *            true if lock firmware version branch is <b>equal to or greater than</b>  firmwareToCompareWith branch characters and lock firmware version is  <b>equal to or greater than</b>  firmwareToCompareWith version number else returns false.
     * @throws FirmwareException
     *             when parsing lock firmware version fails.
     */
    private static boolean isFirmwareVersionBranchLegacyFwVersionAllEqualToOrGreaterThan(String lockFirmwareVersion,
            FIRMWARE firmwareToCompareWith) throws FirmwareException {
        // On the "cx" path, both the branch (characters 3 to 5, text order) and the build must
        // reach the constant. "3_0p06_cx_v2887" gives "p06" and 2887, which passes
        // FIT_FOR_ACTIVATE_ON_IN_PAST. Text order holds only for zero-padded branches of equal
        // length, e.g. "p10" > "p06".
        boolean validFirmware = false;
        boolean validbranch = false;
        int indexOfFirmware = -1;
        if (lockFirmwareVersion != null && ((indexOfFirmware = lockFirmwareVersion.lastIndexOf(firmwareToCompareWith.type)) != -1)) {
            try {
                String branch = lockFirmwareVersion.substring(3, 6);
                if (firmwareToCompareWith.branch == null) {
                    validbranch = true;
                } else if (firmwareToCompareWith.branch.compareTo(branch) <= 0) {
                    validbranch = true;
                }
                final int firmwareVersion = Integer
                        .parseInt(lockFirmwareVersion.substring(indexOfFirmware + 4, (indexOfFirmware + 4 + 4)));
                validFirmware = firmwareVersion >= firmwareToCompareWith.version;
            } catch (NumberFormatException ex) {
                throw new FirmwareException(
                        "Unable to get correct version in isFirmwareVersion_Branch_LegacyFwVersion_AllEqualToOrGreaterThan with firmware" + lockFirmwareVersion);
            }
        } else {

            // On the legacy path, only characters 3 to 5 are compared with legacyVersion and no
            // build number is checked. Constants without legacyVersion always give false here.
            if (firmwareToCompareWith.legacyVersion != null && lockFirmwareVersion != null) {
                String legacyFwNum = lockFirmwareVersion.substring(3, 6);
                if (firmwareToCompareWith.legacyVersion.compareTo(legacyFwNum) <= 0) {
                    validFirmware = true;
                    validbranch = true;
                }
            }

        }
        return validFirmware && validbranch;

    }

    /**
     * @param firmwareVersion
     *            full firmware version string of lock in 'cx_vxxxx' and/or 'pxxnxx' format.
     * @return
     *            true if lock firmware is of the current type and its version number is <b>equal to or greater than</b> the GS1500 radio firmware version number else returns false.
     */
    public static boolean isFirmwareApplicableForGs1500(String firmwareVersion) throws FirmwareException {
        // Legacy strings return false before any parsing; the constant's "p05" branch is not
        // compared.
        if (findFirmwareVersionType(firmwareVersion) != FirmwareVersionType.CURRENT) {
            return false;
        }

        return isFirmwareVersionEqualToOrGreaterThan(firmwareVersion, FIT_FOR_RADIO_FIRMWARE_VERSION_GS1500);
    }

    /**
     * Returns true If the firmware branch is applicable for dpac firmware upgrade.
     * 
     * @param firmwareVersion
     *      full firmware version string of lock in 'cx_vxxxx' and/or 'pxxnxx' format.
     * @return
     *      True the firmware branch is applicable for dpac firmware upgrade else false.
     */
    public static boolean isFirmwareApplicableForDpacFwUpgrade(String firmwareVersion) {

        // Only legacy strings qualify, and their branch text must contain "nX".
        if (findFirmwareVersionType(firmwareVersion) != FirmwareVersionType.LEGACY) {
            return false;
        }
        final String firmwareBranch = getFirmwareBranch(firmwareVersion);
        if (!firmwareBranch.contains("nX")) {
            return false;
        }

        // The last signed integer found in the branch wins: "p03nX9" yields 3, then 9, so 9. With
        // no digits, currentBranch stays 7, which is below the minimum.
        Pattern pattern = Pattern.compile("-?\\d+");
        Matcher matcher = pattern.matcher(firmwareBranch);

        // Parsed from "nX8", so minBranch ends up 8; its initial 8 matters only if no digits are
        // found.
        Matcher matcherMinReqd = pattern.matcher(FIT_FOR_DPAC_FIRMWARE_UPGRADE.legacyVersion);

        String firmwareBranchForAlphabet = "A";
        String currentBranchAlphabet = "";
        Integer minBranch = 8;
        Integer currentBranch = 7;

        while (matcher.find()) {
            currentBranch = Integer.parseInt(matcher.group());
        }

        while (matcherMinReqd.find()) {
            minBranch = Integer.parseInt(matcherMinReqd.group());
        }
        Pattern patternForAlphabet = Pattern.compile("[a-zA-Z]");
        // Uses the text after the first "nX". If "nX" ends the branch, split drops the trailing
        // empty part and index 1 throws ArrayIndexOutOfBoundsException.
        Matcher matcherForAlphabet = patternForAlphabet.matcher(firmwareBranch.split("nX")[1]);
        while (matcherForAlphabet.find()) {
            currentBranchAlphabet = matcherForAlphabet.group();
        }
        // A lettered revision ("A" or later) lifts only the branch just below the minimum; with no
        // letter, the empty string sorts first and only the number test decides.
        return (minBranch <= currentBranch)
                || (currentBranch == minBranch - 1 && firmwareBranchForAlphabet.compareTo(currentBranchAlphabet) <= 0);

    }

    /**
     * @param lockFirmwareVersion
     *            lock firmware version.
     * @param serialNumber
     *            lock serial number.
     * @return
     *            true if lock firmware version is applicable for on/off activity indicator else returns false.
     */
    public static boolean isFirmwareApplicableForOnOffActivityIndicator(String lockFirmwareVersion, String serialNumber) throws FirmwareException {

        return isFirmwareVersionEqualToOrGreaterThan(lockFirmwareVersion, FITFORONOFFACTIVITYINDICATOR)
                && isHumanInterfaceSupportsMultiClass(serialNumber);
    }
    
    /**
     * @param firmwareVersion
            full firmware version string of lock in 'cx_vxxxx' and/or 'pxxnxx' format.
     * @return
     *      true if lock firmware version is applicable for loading firmware with PIV support else returns false. 
     * @throws FirmwareException 
     */
    public static boolean isValidFirmwareForPiv(String firmwareVersion) throws FirmwareException {
			// The branch gate comes first, then build 2752 or later; e.g. "3_0p09_cx_v3530" passes
			// both.
			if(isBranchGreaterThanEqual(firmwareVersion, FIT_FOR_PIV_PAC.branch)) {
				return FIRMWARE.isFirmwareVersionEqualToOrGreaterThan(firmwareVersion, FIT_FOR_PIV_PAC);
			} else {
				return false;
			}
    }
    
    /**
     * @param firmwareVersion
            full firmware version string of lock in 'cx_vxxxx' and/or 'pxxnxx' format.
     * @return
     *      true if lock firmware version is applicable for sending mifare card CSN LOP Dynamic Credential else returns false. 
     * @throws FirmwareException 
     */
    public static boolean isValidFirmwareForMifareCSN(String firmwareVersion) throws FirmwareException {
			// Shares FIT_FOR_PIV_PAC with the PIV check, so changing that constant moves both
			// thresholds.
			if(isBranchGreaterThanEqual(firmwareVersion, FIT_FOR_PIV_PAC.branch)) {
				return FIRMWARE.isFirmwareVersionEqualToOrGreaterThan(firmwareVersion, FIT_FOR_PIV_PAC);
			} else {
				return false;
			}
    }
    
    /**
     * @param fwVersion
     * @param minBranch
     * @return returns true if the branch of fwVersion is >= to minBranch
     */
    public static boolean isBranchGreaterThanEqual(String fwVersion, String minBranch) {
			// Compares characters 4 and 5 as text, so branches must be two zero-padded digits:
			// "09" vs "06" holds. compareTo > -1 means the result is >= 0. Strings shorter than
			// six characters throw.
			String branch = fwVersion.substring(4, 6);
			if(branch.compareTo(minBranch) > -1) {
				return true;
			} else {
				return false;
			}
    }
    
}
