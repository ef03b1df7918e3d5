/*
 * Holds fixed delays, timeouts, retry counts and card-format limits for device communication in a
 * single enum instance, so every caller reads the same values through
 * CommunicationSettings.INSTANCE. Most fields are stored in seconds, and their getters convert
 * them to milliseconds through toMillsecond. Retry counts, card limits and the firmware wait
 * values are returned unchanged. Only the HID reader timeout can change at run time, through its
 * setter, and the new value is then seen by every caller of the shared instance.
 */
package com.assaabloy.shared.dsr.sargent;

public enum CommunicationSettings {
    INSTANCE;

    private final int LOCK_TIMEOUT = 10;
    private final int TERMINAL_WAIT_TIMEOUT_SECS = 7;
    private final int GAINSPAN_UPGRADE_WAITTIME_BETWEEN_RETRIES = 3;
    private final int FIRMWARE_UPDATE_RESPONSE_DELAY = 180;
    private final int DPAC_NETWORK_RETRIES = 4;
    private final int DPAC_INITIALIZE_DELAY = 1;
    private final int WIPORT_INITIALIZATION_DELAY = 2;
    /**
     * Kept as a float so the half second survives: toMillsecond turns 2.5 into 2500 ms.
     */
    private final float WIPORT_POWER_ON_DELAY = 2.5f;
    private final int WIPORT_CHANGE_SETUP_MENUDELAY = 6;
    private final int WIPORT_COMMAND_DELAY = 1;
    private final int DPAC_VERIFY_HOSTDELAY = 25;
    final int PROX_READER_CONFIG_COMMAND_DELAY = 20;
    /**
     * Stored in seconds, like most fields, and not final, so setHIDREADER_COMMAND_TIMEOUT can
     * replace it for all later reads.
     */
    private int HIDREADER_COMMAND_TIMEOUT =10;
    private int ASSEMBLY_COOMAND_TIMEOUT=5;

    /**
     * The argument is in seconds, and getHidReaderCommandTimeOut converts it on each call; for
     * example, passing 3 makes the getter return 3000.
     */
    public void setHIDREADER_COMMAND_TIMEOUT(int HIDREADER_COMMAND_TIMEOUT){
        this.HIDREADER_COMMAND_TIMEOUT = HIDREADER_COMMAND_TIMEOUT;
    }
    private final int SUSPEND_AUTONOMOUS_COMMAND_TIMEOUT = 2;
    private final int BLEVERSION_COMMAND_FAILURE_READER_UNRESPONSIVE_DURATION = 4;
    private final int CORE_RESET_CORECOMMAND_TIMEOUT = 2;
    /**
     * Card-format limits are plain numeric bounds, returned without any time conversion.
     */
    private final int CREDENTIALS_BITLENGTH_MAXVALUE_FOR_MIFARECARDS = 256;
    private final int OFF_SETBITLENGTH_MAXVALUE_FOR_DESFIRE_EV1 = 255;
    private final int FILEID_MAXVALUE_FOR_DESFIREEV1 = 15;
    private final int NSTAT_COMMAND_DEFAULT_TIMEOUT = 15;
    /**
     * 300 seconds becomes 300000 ms, which still fits easily in an int.
     */
    private static final int DELETEALLUSERS_COMMAND_TIMEOUT = 300;
    /**
     * These four values are already in milliseconds, so their getters return them unconverted;
     * running them through toMillsecond would multiply them a thousandfold.
     */
    private final int LEGACY_FIRMWARE_PKT_WAIT_TIMEOUT_MSECS = 15;
    private final int CX_FIRMWARE_PKT_WAIT_TIMEOUT_MSECS = 2;
    private final int LEGACY_FIRMWARE_BOOTLOADER_WAIT_TIME_MSECS = 25000;
    private final int CC_FIRMWARE__WAIT_TIME_MSECS = 60000;
    private final int ASN_LOST_PACKET_RETRY_COUNT = 1;

    public int getProxReaderConfigCommandDelay() {
        return toMillsecond(PROX_READER_CONFIG_COMMAND_DELAY);
    }

    public int getDpacInitializeDelay() {
        return toMillsecond(DPAC_INITIALIZE_DELAY);
    }

    public int getLockTimeout() {
        return toMillsecond(LOCK_TIMEOUT);
    }

    public int getTerminalWaitTimeOutSecs() {
        // Returns milliseconds even though the method name says seconds: 7 becomes 7000.
        return toMillsecond(TERMINAL_WAIT_TIMEOUT_SECS);
    }

    public int getGainspanUpgardeWaitTimeBetweenRetries() {
        return toMillsecond(GAINSPAN_UPGRADE_WAITTIME_BETWEEN_RETRIES);
    }

    public int getDpacNetworkRetries() {
        // A count of attempts rather than a duration, so it is returned as is.
        return DPAC_NETWORK_RETRIES;
    }

    public int getWiPortInitializationDelay() {
        return toMillsecond(WIPORT_INITIALIZATION_DELAY);
    }

    public int getWiPortPowerOnDelay() {
        return toMillsecond(WIPORT_POWER_ON_DELAY);
    }

    public int getWiPortChangeSetupMenuDelay() {
        return toMillsecond(WIPORT_CHANGE_SETUP_MENUDELAY);
    }

    public int getWiPortCommandDelay() {
        return toMillsecond(WIPORT_COMMAND_DELAY);
    }

    public int getFirmwareUpdateResponseDelay() {
        return toMillsecond(FIRMWARE_UPDATE_RESPONSE_DELAY);
    }

    public int getDpacVerifyHostDelay() {
        return toMillsecond(DPAC_VERIFY_HOSTDELAY);
    }

    public int getHidReaderCommandTimeOut(){
        return toMillsecond(HIDREADER_COMMAND_TIMEOUT);
    }

    public int getAssemblyCommandTimeOut(){
        return toMillsecond(ASSEMBLY_COOMAND_TIMEOUT);
    }

    public int getNstatCommandTimeOut() {
        return toMillsecond(NSTAT_COMMAND_DEFAULT_TIMEOUT);
    }

    public int getDeleteAllUsersCommandTimeOut() {
        return toMillsecond(DELETEALLUSERS_COMMAND_TIMEOUT);
    }

    public int getAutonomousModeCommandTimeOut() {
        return toMillsecond(SUSPEND_AUTONOMOUS_COMMAND_TIMEOUT);
    }

    public int getBleVerCmdFailureReaderUnresponsiveDuration() {
        return toMillsecond(BLEVERSION_COMMAND_FAILURE_READER_UNRESPONSIVE_DURATION);
    }

    public int getCoreResetCoreCommandTimeOut() {
        return toMillsecond(CORE_RESET_CORECOMMAND_TIMEOUT);
    }

    public int getCredentialsBitLengthMaxValueForMifareCards() {
        return CREDENTIALS_BITLENGTH_MAXVALUE_FOR_MIFARECARDS;
    }

    public int getOffsetBitMaxValueForDesFireEV1Cards() {
        return OFF_SETBITLENGTH_MAXVALUE_FOR_DESFIRE_EV1;
    }

    public int getFileIdMaxValueForDesFireEV1Cards() {
        return FILEID_MAXVALUE_FOR_DESFIREEV1;
    }

    public int getLegacyFirmwarePacketWaitTimeMilliSecs() {
        return LEGACY_FIRMWARE_PKT_WAIT_TIMEOUT_MSECS;
    }

    public int getCxFirmwarePacketWaitTimeMilliSecs() {
        return CX_FIRMWARE_PKT_WAIT_TIMEOUT_MSECS;
    }

    public int getLegacyFirmwareBootloaderWaitTimeMilliSecs() {
        return LEGACY_FIRMWARE_BOOTLOADER_WAIT_TIME_MSECS;
    }

    public int getCredentialCtrlFwWaitTimeMilliSecs() {
        return CC_FIRMWARE__WAIT_TIME_MSECS;
    }

    /**
     * The int arguments are widened to float, multiplied by 1000 and truncated toward zero by the
     * cast; for example, 2.5f gives 2500.
     */
    private static int toMillsecond(float second) {
        return (int) (second * 1000);
    }

    /**
     * Returns the send-attempt count of 1 unchanged.
     */
    public int getAsnLostPacketWorkaroundMaxSendAttempts() {
        return ASN_LOST_PACKET_RETRY_COUNT;
    }

    /**
     * Uses a literal of 2 seconds rather than a field, so it returns 2000 ms and cannot be changed
     * the way the HID command timeout can.
     */
    public int getHidReaderAPDUConfigTimeOut() {
        return toMillsecond(2);
    }

    /**
     * Also a fixed 2 seconds, giving 2000 ms, the same result as getCoreResetCoreCommandTimeOut
     * but computed separately.
     */
    public int getCoreCommandTimeout() {
        return toMillsecond(2);
    }
}
