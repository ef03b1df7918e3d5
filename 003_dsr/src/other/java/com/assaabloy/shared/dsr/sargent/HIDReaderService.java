/*
 * Runs the reader-side work for one door: opening and closing a serial tunnel to the card reader,
 * switching its baud rate, reading firmware and assembly details, pushing keys and APDU files, and
 * uploading assembly, SAM and core firmware files. The tunnel is opened with R3 proxreader-config
 * commands that sargentDoorAgent sends with a handshake. Once the tunnel answers, reader commands
 * go through HIDReaderApplicationService as raw frames. Tunnel state is shared with the agent
 * through session attributes on its moderator, which openTunnel, closeReaderTunnel and
 * switchProxReaderTunnelBaudrate set and clear in a fixed order. File uploads read hex lines, skip
 * marker lines, send each line, check the reply status with bounded retries and record progress in
 * the access point's reader status list.
 */
package com.assaabloy.shared.dsr.sargent;

import static com.assaabloy.shared.dsr.sargent.hid.HidFileUtil.log;
import static com.assaabloy.shared.dsr.sargent.util.ByteUtils.unsignedByteToInt;

import com.assaabloy.shared.dsr.exception.DoorCommunicationException;
import com.assaabloy.shared.dsr.exception.DoorTimeoutCommunicationException;
import com.assaabloy.shared.dsr.exception.HidReaderServiceException;
import com.assaabloy.shared.dsr.exception.HidResponseError;
import com.assaabloy.shared.dsr.exception.R3CommandsException;
import com.assaabloy.shared.dsr.hid.AssemblyFileUploadData;
import com.assaabloy.shared.dsr.hid.Baudrate;
import com.assaabloy.shared.dsr.hid.ProxTunnelModeSettings;
import com.assaabloy.shared.dsr.hid.ReaderFirmwareFileUploadData;
import com.assaabloy.shared.dsr.model.external.ReaderFirmwareInfo;
import com.assaabloy.shared.dsr.model.external.common.DescriptorEnums;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.sargent.HIDCommandRequest.Tlv_s;
import com.assaabloy.shared.dsr.sargent.HIDReaderApplicationService.BoardRevInfo;
import com.assaabloy.shared.dsr.sargent.HIDReaderApplicationService.CPUType;
import com.assaabloy.shared.dsr.sargent.HIDReaderApplicationService.CoreBoredRevision;
import com.assaabloy.shared.dsr.sargent.HIDReaderApplicationService.CoreCpuType;
import com.assaabloy.shared.dsr.sargent.HIDReaderApplicationService.CoreResponseGetVersionInfo;
import com.assaabloy.shared.dsr.sargent.HIDReaderApplicationService.ErrorCode;
import com.assaabloy.shared.dsr.sargent.HIDReaderApplicationService.SamResponseGetPersistentMemoryInfo;
import com.assaabloy.shared.dsr.sargent.HIDReaderApplicationService.SamResponseGetPersistentMemoryStorageInfo;
import com.assaabloy.shared.dsr.sargent.HIDReaderApplicationService.SamResponseGetSegmentInfo;
import com.assaabloy.shared.dsr.sargent.HIDReaderApplicationService.SamResponseVersionInfo;
import com.assaabloy.shared.dsr.sargent.asn.command.AsnCommand;
import com.assaabloy.shared.dsr.sargent.asn.command.SimpleAsnCommand;
import com.assaabloy.shared.dsr.sargent.hid.HIDReaderPresentationFrameBuilder;
import com.assaabloy.shared.dsr.sargent.hid.HIDReaderPresentationFrameBuilder.HidCommandResponseError;
import com.assaabloy.shared.dsr.sargent.hid.HIDReaderUARTFrameBuilder;
import com.assaabloy.shared.dsr.sargent.hid.HidFileUtil;
import com.assaabloy.shared.dsr.sargent.hid.IOUtils;
import com.assaabloy.shared.dsr.sargent.model.ProxReaderCardType;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandProxReaderConfig;
import com.assaabloy.shared.dsr.sargent.r3.generated.ProxreaderConfigItem;
import com.assaabloy.shared.dsr.sargent.r3.generated.ResponseType;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ProxReaderConfigParameterValue;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;
import com.assaabloy.shared.dsr.sargent.util.HumanInterface;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.naming.CommunicationException;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Provide the different functionalities for HID reader operation which includes
 * sending file push , provided the information etc .
 *
 */
public class HIDReaderService {

  /**
   * Separates several APDU file paths held in one string. configure joins paths with it and
   * sendApduFileWithExternalTunnel splits on it; a semicolon has no special meaning in a regex, so
   * the split is literal.
   */
  private static final String FILE_SPLIT_REGEX = ";";

  /**
   * Looked up under the SE32 directory, and added to the PIV path list by configure only when
   * nistPiv is true.
   */
  private static final String NIST_PIV_DESFIRE_CSN_APDU = "NIST_PIV_DesFire_CSN.apdu";

  /**
   * Chosen in configure when the PIV descriptor's card data type is BCD_MSB.
   */
  private static final String R8_3_PIV_128_APDU = "R8.3_PIV_128.apdu";

  /**
   * Chosen in configure when the PIV descriptor's card data type is RAW_200_BIT.
   */
  private static final String R8_3_PIV_200_APDU = "R8.3_PIV_200.apdu";

  /**
   * Chosen in configure for any PIV card data type other than BCD_MSB and RAW_200_BIT.
   */
  private static final String R8_3_PIV_75_APDU = "R8.3_PIV_075.apdu";

  /**
   * Stored as the core CPU type or board type in loadBasicInformation when the core reply carries
   * none.
   */
  private static final String UNKNOWN = "Unknown";

  /**
   * Searched for, case-sensitively, inside each segment name in loadBasicInformation; any match
   * sets the Felica flag on the result.
   */
  private static final String FELICA_STRING = "BlackboardApp_app";

  private static final String ICLASS_SE_HEADER_STRING = "440144000000";

  private static final String BER_ENCODED_TAG_STRING_A58200 = "A58200";

  private static final String BER_ENCODED_TAG_STRING_8C8200 = "8C8200";

  /**
   * This status word and the next two are the ones the SNMP uploads treat as retryable: each such
   * reply raises the retry counter and the same line is sent again until the limit is passed.
   */
  private static final String LINE_HEADER_STRING_6A84 = "6A84";

  private static final String LINE_HEADER_STRING_6F03 = "6F03";

  private static final String LINE_HEADER_STRING_6F05 = "6F05";

  private static final String OCTET_STRING_ENCODING_PREFIX = "0482";

  /**
   * SNMP file lines that start with this character are skipped by every upload loop and are not
   * counted as messages.
   */
  private static final char SQ_BRACKET_START = '[';

  /**
   * An SNMP file line equal to this text is skipped, as are lines equal to 9000 or 6381.
   */
  private static final String STRING_1_0 = "1.0";

  /**
   * Used in two ways: a file line equal to it is skipped, and a reply carrying it as its status
   * word ends the retries for the line without raising the message counter.
   */
  private static final String LINE_HEADER_STRING_6381 = "6381";

  /**
   * A reply status equal to this ends the retries for a line and counts it as a confirmed message;
   * a file line equal to it is skipped.
   */
  private static final String LINE_HEADER_STRING_9000 = "9000";

  /**
   * Version string used when the reader firmware version is unknown
   */
  public static final String UNKNOWN_READER_FW_VERSION = "????";

  /**
   * Named logger shared by every instance; most messages are passed through log() so that they
   * carry the door id, serial number and session id.
   */
  private static final Logger LOGGER = LogManager.getLogger("readerLogger");

  /**
   * Lowercased so it can be compared with the lowercased segment names; the PIV flag is true only
   * when a segment name equals it exactly.
   */
  private static final CharSequence CHUID_APP = "ChuidApp".toLowerCase();

  /**
   * Per-instance builder, used here only to decode assembly file lines into TLV lists.
   */
  private final HIDReaderPresentationFrameBuilder frameBuilder = new HIDReaderPresentationFrameBuilder();

  /**
   * Status entry added to the reader status list when a SAM upload fails midway, and removed once
   * an upload started in bootloader mode completes; notifyProgress logs it specially.
   */
  private static final String SAM_BOOT_LOADER = "samBootLoader";

  /**
   * This field and the three after it are set once in the constructor and reused by every log line
   * and command.
   */
  SargentDoorAgent sargentDoorAgent;

  String accessPointId;

  String serialNumber;

  Long sessionId;

  HIDReaderApplicationService applicationService;

  private static final List<String> MKII_READER_ASSEMBLY = new ArrayList<String>(
      Arrays.asList("HidGlobal.OemPingerInterface", "HidGlobal.OemPingerImplementation"));

  /**
   * Lowercased because it is searched for in the lowercased hex of the data model table.
   */
  private static final String CSNONLY_APP = "87554C40".toLowerCase();

  /**
   * Compared with the SAM revision in loadBasicInformation, where a match skips the storage check,
   * and with the core revision in two upload methods, where a match triggers an internal data
   * store backup.
   */
  private static final String R7_SAM_VERSION = "0132";

  private static final String DSR_HOME = "DSR_HOME";
  /**
   * Read once when the class loads; configure builds the SE32 directory path from it.
   */
  private static final String DSR_HOME_DIRECTORY = System.getenv(DSR_HOME);

  /**
   * Getting the door agent object for configuration
   * 
   * @return SargentDoorAgent
   */
  public SargentDoorAgent getSargentDoorAgent() {
    return sargentDoorAgent;
  }

  /**
   * Getting the application service object
   * 
   * @return HIDReaderApplicationService
   */
  public HIDReaderApplicationService getApplicationService() {
    return applicationService;
  }

  /**
   * Constructor for initialization
   * 
   * @param sargentDoorAgent door agent used to talk to the reader
   */
  public HIDReaderService(SargentDoorAgent sargentDoorAgent) {
    // The agent must already be bound to a door whose access point exists, because the serial
    // number is read from that access point here. The session id is copied once for logging, while
    // tunnel attributes are always looked up with the agent's current session id.
    this.sargentDoorAgent = sargentDoorAgent;
    this.accessPointId = sargentDoorAgent.getMiddlewareDoorId();
    this.serialNumber =
        sargentDoorAgent.getDoorEventInterface().getAccessPoint(accessPointId).getSerialNumber();
    this.sessionId = sargentDoorAgent.getSessionId();
    // Each HIDReaderService creates its own application service, and every reader command in this
    // class goes through it.
    this.applicationService = new HIDReaderApplicationService(sargentDoorAgent);

  }

  /**
   * The ordinal of each constant is sent as the open-tunnel parameter byte (NORMAL 0, TOGGLE 1,
   * EXCLA 2), so the order of the constants must not change.
   */
  private enum ProxReaderConfigItemOpenTunnelMode {
    PROXCARDOPENTUNNELMODE_NORMAL, PROXCARDOPENTUNNELMODE_TOGGLE, PROXREADEROPENTUNNELMODE_32_EXCLA, PROXREADEROPENTUNNELMODE_LAST
  }

  /**
   * Maps the public tunnel setting to the internal enum. Any setting other than NORMAL, TOGGLE or
   * EXCLA is logged and rejected with IllegalArgumentException, and a null setting fails in the
   * switch with NullPointerException before anything is sent.
   */
  private ProxReaderConfigItemOpenTunnelMode translateProxOpenTunnelMode(
      ProxTunnelModeSettings proxOpenMode) {
    ProxReaderConfigItemOpenTunnelMode proxReaderConfigItemOpenTunnelMode = null;
    switch (proxOpenMode) {
      case NORMAL:
        proxReaderConfigItemOpenTunnelMode =
            ProxReaderConfigItemOpenTunnelMode.PROXCARDOPENTUNNELMODE_NORMAL;
        break;

      case TOGGLE:
        proxReaderConfigItemOpenTunnelMode =
            ProxReaderConfigItemOpenTunnelMode.PROXCARDOPENTUNNELMODE_TOGGLE;
        break;

      case EXCLA:
        proxReaderConfigItemOpenTunnelMode =
            ProxReaderConfigItemOpenTunnelMode.PROXREADEROPENTUNNELMODE_32_EXCLA;
        break;
      default:
        LOGGER.error(log(accessPointId, serialNumber, sessionId,
            "translateProxOpenTunnelMode - Invalid value of Prox Config Reader Mode"));
        throw new IllegalArgumentException("Invalid value of Prox Config Reader Mode");
    }
    return proxReaderConfigItemOpenTunnelMode;
  }



  /**
   * Add a delay for initialing and waiting time
   * 
   * @param delayTime in ms
   */
  protected void initializationDelay(int delayTime) {
    // An interrupt ends the wait early; it is logged and the method returns normally, so the
    // caller goes on after a shorter pause than it asked for.
    LOGGER.debug(log(accessPointId, serialNumber, sessionId, "Waiting : " + delayTime));

    try {
      Thread.sleep(delayTime);
    } catch (InterruptedException e) {
      LOGGER.error(log(accessPointId, serialNumber, sessionId, "initializationDelay Exception"), e);
    }
  }

  private void sendHandshake() {
    sargentDoorAgent.sendHandshake();
  }

  private boolean sendHandshakeCommand() {
    // Returns the agent's verdict on whether the handshake got an OK reply.
    return sargentDoorAgent.sendHandshakeWithOkResponse();
  }

  private void beginProxReaderConfig() {
    // Must come before the baud rate and open-tunnel commands in openExternalTunnel;
    // endProxConfigSession sends the matching end item.
    executeR3Commads(new CommandProxReaderConfig(
        new ProxReaderConfigParameterValue(ProxreaderConfigItem.PROXREADERCONFIGITEM_BEGINCONFIG)));
  }

  private void executeR3Commads(Command command) {
    // Every R3 config command in this class goes through a handshake and blocks until the lock
    // answers OK.
    sargentDoorAgent.sendCommandToLockWaitforOkWithHandshake(command);
  }

  private void setBaudRate(ProxreaderConfigItem baudRate) {
    LOGGER.info(log(accessPointId, serialNumber, sessionId, "Setting baudRate : " + baudRate));
    executeR3Commads(
        new CommandProxReaderConfig(new ProxReaderConfigParameterValue(baudRate)));

  }

  private void openTunnel(ProxReaderConfigItemOpenTunnelMode openTunnelMode)
      throws HidReaderServiceException {
    CommandProxReaderConfig proxReaderConfigCmd = null;
    // Asserting and then releasing reset comes before the tunnel request; the three config
    // commands are sent in this fixed order.
    proxReaderConfigCmd = new CommandProxReaderConfig(new ProxReaderConfigParameterValue(
        ProxreaderConfigItem.PROXREADERCONFIGITEM_RESETASSERT));
    executeR3Commads(proxReaderConfigCmd);

    proxReaderConfigCmd = new CommandProxReaderConfig(new ProxReaderConfigParameterValue(
        ProxreaderConfigItem.PROXREADERCONFIGITEM_RESETRELEASE));
    executeR3Commads(proxReaderConfigCmd);

    // The tunnel mode travels as one byte equal to the enum ordinal, so EXCLA becomes 2.
    proxReaderConfigCmd = new CommandProxReaderConfig(
        new ProxReaderConfigParameterValue(ProxreaderConfigItem.PROXREADERCONFIGITEM_OPENTUNNEL,
            ByteUtils.intToByte(openTunnelMode.ordinal())));
    try {

      // The r3 flag is set on the session before the open command is sent and removed in the
      // finally block, so it is present only during the open exchange.
      sargentDoorAgent.getModerator().bySessionId(sargentDoorAgent.getSessionId())
          .setAttribute("r3.session.hid.tunnel.open", Boolean.TRUE);
      initializationDelay(1000);
      System.out.println(HexStringUtils.toHex(proxReaderConfigCmd.toByteArray()));
      // Waits up to 5000 ms; the reply is decoded with the platform charset and must contain the
      // text console loop mode, otherwise the open is raised as a failure.
      String response =
          new String(executeAndGetResponseAsByteOpenTunnel(proxReaderConfigCmd, 5000));
      LOGGER.info(log(accessPointId, serialNumber, sessionId, response));
      if (!response.contains("console loop mode"))
        throw HidReaderServiceException.sendOpenTunnelException(response,
            HidResponseError.HID_OPEN_TUNNEL_ERROR);
      // Set only after the reader confirmed the loop mode; this asn flag stays set until
      // closeReaderTunnel removes it.
      sargentDoorAgent.getModerator().bySessionId(sargentDoorAgent.getSessionId())
          .setAttribute("asn.session.hid.tunnel.open", Boolean.TRUE);
    } finally {
      // Both r3 flags are cleared even when the open fails; clearing the close verification flag
      // here ends the window that switchProxReaderTunnelBaudrate opens before it reopens the
      // tunnel.
      sargentDoorAgent.getModerator().bySessionId(sargentDoorAgent.getSessionId())
          .removeAttribute("r3.session.hid.tunnel.open");
      sargentDoorAgent.getModerator().bySessionId(sargentDoorAgent.getSessionId())
          .removeAttribute("r3.session.hid.tunnel.close.verification");
      // The 5 s pause runs after success and failure alike, before the caller sends anything else.
      initializationDelay(5000);
    }
  }

  /**
   * Sends one command without a handshake and returns the raw reply. A fresh sequence number is
   * set before toByteArray is called for the observer, and the observer starts before sending so a
   * fast reply is not missed.
   */
  private byte[] executeAndGetResponseAsByteOpenTunnel(Command asnCommand,int dealy)
          throws DoorCommunicationException {
    byte[] response = null;

    List<Command> commandList = new LinkedList<>();

    commandList.add(asnCommand);

    asnCommand.setSequenceNumber(sargentDoorAgent.generateSequenceNumber());

    ResponseAsnDataObserver<byte[]> observer = sargentDoorAgent.getResponseObserverFactory()
        .createResponseByteDataObserver(sargentDoorAgent,
            new SimpleAsnCommand(asnCommand.toByteArray(), null));

    observer.startObserving();

    sargentDoorAgent.sendToDoorWithoutHandshake(commandList);

    // wait for response
    if (!sargentDoorAgent.waitForAsnCommand(observer,dealy)) {
      LOGGER.error(log(accessPointId, serialNumber, sessionId,
          "Door Time out occurred : AftreTimeOut(ms) " + dealy));
      throw new DoorTimeoutCommunicationException(sargentDoorAgent.getMiddlewareDoorId());
    }

    LOGGER.debug(log(accessPointId, serialNumber, sessionId, "Got Valid Response"));
    response = observer.getValue();
    System.out.println(HexStringUtils.toHex(response));
    return response;
  }

  /**
   * To open external tunnel for configuration
   * 
   * @param proxOpenMode tunnel mode used to open the tunnel
   * @param proxBaudRate baud rate to set before opening the tunnel, or null to keep the current one
   * @throws HidReaderServiceException if the tunnel could not be opened
   */
  public void openExternalTunnel(ProxTunnelModeSettings proxOpenMode,
      ProxreaderConfigItem proxBaudRate) throws HidReaderServiceException {
    // Translating first means an invalid mode fails before any command reaches the door.
    ProxReaderConfigItemOpenTunnelMode openTunnelMode = translateProxOpenTunnelMode(proxOpenMode);
    LOGGER.info(log(accessPointId, serialNumber, sessionId, "openExternalTunnel  Start"));
    // Handshake, begin config, optional baud rate and open tunnel go in this order with 100 ms
    // between steps; a null proxBaudRate keeps the reader's current rate.
    sendHandshake();
    initializationDelay(100);
    beginProxReaderConfig();
    initializationDelay(100);
    if (null != proxBaudRate) {
      setBaudRate(proxBaudRate);
    }
    initializationDelay(100);
    openTunnel(openTunnelMode);
    LOGGER.info(log(accessPointId, serialNumber, sessionId, "openExternalTunnel  End"));
  }

  /**
   * To close external tunnel after configuration
   * 
   * @param proxOpenMode tunnel mode that decides how many exclamation marks are sent
   */
  public void closeReaderTunnel(ProxTunnelModeSettings proxOpenMode) {
    LOGGER.info(log(accessPointId, serialNumber, sessionId, "toogle Tunnel"));
    ProxReaderConfigItemOpenTunnelMode tunnalMode = translateProxOpenTunnelMode(proxOpenMode);
    // Number of exclamation marks sent to leave the tunnel: NORMAL 1, TOGGLE 17, EXCLA 32.
    int repeat = 1;

    if (tunnalMode == ProxReaderConfigItemOpenTunnelMode.PROXCARDOPENTUNNELMODE_NORMAL)
      repeat = 1;
    else if (tunnalMode == ProxReaderConfigItemOpenTunnelMode.PROXCARDOPENTUNNELMODE_TOGGLE)
      repeat = 17;
    else if (tunnalMode == ProxReaderConfigItemOpenTunnelMode.PROXREADEROPENTUNNELMODE_32_EXCLA)
      repeat = 32;

    StringBuilder s = new StringBuilder();
    for (int i = 0; i < repeat; i++)
      s.append("!");
    // The marks are ASCII, so the bytes are the same under any default charset.
    byte[] byteCommand = s.toString().getBytes();

    List<AsnCommand> Commands = new ArrayList<AsnCommand>();
    Commands.add(new SimpleAsnCommand(byteCommand, null));

    try {
      // Sent as a plain ASN payload; no reply is awaited here.
      sargentDoorAgent.sendToDoorAsnCommand(Commands);
    } finally {
      // Both tunnel flags are cleared whether or not the send failed; a failure while clearing
      // them is only logged, so it cannot replace the send's own exception. The 5 s wait after
      // this block runs only when the send succeeded.
      try {
        sargentDoorAgent.getModerator().bySessionId(sargentDoorAgent.getSessionId())
            .removeAttribute("asn.session.hid.tunnel.open");
        sargentDoorAgent.getModerator().bySessionId(sargentDoorAgent.getSessionId())
            .removeAttribute("r3.session.hid.tunnel.open");
      } catch (Exception e) {
        LOGGER.error(log(accessPointId, serialNumber, sessionId, e.getMessage()), e);
      }


    }
    // Wait for the reader after closing the tunnel
    initializationDelay(5000);
  }

  /**
   * To end the session for HID commands in the reader
   */
  public void endProxConfigSession() {
    LOGGER.info(log(accessPointId, serialNumber, sessionId, "endProxConfigSession"));
    // Closes the config session that beginProxReaderConfig opened.
    executeR3Commads(new CommandProxReaderConfig(
        new ProxReaderConfigParameterValue(ProxreaderConfigItem.PROXREADERCONFIGITEM_ENDCONFIG)));
  }

  /**
   * To close tunnel from external in reader
   * 
   * @param tunnelModeSettings tunnel mode that decides how many exclamation marks are sent
   * 
   */
  public void closeExternalReaderTunnel(ProxTunnelModeSettings tunnelModeSettings) {
    // Any exception in the close sequence is logged and not rethrown, so callers such as the
    // finally block in configure go on regardless.
    try {
      initializationDelay(2000);
      closeReaderTunnel(tunnelModeSettings);
      LOGGER.info(
          log(accessPointId, serialNumber, sessionId, "sending handshake for verify Tunnel Closed"));
      // The verification flag is set before the handshake that follows the close, and the finally
      // block removes it in every case.
      sargentDoorAgent.getModerator().bySessionId(sargentDoorAgent.getSessionId())
          .setAttribute("r3.session.hid.tunnel.close.verification", Boolean.TRUE);
      sendHandshake();
      initializationDelay(1000);
      // Ending the config session is the last step; if any earlier step throws, the end item is
      // not sent.
      endProxConfigSession();
    } catch (Exception e) {
      LOGGER.error(log(accessPointId, serialNumber, sessionId, "Tunnel is not closed properly"), e);
    } finally {
      
      sargentDoorAgent.getModerator().bySessionId(sargentDoorAgent.getSessionId())
              .removeAttribute("r3.session.hid.tunnel.close.verification");
    }
  }

  private void samCommandSuspendAutonmousMode(HIDReaderApplicationService applicationService)
      throws HidReaderServiceException {
    LOGGER.info(log(accessPointId, serialNumber, sessionId, "samCommandSuspendAutonmousMode"));
    // A false result becomes an exception with the exact text that loadBasicInformation searches
    // for to detect a reader in core bootloader.
    boolean result = applicationService.samCommandSuspendAutonomousMode(false, 3);
    if (!result) {
      throw HidReaderServiceException.getSuspendAutonomousModeException(
          "Unable to suspend autonomous mode");
    }
  }

  /**
   * To get the version information for sam upgradation
   * 
   * @param applicationService object with its data packet
   * @return the sam version response
   * @throws HidReaderServiceException
   */
  public HIDReaderApplicationService.SamResponseVersionInfo samCommandGetVersionInfo(
      HIDReaderApplicationService applicationService) throws HidReaderServiceException {
    return applicationService.samCommandGetVersionInfo();
  }

  /**
   * To verify if the sam core is in bootloader mode
   * 
   * @return Pair of (sam boot loader, sam boot loader at 115200) and core boot loader
   * @throws HidReaderServiceException if switch baurate fails
   */
  public Pair<Pair<Boolean, Boolean>, Boolean> isSamCoreBLMode() throws HidReaderServiceException {
    boolean isSamInBootLoaderMode = false;
    boolean isCoreInBootLoaderMode = false;
    boolean samBL115200 = false;
    HIDReaderApplicationService applicationService = this.getApplicationService();

    // First pass at the current tunnel rate; nothing is flagged when the core is not in bootloader
    // and both CPU types are known.
    try {
      SamResponseVersionInfo samvar = this.samCommandGetVersionInfo(applicationService);
      Pair<Boolean, CoreResponseGetVersionInfo> coreVer =
          this.isCoreInBootloaderMode();
      LOGGER.info(
          log(accessPointId, serialNumber, sessionId, "sam Version\t " + samvar.toString()));
      LOGGER.info(log(accessPointId, serialNumber, sessionId,
          " core BL\t " + coreVer.getLeft() + "core version\t" + coreVer.getRight()));
      if (coreVer.getLeft() || (coreVer.getRight().getCoreCpuType().equals(CoreCpuType.UNKNOWN)
          || CPUType.UNKNOWN.equals(samvar.getCpuType()))) {
        // Core bootloader takes priority over the SAM checks; a known core CPU together with an
        // unknown SAM CPU means the SAM bootloader answered at 115200.
        if (coreVer.getLeft()) {
          // core boot loader found
          isCoreInBootLoaderMode = true;
        } else if (!coreVer.getRight().getCoreCpuType().equals(CoreCpuType.UNKNOWN)
            && CPUType.UNKNOWN.equals(samvar.getCpuType())) {
          // sam BL found
          isSamInBootLoaderMode = true;
          samBL115200 = true;
        } else {
          // check sam BL at 9600
          String msg = "Checking sam core BL on 9600";
          // Core CPU unknown without a core bootloader: this exception only carries control to the
          // catch below, which recognizes it by this text, so the text and the contains check must
          // stay identical.
          throw HidReaderServiceException.getFirmwareVersionException(
              log(accessPointId, serialNumber, sessionId, msg));
        }
      }

    } catch (HidReaderServiceException e) {
      if (e.getMessage().contains("Checking sam core BL on 9600")) {
        // Retry at 9600: the tunnel is switched from 115200 and the same classification runs
        // again. On this path the tunnel is not switched back, and a SAM bootloader result sets
        // samBL115200 to false.
        switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_115200, Baudrate.BAUDRATE_9600,
            ProxTunnelModeSettings.EXCLA, true);
        SamResponseVersionInfo samvar = this.samCommandGetVersionInfo(applicationService);
        Pair<Boolean, CoreResponseGetVersionInfo> coreVer =
            this.isCoreInBootloaderMode();
        LOGGER.info(
            log(accessPointId, serialNumber, sessionId, "sam Version\t " + samvar.toString()));
        LOGGER.info(log(accessPointId, serialNumber, sessionId,
            " core BL\t " + coreVer.getLeft() + "core version\t" + coreVer.getRight()));
        if (coreVer.getLeft() || (coreVer.getRight().getCoreCpuType().equals(CoreCpuType.UNKNOWN)
            || CPUType.UNKNOWN.equals(samvar.getCpuType()))) {
          if (coreVer.getLeft()) {
            // core boot loader found
            isCoreInBootLoaderMode = true;
          } else if (!coreVer.getRight().getCoreCpuType().equals(CoreCpuType.UNKNOWN)
              && CPUType.UNKNOWN.equals(samvar.getCpuType())) {
            // sam BL found
            isSamInBootLoaderMode = true;
            samBL115200 = false;
          } else {
            // after failing sam/core version at 9600 and 115200
            String msg =
                "Reader Not respoding for sam/core version on 9600 and 115200 , Reader is not working trying hard reset";
            // Neither rate gave a usable answer, so the failure is raised to the caller.
            throw HidReaderServiceException.getFirmwareVersionException(
                log(accessPointId, serialNumber, sessionId, msg));
          }
        }
      } else {
        // Any other failure propagates unchanged.
        throw e;
      }
    }
    // Example: core not in bootloader, core CPU known and SAM CPU unknown on the first pass gives
    // ((true, true), false).
    return Pair.of(Pair.of(isSamInBootLoaderMode, samBL115200), isCoreInBootLoaderMode);
  }

  /**
   * Verify if core is in bootloader mode
   * 
   * @return true if the core is in boot loader mode
   * @throws HidReaderServiceException need to switch the baud rate for this
   */
  public boolean isCoreInBootLoaderMode() throws HidReaderServiceException {
    boolean isCoreInBootLoaderMode = false;
    try {
      // Calls the private isCoreInBootloaderMode, whose name differs from this method only in the
      // case of one letter; it makes a single version read.
      Pair<Boolean, CoreResponseGetVersionInfo> coreVer =
          this.isCoreInBootloaderMode();
      LOGGER.info(log(accessPointId, serialNumber, sessionId,
          "isCoreInBootLoaderMode\t " + coreVer.getLeft() + "\t" + coreVer.getRight()));
      // A known core CPU outside bootloader returns false with no baud switch; an unknown CPU
      // triggers the 9600 retry through the catch, which matches the message text.
      if (coreVer.getLeft()) {
        // core boot loader found
        isCoreInBootLoaderMode = true;
      } else if (coreVer.getRight().getCoreCpuType().equals(CoreCpuType.UNKNOWN)) {
        String msg =
            "Problems getting the Core Version Information , Unable to suspend autonomous mode";
        throw HidReaderServiceException.getFirmwareVersionException(
            log(accessPointId, serialNumber, sessionId, msg));
      }
    } catch (HidReaderServiceException e) {
      if (e.getMessage().contains("Unable to suspend autonomous mode")) {
        LOGGER.info(log(accessPointId, serialNumber, sessionId,
            "suspend autonomous mode failes try switching baud rate"));
        // If the retry at 9600 finds the bootloader, the tunnel is left at 9600; otherwise it is
        // switched back to 115200 before the exception is thrown.
        switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_115200, Baudrate.BAUDRATE_9600,
            ProxTunnelModeSettings.EXCLA, true);

        Pair<Boolean, CoreResponseGetVersionInfo> coreVer =
            this.isCoreInBootloaderMode();
        if (coreVer.getLeft()) {
          // core boot loader found
          isCoreInBootLoaderMode = true;
        } else {

          this.switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,
              ProxTunnelModeSettings.EXCLA, true);
          throw HidReaderServiceException.getCoreResetSamException(
              "Reader is not working trying hard reset");

        }

      } else {
        throw e;
      }
    }
    return isCoreInBootLoaderMode;

  }

  /**
   * Function used internally within this class to load basic information from the paxreader
   * 
   * @throws HidReaderServiceException to get the basic information from the reader
   */

  public ReaderFirmwareInfo loadBasicInformation() throws HidReaderServiceException {

    String internalSerialNumber = null;
    // Together with the MKII flag set below, this internal serial number decides the board type.
    internalSerialNumber = sargentDoorAgent.getDoorEventInterface().getAccessPoint(accessPointId)
        .getAttribute(AccessPointAttribute.SERIAL_NUMBER_INTERNAL);

    ReaderFirmwareInfo readerInfo = new ReaderFirmwareInfo();
    HIDReaderApplicationService applicationService = this.getApplicationService();

    LOGGER.info(log(accessPointId, serialNumber, sessionId, "loadBasicInformation Start"));
    try {
      // Suspending autonomous mode comes before every SAM and core query below. If it fails, the
      // method returns from the catch whatever the exception text is, and only the core bootloader
      // case fills in any fields.
      samCommandSuspendAutonmousMode(applicationService);
    } catch (HidReaderServiceException e) {
      if (e.getMessage().contains("Unable to suspend autonomous mode")) {
        LOGGER.info(log(accessPointId, serialNumber, sessionId,
            "suspend autonomous mode fail try switching baud rate"));
        // A reader that cannot be suspended at 115200 is asked for its core version at 9600;
        // versions 0101 and 0100 are the ones isCoreInBootloaderMode also treats as core
        // bootloader.
        switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_115200, Baudrate.BAUDRATE_9600,
            ProxTunnelModeSettings.EXCLA, true);
        String res = this.getCoreVersionHex(this.getDeviceCoreVersion());
        LOGGER.info(log(accessPointId, serialNumber, sessionId, "Device Core Version : " + res));
        if (!(res.equals("0101") || res.equals("0100"))) {

          // Not a bootloader version: the tunnel goes back to 115200 and the suspend failure is
          // raised.
          switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,
              ProxTunnelModeSettings.EXCLA, true);

          throw HidReaderServiceException.getSuspendAutonomousModeException(
              "Unable to suspend autonomous mode");

        } else {
          // Unable to suspend autonomous mode, Reader is in core bootloader mode
          // stop proceeding with further information
          readerInfo.setCoreRevision(res);
          // Core bootloader: the tunnel stays at 9600 and only the core revision and the
          // bootloader flag are set on the returned info.
          LOGGER.info(log(accessPointId, serialNumber, sessionId, "Core FW version : " + res));
          readerInfo.setBootLoaderMode(true);
        }
      }
      return readerInfo;
    }

    // The SAM revision is the major/minor value uppercased; R7_SAM_VERSION is compared with this
    // exact string further down.
    SamResponseVersionInfo samRevisionInfo = samCommandGetVersionInfo(applicationService);
    readerInfo.setSamRevision(String.valueOf(samRevisionInfo.getMajorMinor()).toUpperCase());
    readerInfo.setSamFirmwareId(byteToHex(samRevisionInfo.getFirmwareId()));
    readerInfo.setSamCpuType(samRevisionInfo.getCpuType().toString());

    byte[] sN = getSamSerialNumber(applicationService);
    readerInfo.setSamSerialNumber(byteToHex(sN));

    CoreResponseGetVersionInfo coreVer = coreCommandGetVersionInfo(applicationService);
    readerInfo.setCoreRevision(byteToHex(coreVer.getVersion()));
    readerInfo.setCoreFirmwareId(byteToHex(coreVer.getFirmwareID()));
    // A null CPU or board type from the core becomes the text Unknown instead of failing on
    // toString.
    readerInfo
        .setCoreCpuType(coreVer.getCoreCpuType() == null ? UNKNOWN : coreVer.getCoreCpuType().toString());
    readerInfo
        .setCoreBoradType(coreVer.getCoreBoardType() == null ? UNKNOWN : coreVer.getCoreBoardType().toString());

    // The board revision sets the MKII flag: RevA gives false, RevB gives true, and any other
    // revision leaves the default of ReaderFirmwareInfo.
    BoardRevInfo boredRevision = samCommandGetBoardRevision(applicationService, serialNumber);
    LOGGER.info(boredRevision.toString());
    if (CoreBoredRevision.RevA.equals(boredRevision.getBoardRevision())) {
      readerInfo.setMKII(false);
    } else if (CoreBoredRevision.RevB.equals(boredRevision.getBoardRevision())) {
      readerInfo.setMKII(true);
    }
    
    readerInfo.setBoardType(HumanInterface.getBoardType(internalSerialNumber, readerInfo.isMKII()));

    // Autonomous mode is resumed here, so the memory, segment, BLE and data model queries below
    // run with it resumed; a resume failure throws and ends the method.
    samCommandResumeAutonmousMode(applicationService);

    SamResponseGetPersistentMemoryInfo persistentMemory = null;
    // A failure here is only logged; persistentMemory then stays null, the .NET flag is not set
    // and no segment list is read.
    try {
      persistentMemory = getPersistentMemoryInfo(applicationService);
      readerInfo.setDotNetArchitecture(persistentMemory != null);

    } catch (HidReaderServiceException e) {
      LOGGER.warn(log(accessPointId, serialNumber, sessionId, e.getMessage()), e);
    }

    LOGGER.info("SAM version : " + readerInfo.getSamRevision());

    // The storage check is skipped when the SAM revision equals R7_SAM_VERSION. Otherwise 20 or
    // fewer free entries marks a purge as required, while 21 or more or a null reply clears it; a
    // failure is logged and leaves the flag as it was.
    if (!R7_SAM_VERSION.equals(readerInfo.getSamRevision())) {
      SamResponseGetPersistentMemoryStorageInfo persistentStorage = null;
      try {
        persistentStorage = getPersistentStorageInfo(applicationService);
        if (persistentStorage != null && persistentStorage.getFreeEntries() <= 20) {
          readerInfo.setPurgeRequired(true);

        } else {
          readerInfo.setPurgeRequired(false);
        }
      } catch (HidReaderServiceException e) {
        LOGGER.warn(log(accessPointId, serialNumber, sessionId, e.getMessage()), e);
      }
    }

    // Null when persistent memory was unavailable; then the assembly list stored below is empty.
    List<SamResponseGetSegmentInfo> listSegmentInfo =
        retrieveSegmentInfoForAllocatedSlots(applicationService, persistentMemory);

    List<String> assemblies = new ArrayList<String>();
    if (listSegmentInfo != null) {
      String segName;
      // Names are stored lowercased for the PIV check, while the Felica match uses the name in its
      // original case.
      for (int i = 0; i < listSegmentInfo.size(); i++) {
        SamResponseGetSegmentInfo segmentInfo = listSegmentInfo.get(i);
        assemblies.add(segmentInfo.getName().toLowerCase());
        segName = segmentInfo.getName();
        if ((segName != null) && (segName.contains(FELICA_STRING))) {
          readerInfo.setFelicaReader(true);
        }
      }
    }
    
    readerInfo.setListSegmentInfo(assemblies);

    // PIV support means one segment is named ChuidApp in any letter case.
    Boolean isPivSupported = checkForPiv(assemblies);
    readerInfo.setPiv(isPivSupported);

    // A null BLE version leaves the BLE flag at its default; any non-null array sets it, with the
    // version stored as uppercase hex.
    byte[] bleVersion = getBleVersionInfo(applicationService);
    if (bleVersion != null) {
      readerInfo.setBle(true);
      readerInfo.setBleVersion(byteToHex(bleVersion));
    }

    // The .NET flag chooses which table request is made; a null table leaves the Elite flag unset.
    byte[] dataModelTable =
        getDataModelsProtocolOrderedTable(applicationService, readerInfo.isDotNetArchitecture());

    if (dataModelTable != null) {
      String dataModelTableHex = HexStringUtils.toHex(dataModelTable).toLowerCase();
      LOGGER.info("CSN String : " + dataModelTableHex);
      // On .NET readers an empty table or one containing CSNONLY_APP clears Elite and anything
      // else leaves it as it was; on other readers an empty table or either of the two fixed
      // patterns clears it and anything else sets it.
      if (readerInfo.isDotNetArchitecture()) {
        if (dataModelTableHex.isEmpty() || dataModelTableHex.contains(CSNONLY_APP)) {
          readerInfo.setElite(false);
        }
      } else {
        if (dataModelTableHex.isEmpty() || dataModelTableHex.contains("080000070308")
            || dataModelTableHex.contains("080000070008")) {
          readerInfo.setElite(false);
        } else {
          readerInfo.setElite(true);
        }
      }
    }

    LOGGER.info(log(accessPointId, serialNumber, sessionId, "loadBasicInformation End"));

    return readerInfo;
  }

  /**
   * Turns the service's checked communication and R3 exceptions into HidReaderServiceException.
   */
  private HIDReaderApplicationService.BoardRevInfo samCommandGetBoardRevision(
      HIDReaderApplicationService applicationService, String serialNumber)
      throws HidReaderServiceException {
    try {
      return applicationService.samCommandGetBoardRevision(serialNumber);
    } catch (CommunicationException | R3CommandsException e) {
      throw HidReaderServiceException.getSamGetVersionInfoException(e);
    }
  }

  /**
   * Asks up to three times and returns the first reply longer than one byte; if none is, the last
   * reply is returned as it is, which may be null or a single byte. A communication failure is
   * wrapped on its first occurrence, with no further attempts.
   */
  private byte[] getDataModelsProtocolOrderedTable(HIDReaderApplicationService applicationService,
      boolean isR8) throws HidReaderServiceException {
    byte[] response = null;
    try {
      for (int i = 0; i < 3; i++) {
        response = applicationService.getDataModelsProtocolOrderedTable(isR8);
        if (response != null && response.length > 1) {
          return response;
        }
      }
    } catch (CommunicationException | R3CommandsException e) {
      throw HidReaderServiceException.getBleVersionInfoException(e);
    }
    return response;
  }

  /**
   * Exact element match, so the names must already be lowercased, as loadBasicInformation does.
   */
  private Boolean checkForPiv(List<String> assemblyNameList) {
    return assemblyNameList.contains(CHUID_APP);
  }

  /**
   * This operation will retrieve the segment info for all the allocated slots given by persistent
   * memory info
   * 
   * 
   * @return List of <SegmentInfo> List of segment information for every allocated slot
   * @throws HidReaderServiceException
   */
  private List<SamResponseGetSegmentInfo> retrieveSegmentInfoForAllocatedSlots(
      HIDReaderApplicationService applicationService,
      SamResponseGetPersistentMemoryInfo persistentMemory) throws HidReaderServiceException {
    // Queries slots 0 to the allocated count minus one, in order; with 3 allocated slots the list
    // holds slots 0, 1 and 2. The slot index is narrowed to a byte, so indexes above 127 are
    // passed as negative bytes.
    if (persistentMemory != null) {
      int numAllocatedSlots = persistentMemory.getAllocatedSlotNumber();

      LOGGER.info(log(accessPointId, serialNumber, sessionId, "ProxCard - Persistent Info: "));
      LOGGER.info("Total Slot #: " + persistentMemory.getTotalSlotNumber());
      LOGGER.info("Allocated Slot #: " + persistentMemory.getAllocatedSlotNumber());
      LOGGER.info("Total Memory #:  " + persistentMemory.getTotalMemory());
      LOGGER.info("Allocated Memory #: " + persistentMemory.getAllocatedMemory());
      LOGGER.info("Linear Memory #: " + persistentMemory.getLinearFreeMemory());

      List<SamResponseGetSegmentInfo> listSegmentInfo = new ArrayList<SamResponseGetSegmentInfo>();

      for (int i = 0; i < numAllocatedSlots; i++) {
        SamResponseGetSegmentInfo segmentInfo = samCommandGetSegmentInfo(applicationService, i);
        listSegmentInfo.add(segmentInfo);
      }

      for (int i = 0; i < listSegmentInfo.size(); i++) {
        LOGGER.info("Slot number : " + i + "\t Name:  " + listSegmentInfo.get(i).getName());
      }

      return listSegmentInfo;
    }

    return null;
  }

  /**
   * To open tunnel and switch the baudrate in prox reader
   * 
   * @param oldValue The old baud rate
   * @param newValue The new baud rate configured
   * @param tunnelModeSettings tunnel mode used to close and reopen the tunnel
   * @param isFelica not used by the switch
   * @throws HidReaderServiceException if api doesn't work properly
   */
  public void switchProxReaderTunnelBaudrate(Baudrate oldValue, Baudrate newValue,
      ProxTunnelModeSettings tunnelModeSettings, boolean isFelica) throws HidReaderServiceException {
    LOGGER.info(log(accessPointId, serialNumber, sessionId, "switchProxReaderTunnelBaudrate "
        + "oldBaudRate: " + oldValue.toString() + "newBaudrate: " + newValue.toString()));

    // Only the two arguments are compared, not the rate the tunnel really uses: equal values do
    // nothing and any differing pair runs the full close, set rate and reopen sequence.
    if (oldValue != newValue) {
      try {
        closeReaderTunnel(tunnelModeSettings);
        // The verification flag is set between the close and the handshake, and is removed again
        // by the finally block in openTunnel.
        sargentDoorAgent.getModerator().bySessionId(sargentDoorAgent.getSessionId())
            .setAttribute("r3.session.hid.tunnel.close.verification", Boolean.TRUE);
        sendHandshake();
        initializationDelay(100);
        // Example: 115200 to 9600 with EXCLA sends 32 marks to close, then the BAUDRATE9600 config
        // item, then reopens with mode byte 2.
        ProxreaderConfigItem proxreaderConfigItem = translateBaudRate(newValue);
        LOGGER.debug(log(accessPointId, serialNumber, sessionId,
            "Baudrate " + proxreaderConfigItem.toString()));
        executeR3Commads(new CommandProxReaderConfig(
            new ProxReaderConfigParameterValue(proxreaderConfigItem)));

        initializationDelay(100);
        ProxReaderConfigItemOpenTunnelMode openTunnelMode =
            translateProxOpenTunnelMode(tunnelModeSettings);

        openTunnel(openTunnelMode);
      } catch (HidReaderServiceException e) {

        // Only HidReaderServiceException is wrapped; runtime and communication failures from the
        // R3 commands propagate as they are.
        throw HidReaderServiceException.switchReaderTunnelBaudRateException(e);
      }
    }
  }

  /**
   * To send the SAM snmp file over the serial tunnel
   * 
   * @param data firmware and loader file names
   * @param destinationHeader not used by this upload
   * @param readerInfo2 reader information holding the access point id
   * @param samBootLoader true if the SAM is already in boot loader mode
   */
  public void sendSnmpFileSerial(ReaderFirmwareFileUploadData data, String destinationHeader,
      ReaderFirmwareInfo readerInfo2, boolean samBootLoader)
      throws HidReaderServiceException, CommunicationException, R3CommandsException {
    Boolean isSambootLoaderRequired = false;
    // Raises the shared command timeout to 20 for the upload; it is set back to 5 only when the
    // method reaches its last lines.
    CommunicationSettings.INSTANCE.setHIDREADER_COMMAND_TIMEOUT(20);

    String snmpFileName = data.getFirmwareFileName();

    String snmpLoader = data.getLoaderFileName();
    // Shadows the field: logs and status updates in this method use the id from readerInfo2.
    String accessPointId = readerInfo2.getAccessPointId();
    LOGGER.info(log(accessPointId, serialNumber, sessionId, "sendSnmpFile Start"));

    LOGGER.info(log(accessPointId, serialNumber, sessionId, "snmp file name " + snmpFileName));
    LOGGER.info(log(accessPointId, serialNumber, sessionId, "snmp loader file name " + snmpLoader));

    // Expected version taken from the file name, compared after the upload with the version the
    // SAM reports.
    String versionedFileNamePath = HidFileUtil.getVersionNumber(snmpFileName);

    List<String> lines = readLines(snmpFileName);
    byte[] finalData = null;

    byte[] response = {0};
    int numberOfSnmpMessages = 0;
    int totalMessages = 0;
    String msg = "";
    HIDReaderApplicationService applicationService = this.getApplicationService();

    // The order is reset, 3 s pause, backup of the internal store, loader APDU file, reset again.
    // In the bootloader case only the tunnel is moved from 115200 to 9600.
    if (!samBootLoader) {
      // put the SAM into loader mode; skipped when it is already in boot loader mode
      coreResetSam(applicationService);
      initializationDelay(3000);
      samBackupInternalDataStore(applicationService);
      sendApduConfigFile(snmpLoader, applicationService, false);
      coreResetSam(applicationService);
    } else {
      LOGGER.info(log(accessPointId, serialNumber, sessionId,
          "Skipping SAM APDU config due to SAM bool Loader "));
      switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_115200, Baudrate.BAUDRATE_9600,
          ProxTunnelModeSettings.EXCLA, false);
    }

    // Counts the lines that will be sent; a line equal to 9000, 6381 or 1.0, or starting with [,
    // is skipped here and in the send loop. An empty line would make charAt(0) throw.
    for (String line : lines) {
      if (LINE_HEADER_STRING_9000.equals(line) || LINE_HEADER_STRING_6381.equals(line)
          || line.charAt(0) == SQ_BRACKET_START || STRING_1_0.equals(line)) {
        continue;
      } else {
        numberOfSnmpMessages++;
      }
    }
    totalMessages = numberOfSnmpMessages;
    boolean success = false;
    byte[] responseTag = new byte[2];
    String rsp = "";
    int retryCounter = 0;
    int messageCounter = 0;
    float totalProgress;
    LOGGER.info(log(accessPointId, serialNumber, sessionId,
        "total lines in the SNMP file: " + lines.size()));

    isSambootLoaderRequired = true;
    totalProgress = totalMessages;
    for (String line : lines) {
      if (LINE_HEADER_STRING_9000.equals(line) || LINE_HEADER_STRING_6381.equals(line)
          || line.charAt(0) == SQ_BRACKET_START || STRING_1_0.equals(line)) {
        continue;
      } else {
        // Each kept line is hex text sent as the frame itself with no extra header, with a 10 s
        // timeout per attempt.
        finalData = HexStringUtils.toByteArray(line);
        retryCounter = 0;
        success = false;
        do {
          response = sendReaderCommand(finalData, 0, 10000, applicationService);
          LOGGER.debug(
              log(accessPointId, serialNumber, sessionId,
                  "Actual Response recieved by the reader: "
                      + HexStringUtils.toHex(response)));
          // A URT error reply ends the upload at once: the SAM_BOOT_LOADER status is recorded and
          // handleSendSnmpFileError throws.
          if (getApplicationService().getFrameBuilder().isUrtErrorMessage(response)) {
            LOGGER.error(log(accessPointId, serialNumber, sessionId,
                "Aborting after getting 10 URT framing error"));
            this.notifyProgress(accessPointId, SAM_BOOT_LOADER);
            this.handleSendSnmpFileError("Not a valid core response: " + HexStringUtils.toHex(response));
            return;
          }
          // Replies shorter than 14 bytes are treated as no reply.
          if (response != null && response.length >= 14) {

            // If the first byte is not 00, a 00 byte is prepended so the status word is read from
            // indexes 12 and 13; for a reply starting with 12, its original bytes 11 and 12 become
            // the status.
            if (!"00".equals(HexStringUtils.toHex(response).substring(0, 2))) {
              response = HexStringUtils.toByteArray("00" + HexStringUtils.toHex(response));
              LOGGER.info(log(accessPointId, serialNumber, sessionId,
                  "Updated response : " + HexStringUtils.toHex(response)));
            }
            responseTag[0] = response[12];
            responseTag[1] = response[13];
            rsp = HexStringUtils.toHex(responseTag);
            // 9000 confirms the line and raises messageCounter, 6381 confirms it without counting,
            // the three retry statuses resend it, and any other status aborts.
            switch (rsp) {
              case LINE_HEADER_STRING_9000:
                messageCounter++;
                success = true;
                break;

              case LINE_HEADER_STRING_6381:
                success = true;
                break;

              case LINE_HEADER_STRING_6F05:
              case LINE_HEADER_STRING_6F03:
              case LINE_HEADER_STRING_6A84:
                // retryCounter is reset for each line and shared with the no-reply branch; the
                // fourth retry status for one line aborts, so three 6F05 replies followed by 9000
                // still succeed.
                retryCounter++;
                if (retryCounter > 3) {
                  msg = "Too many retries on [6F05] replies.\nAborting Program!";
                  this.notifyProgress(accessPointId, SAM_BOOT_LOADER);
                  this.handleSendSnmpFileError(msg + " RX: " + HexStringUtils.toHex(response));
                }
                break;

              default:
                notifyProgress(accessPointId, SAM_BOOT_LOADER);
                msg = "Incorrect Reply on message # " + messageCounter
                    + "\n Ignore Program!." + "\nReply = " + HexStringUtils.toHex(response);
                LOGGER.error(log(accessPointId, serialNumber, sessionId, msg));
                this.handleSendSnmpFileError(msg + " RX: " + HexStringUtils.toHex(response));
                break;
            }
          } else {
            // The fifth short or missing reply for one line aborts the upload.
            retryCounter++;
            if (retryCounter > 4) {
              this.notifyProgress(accessPointId, SAM_BOOT_LOADER);
              msg = "Too many retries on reply-timeouts.\nAborting Program!";
              this.handleSendSnmpFileError(msg + " RX: " + HexStringUtils.toHex(response));
            }
          }
          // 10 ms pause before the next attempt or the next line.
          initializationDelay(10);
        } while (!success);
      }
    }
    isSambootLoaderRequired = false;
    // After an upload started in bootloader mode, the SAM_BOOT_LOADER entry is removed from the
    // status list and the tunnel goes back from 9600 to 115200.
    if (samBootLoader) {
      List<String> readerStatus = sargentDoorAgent.getDoorEventInterface()
          .getReaderFirmwareDetailsStatusForAccessPoint(accessPointId);
      List<String> lstRes = new ArrayList<>(readerStatus);
      lstRes.remove(SAM_BOOT_LOADER);
      sargentDoorAgent.getDoorEventInterface().updateReaderFirmwareDetailsStatusForAccessPoint(
          accessPointId, String.join("\n", lstRes));
      switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,
          ProxTunnelModeSettings.EXCLA, false);
    }

    notifyProgress(accessPointId, snmpFileName);

    // Reset the SAM, wait 25 s, then compare its version with the one in the file name; a mismatch
    // after three reads aborts.
    coreResetSam(applicationService);
    waitAndUpdateProgress(25);
    boolean samCorrect = checkDeviceVersion(FirmwareSelect.SAM, versionedFileNamePath);
    if (!samCorrect) {
      msg = "SAM Version did not verify after upgrade.";
      this.handleSendSnmpFileError(msg);
    }
    waitAndUpdateProgress(7);
    waitAndUpdateProgress(5);

    // The core is reset after the SAM check and must report success; its version is then read and
    // the error number of that reply checked.
    if (!this.coreResetCore(applicationService)) {
      msg = "Unable to Reset the Core";
      this.handleSendSnmpFileError(msg);
    }
    waitAndUpdateProgress(7);

    CoreResponseGetVersionInfo version = this.coreCommandGetVersionInfo(applicationService);
    HidCommandResponseError responseError = applicationService.getHidCommandResponseError();
    boolean isErrorInResponse = errorInResponse(responseError);
    if (isErrorInResponse) {
      msg = "Problems getting the Core Version Information";
      this.handleSendSnmpFileError(msg);
    }
    CommunicationSettings.INSTANCE.setHIDREADER_COMMAND_TIMEOUT(5);
    LOGGER.info(log(accessPointId, serialNumber, sessionId, " sendSnmpFile end"));

  }

  /**
   * Returns if response has HID error or not
   * 
   * @param responseError error of the last HID command
   * @return true if the error number is not erNoError
   */
  private boolean errorInResponse(HidCommandResponseError responseError) {

    // Logs at error level on every call, even when the error number matches erNoError; returns
    // true for any other number.
    LOGGER.error(log(accessPointId, serialNumber, sessionId,
        "The error code found is: " + responseError.getErrNo()
            + " while error number expected is: " + ErrorCode.erNoError.getValue()));
    return (responseError.getErrNo() != ErrorCode.erNoError.getValue()) ? true : false;

  }


  /**
   * This method and the two below always throw, wrapping the message with door id, serial number
   * and session id; callers rely on that to leave their loops.
   */
  private void handleSendSnmpFileError(String msg) throws HidReaderServiceException {
    throw HidReaderServiceException.sendSnmpFileException(
        log(accessPointId, serialNumber, sessionId, msg));
  }
  
  private void handleSendAssemblyFileError(String msg) throws HidReaderServiceException {
	    throw HidReaderServiceException.sendAssemblyFileException(
	        log(accessPointId, serialNumber, sessionId, msg));
	  }

  private void handleCoreFirmwareUpgradeError(String msg) throws HidReaderServiceException {
    throw HidReaderServiceException.coreFirmwareUpgradeException(
        log(accessPointId, serialNumber, sessionId, msg));
  }

  /**
   * sendAssemblyFile
   * 
   * @param uploadData holds the assembly file name
   * @param manualAssemblyUpload not used by this upload
   * @param accessPointId door id used for logging and status
   * @param clearAssembly erase the existing assemblies before uploading
   * @return true if all assembly messages were sent
   * @throws HidReaderServiceException
   * @throws CommunicationException
   */
  public boolean sendAssemblyFile(AssemblyFileUploadData uploadData, boolean manualAssemblyUpload,
		  String accessPointId,boolean clearAssembly) throws HidReaderServiceException, CommunicationException {
		
		String assemblyFile = uploadData.getAssemblyFileName();
		List<String> lstAssemblyMsg = readLines(assemblyFile);
		
		HIDReaderApplicationService applicationService = this.getApplicationService();
		// URT validation is on only for the assembly upload and is switched off again in the
		// finally block whatever happens.
		applicationService.setURTValidationRequired(true);
		try {
			// Autonomous mode is suspended before any assembly message; a failure throws before
			// anything is sent.
			samCommandSuspendAutonmousMode(applicationService);

			LOGGER.info(log(accessPointId, serialNumber, sessionId, "sendAssemblyFile process Start"));
			LOGGER.info(log(accessPointId, serialNumber, sessionId, "uploading assembly file to reader " + assemblyFile
					+ " with total msg : " + lstAssemblyMsg.size()));

			
			if(clearAssembly)
			{
				// The erase result is only logged; the upload continues either way.
				boolean isAssemblyErased = SamEraseAssembly(applicationService);
				if (isAssemblyErased) {
					LOGGER.info("Assemblies Erased successfully");
				} else {
					LOGGER.info("Assemblies Erased operation unsuccessfull");
				}
			}
				
			byte[] dataToSend = null;
			boolean skipMsg = false;
			int assemblyMsgIndex=0;
			for (assemblyMsgIndex = 0; assemblyMsgIndex < lstAssemblyMsg.size(); assemblyMsgIndex++) {
			
				String assemblyMsg = lstAssemblyMsg.get(assemblyMsgIndex);
				
				// Every line is decoded even when it ends up skipped, because its first tag
				// decides whether skipping ends; an empty TLV list would fail at get(0).
				HIDCommandResponse response = frameBuilder.decodeAssemblyFrame(assemblyMsg);
				List<Tlv_s> rawTag = response.getResponsePrimitiveTlvList();
				
				LOGGER.info(log(accessPointId, serialNumber, sessionId,
						"Skip Msg for index : " + assemblyMsgIndex + " value : " + skipMsg));
				// a skip ends at the next message whose first tag is 80 or 81
				String msgTag = HexStringUtils.toHex(rawTag.get(0).getTag());
				// Example with first tags 80, A2, A2, 81, A2: if the reply to 80 has error data
				// 18, both A2 lines are skipped, the 81 line is sent and its reply decides
				// skipping again.
				if (!skipMsg || msgTag.equalsIgnoreCase("80") || msgTag.equalsIgnoreCase("81")) {
					dataToSend = HexStringUtils.toByteArray(assemblyMsg);
					initializationDelay(100);
					AbstractMap.SimpleEntry<Boolean, byte[]> res = samCommandSendRawPacket(applicationService, dataToSend);
					HidCommandResponseError error = applicationService.getHidCommandResponseError();
					// Evaluated as URT error, or null result, or null payload; any of them aborts
					// the upload.
					if (error != null && error.isURTError() || res == null || res.getValue() == null) {
						this.handleSendAssemblyFileError("Unexpected URT Framming error");
					}
					else {
						skipMsg = validateResponse(applicationService, rawTag);
					}
				}
			}
			LOGGER.info(log(accessPointId, serialNumber, sessionId, "sendAssemblyFile process End"));
			// The index counts every line visited, skipped ones included.
			if (lstAssemblyMsg != null && assemblyMsgIndex == lstAssemblyMsg.size()) {
				LOGGER.info(log(accessPointId, serialNumber, sessionId,
						"Succesfully upload Msg Count : " + assemblyMsgIndex));
				notifyProgress(accessPointId, assemblyFile);
				initializationDelay(1000);
				// After a 1 s pause, memory and storage info are read and logged; their failures
				// propagate to the caller.
				validateFunctionality(applicationService);
				return true;
			} else {
				LOGGER.info(log(accessPointId, serialNumber, sessionId,
						"Assembly upload fail Msg Count : " + assemblyMsgIndex));
				return false;
			}

		} finally {
			applicationService.setURTValidationRequired(false);
		}

	}

  private void validateFunctionality(HIDReaderApplicationService applicationService)
      throws HidReaderServiceException {
    LOGGER.debug(log(accessPointId, serialNumber, sessionId,
        "check PersistentMemoryInfo and PersistentMemoryStorage"));

    SamResponseGetPersistentMemoryInfo response = null;
    response = getPersistentMemoryInfo(applicationService);
    if (response != null) {

      LOGGER.debug(log(accessPointId, serialNumber, sessionId, "ProxCard - Persistent Info: "));
      LOGGER.debug(log(accessPointId, serialNumber, sessionId,
          "Total Slot#: " + response.getTotalSlotNumber()));
      LOGGER.debug(log(accessPointId, serialNumber, sessionId,
          "Allocated Slot#: " + response.getAllocatedSlotNumber()));
      LOGGER.debug(
          log(accessPointId, serialNumber, sessionId, "Total Memory#:  " + response.getTotalMemory()));
      LOGGER.debug(log(accessPointId, serialNumber, sessionId,
          "Allocated Memory#: " + response.getAllocatedMemory()));
      LOGGER.debug(log(accessPointId, serialNumber, sessionId,
          "Linear Memory#: " + response.getLinearFreeMemory()));

    }
    SamResponseGetPersistentMemoryStorageInfo storage = null;
    storage = getPersistentStorageInfo(applicationService);
    if (storage != null) {
      LOGGER.info(log(accessPointId, serialNumber, sessionId,
          "Persistent Storage Info free entries: " + storage.getFreeEntries()));
    }
  }

  /**
   * Error FF with data other than 18 is the accepted reply and returns false. Data 18 with error
   * FF or 3D returns true after a tag 80 or 81 message, false after A2, and aborts after any other
   * tag. Error 3D with other data, or any other error number, aborts.
   */
  private boolean validateResponse(HIDReaderApplicationService applicationService,
      List<Tlv_s> rawtag) throws HidReaderServiceException {
    boolean skipSendingMessage = false;
    HidCommandResponseError hidCommandResponseError =
        applicationService.getHidCommandResponseError();
    String rawTag = HexStringUtils.toHex(rawtag.get(0).getTag());
    String errorNo = HexStringUtils.toHex(hidCommandResponseError.getErrNo()).toUpperCase();
    // Integer.toHexString gives lowercase hex without padding, so 24 gives 18 and 8 gives 8.
    String errorCode = Integer.toHexString(hidCommandResponseError.getErrData());
    LOGGER.debug(log(accessPointId, serialNumber, sessionId,
        "validateResponse Assembly =>  raw tag: " + rawTag + " Error Code: " + errorNo
            + " Error Data: " + errorCode));

    if (errorNo.equalsIgnoreCase("FF") || errorNo.equalsIgnoreCase("3D")) {
      if (errorCode.equalsIgnoreCase("18")) {

        if (rawTag.equalsIgnoreCase("80") || rawTag.equalsIgnoreCase("81")) {
          // Skip send
          skipSendingMessage = true;
        } else if (rawTag.equalsIgnoreCase("A2")) {
          skipSendingMessage = false;
        } else {
          this.handleSendAssemblyFileError("Unexpected error response recived: " + errorNo + errorCode);
        }
      } else {
        if (!errorNo.equalsIgnoreCase("FF")) {
        	this.handleSendAssemblyFileError("Unexpected StatusWords but received 0x3D error code." + errorCode);
        }
      }

    } else {
      this.handleSendAssemblyFileError("Unexpected error response: " + errorNo + "( " + errorCode + ")");
    }
    return skipSendingMessage;
  }


  /**
   * To send APDU file for configuration in prox reader
   * 
   * @param apduFile path from the reader for its actual existence
   * @throws HidReaderServiceException if api doesn't work properly
   */
  public void sendApduFile(String apduFile) throws HidReaderServiceException {


    HIDReaderApplicationService applicationService = this.getApplicationService();

    HidReaderServiceException ex = null;

    LOGGER.info(log(accessPointId, serialNumber, sessionId, "APDU start"));

    LOGGER.info(log(accessPointId, serialNumber, sessionId, " APDU File : " + apduFile));

    // Suspend, send, resume in that order; each step's failure is logged and rethrown, and a
    // failed send means the resume step is not run.
    try {
      samCommandSuspendAutonmousMode(applicationService);
    } catch (HidReaderServiceException e) {
      LOGGER.error(log(accessPointId, serialNumber, sessionId,
          "Error while suspending autonomous mode while sending apdu file"), e);
      throw e;
    }

    try {
      // Passes true as the sw flag, while the uploads that put the SAM or core into loader mode
      // pass false.
      sendApduConfigFile(apduFile, applicationService, true);
    } catch (HidReaderServiceException e) {
      LOGGER.error(
          log(accessPointId, serialNumber, sessionId, "Error while sending apdu file"), e);
      throw e;
    }

    try {
      samCommandResumeAutonmousMode(applicationService);
    } catch (HidReaderServiceException e) {
      LOGGER.error(log(accessPointId, serialNumber, sessionId,
          "Error while resuming autonomous mode  while sending apdu file"), e);
      throw e;
    }
    LOGGER.info(log(accessPointId, serialNumber, sessionId, "APDU End"));
  }

  private ProxreaderConfigItem translateBaudRate(Baudrate baudRate) {
    ProxreaderConfigItem proxreaderConfigItem = null;
    // Only 9600 and 115200 have config items; any other Baudrate is rejected with
    // IllegalArgumentException.
    switch (baudRate) {
      case BAUDRATE_9600:
        proxreaderConfigItem = ProxreaderConfigItem.PROXREADERCONFIGITEM_BAUDRATE9600;
        break;
      case BAUDRATE_115200:
        proxreaderConfigItem = ProxreaderConfigItem.PROXREADERCONFIGITEM_BAUDRATE115200;
        break;
      default:
        throw new IllegalArgumentException(log(accessPointId, serialNumber, sessionId,
            "Invalid baud rate specified for prox reader" + baudRate));
    }
    return proxreaderConfigItem;
  }

  /**
   * To send a config based SNMP file to the SAM
   * 
   * @param data holds the snmp file name
   * @param destinationHeader header prepended to every encoded message
   * @param readerInfo2 reader information holding the access point id and core revision
   */
  public void sendingConfigBaseSNMPFile(ReaderFirmwareFileUploadData data,
      String destinationHeader, ReaderFirmwareInfo readerInfo2)
      throws HidReaderServiceException, CommunicationException, R3CommandsException {
    String snmpFileName = data.getFirmwareFileName();
    // Shadows the field: logs and the status update in this method use the id from readerInfo2.
    String accessPointId = readerInfo2.getAccessPointId();
    LOGGER.info(log(accessPointId, serialNumber, sessionId, " SendSamSnmpFile Start"));

    HIDReaderUARTFrameBuilder framer = new HIDReaderUARTFrameBuilder();
    List<String> lines = readLines(snmpFileName);
    // The core revision from the info is compared with R7_SAM_VERSION to decide whether to back up
    // the internal store.
    String samVersion = readerInfo2.getCoreRevision();

    LOGGER.info(log(accessPointId, serialNumber, sessionId, "snmp file name: " + snmpFileName));
    byte[] finalData = null;
    byte[] dataToSend = null;
    byte[] response = {0};


    int numberOfSnmpMessages = 0;
    int totalMessages = 0;
    String msg = "";
    HIDReaderApplicationService applicationService = this.getApplicationService();
    // Suspend, optional backup, SAM reset and a 1 s wait all come before any line is sent.
    samCommandSuspendAutonmousMode(applicationService);
    if (samVersion.equals(R7_SAM_VERSION))
      samBackupInternalDataStore(applicationService);
    coreResetSam(applicationService);
    waitAndUpdateProgress(1);
    for (String line : lines) {
      if (LINE_HEADER_STRING_9000.equals(line) || LINE_HEADER_STRING_6381.equals(line)
          || line.charAt(0) == SQ_BRACKET_START || STRING_1_0.equals(line)) {
        continue;
      } else {
        numberOfSnmpMessages++;
      }
    }
    totalMessages = numberOfSnmpMessages;

    LOGGER.info(log(accessPointId, serialNumber, sessionId,
        "Valid SNMP Message: " + numberOfSnmpMessages));
    boolean success = false;
    byte[] responseTag = new byte[1];
    String rsp = "";
    int retryCounter = 0;
    int messageCounter = 0;
    float totalProgress;

    totalProgress = totalMessages;
    for (String line : lines) {
      if (LINE_HEADER_STRING_9000.equals(line) || LINE_HEADER_STRING_6381.equals(line)
          || line.charAt(0) == SQ_BRACKET_START || STRING_1_0.equals(line)) {
        continue;
      } else {
        // Wraps each line in a 4-byte header: A0, length plus 2, 94, length, where length is the
        // line's byte count; a 10-character line gives A0 07 94 05. Values are masked to 8 bits,
        // so a 254-byte line gives a length-plus-2 byte of 00.
        byte[] temp = new byte[4];
        int strlength = ((line.length()) / 2);
        temp[0] = ByteUtils.intToByte(160);
        temp[1] = (byte) ((strlength + 2) & 0xFF);
        temp[2] = ByteUtils.intToByte(148);
        temp[3] = (byte) ((strlength) & 0xFF);

        String octetStrEncoding = HexStringUtils.toHex(temp);
        // destinationHeader goes first, then the header, then the data, and the whole is framed by
        // the UART frame builder.
        String combined = destinationHeader + octetStrEncoding + line;

        dataToSend = HexStringUtils.toByteArray(combined);
        finalData = framer.encode(dataToSend);

        retryCounter = 0;
        success = false;

        do {
          String responseString = "";
          response = sendReaderCommand(finalData, 0, 10000, applicationService);
          responseString = HexStringUtils.toHex(response);
          if (response != null && response.length >= 14) {

            // Hex characters 16 and 17 are byte 8 of the reply; BD in either case confirms the
            // line.
            rsp = responseString.substring(16, 18);
            if (rsp.equals("bd") || rsp.equals("BD")) {


              LOGGER.debug(log(accessPointId, serialNumber, sessionId, "Valid SNMP response"));

              messageCounter++;
              success = true;
              break;

            } else {
              // A wrong status byte and a short reply share one counter; the sixth failed attempt
              // for a line aborts.
              retryCounter++;
              if (retryCounter > 5) {

                msg = "Too many retries on reply-timeouts.\nAborting Program!";
                this.handleSendSnmpFileError(msg);
              }
            }
          } else {
            retryCounter++;
            if (retryCounter > 5) {
              msg = "Too many retries on reply-timeouts.\nAborting Program!";
              this.handleSendSnmpFileError(msg);
            }
          }
          initializationDelay(10);
        } while (!success);
      }
    }

    LOGGER.info(log(accessPointId, serialNumber, sessionId, "SendSamSnmpFile end"));
    // The file name is added to the reader status only after every line was confirmed.
    notifyProgress(accessPointId, snmpFileName);
  }


  /**
   * Update the sargent reader firmwae status details in table
   * 
   * @param accessPointId for door id inforamion
   * @param msg to get the message
   */
  public void notifyProgress(String accessPointId, String msg) {
    if (msg.equals(SAM_BOOT_LOADER))
      LOGGER.info(log(accessPointId, serialNumber, sessionId,
          "Adding SAM_BOOT_LOADER into Reader Detailed status as SAM File push fails"));
    // Reads the current status list, copies it, adds msg unless already present, and writes the
    // whole list back joined by newlines; a repeated msg still causes a write of the unchanged
    // list.
    List<String> lstStatus = sargentDoorAgent.getDoorEventInterface()
        .getReaderFirmwareDetailsStatusForAccessPoint(accessPointId);
    List<String> lstRes = new ArrayList<>(
        lstStatus);
    if (!lstRes.contains(msg))
      lstRes.add(msg);
    sargentDoorAgent.getDoorEventInterface().updateReaderFirmwareDetailsStatusForAccessPoint(
        accessPointId, String.join("\n", lstRes));
  }

  /**
   * To send the snmp file to a .NET reader over the serial tunnel
   * 
   * @param data firmware and loader file names
   * @param destinationHeader not used by this upload
   * @param readerInfo reader information holding the access point id and core revision
   * @param samBootLoader true if the SAM is already in boot loader mode
   * @param switchh switch from 9600 to 115200 instead of from 115200 to 9600
   */
  public void dotNETSendSnmpFileSerial(ReaderFirmwareFileUploadData data,
      String destinationHeader, ReaderFirmwareInfo readerInfo, boolean samBootLoader,
      boolean switchh) throws HidReaderServiceException, CommunicationException, R3CommandsException {
	  // Set to true just before the send loop and back to false right after it, so the finally
	  // block records SAM_BOOT_LOADER only when an exception leaves the method during the send
	  // loop.
	  Boolean isSambootLoaderRequired = false;
	  
	  try {
	  // Status updates use this id from readerInfo, while log lines and the finally block use the
	  // instance's accessPointId.
	  String accesPointId = readerInfo.getAccessPointId();
    LOGGER.info(log(accessPointId, serialNumber, sessionId, "dotNETSendSnmpFile Starts"));
  
    String snmpFileName = data.getFirmwareFileName();
    String snmpLoader = data.getLoaderFileName();
    String versionedFileNamePath = HidFileUtil.getVersionNumber(snmpFileName);
    
    HIDReaderUARTFrameBuilder framer = new HIDReaderUARTFrameBuilder();
    List<String> lines = readLines(snmpFileName);
    String samVersion = readerInfo.getCoreRevision();
    LOGGER.info(log(accessPointId, serialNumber, sessionId, "snmp file name " + snmpFileName));
    LOGGER.info(log(accessPointId, serialNumber, sessionId, "snmp loader file name " + snmpLoader));
    byte[] finalData = null;
    byte[] dataToSend = null;
    byte[] response = {0};
    int numberOfSnmpMessages = 0;
    int totalMessages = 0;
    String msg = "";
    HIDReaderApplicationService applicationService = this.getApplicationService();


    // Outside bootloader: reset SAM, 3 s, suspend, backup when the core revision equals
    // R7_SAM_VERSION, loader APDU file, reset SAM. In bootloader the SAM is reset and the tunnel
    // moved from 9600 to 115200 when switchh is true, else from 115200 to 9600.
    if (!samBootLoader) {
      // put the SAM into loader mode; skipped when it is already in boot loader mode
      coreResetSam(applicationService);
      initializationDelay(3000);

      samCommandSuspendAutonmousMode(applicationService);
      if (samVersion.equals(R7_SAM_VERSION))
        samBackupInternalDataStore(applicationService);
      LOGGER.debug(log(accessPointId, serialNumber, sessionId, "Setting SAM to loader mode"));
      sendApduConfigFile(snmpLoader, applicationService, false);
      coreResetSam(applicationService);
    } else {
      LOGGER.info(log(accessPointId, serialNumber, sessionId,
          "Skipping SAM APDU config Due to SAM bool Loader "));

      coreResetSam(applicationService);
      if (switchh) {
        switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,
            ProxTunnelModeSettings.EXCLA, false);
      } else {
        switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_115200, Baudrate.BAUDRATE_9600,
            ProxTunnelModeSettings.EXCLA, false);
      }
    }

    for (String line : lines) {
      if (LINE_HEADER_STRING_9000.equals(line) || LINE_HEADER_STRING_6381.equals(line)
          || line.charAt(0) == SQ_BRACKET_START || STRING_1_0.equals(line)) {
        continue;
      } else {
        numberOfSnmpMessages++;
      }
    }
    totalMessages = numberOfSnmpMessages;
    boolean success = false;
    byte[] responseTag = new byte[2];
    String rsp = "";
    int retryCounter = 0;
    int messageCounter = 0;
    float totalProgress;
    LOGGER.info(log(accessPointId, serialNumber, sessionId,
        "total lines in snmp the file: " + lines.size()));

    totalProgress = totalMessages;
    int i = 0;
    isSambootLoaderRequired = true;
    for (String line : lines) {
      // Counts every file line, skipped ones included, so the log shows each line's 1-based
      // position in the file.
      i++;
      LOGGER.info(
          log(accessPointId, serialNumber, sessionId, "sending snmp line number : " + i));
      if (LINE_HEADER_STRING_9000.equals(line) || LINE_HEADER_STRING_6381.equals(line)
          || line.charAt(0) == SQ_BRACKET_START || STRING_1_0.equals(line)) {
        continue;
      } else {
        dataToSend = HexStringUtils.toByteArray(line);
        finalData = dataToSend;
        retryCounter = 0;
        success = false;
        do {
          // Each attempt waits 100 ms before sending and another 10 ms after the reply is checked.
          initializationDelay(100);
          response = sendReaderCommand(finalData, 0, 10000, applicationService);
          
          LOGGER.debug(
              log(accessPointId, serialNumber, sessionId,
                  "Actual Response recieved by the reader: " + HexStringUtils.toHex(response)));
          if (getApplicationService().getFrameBuilder().isUrtErrorMessage(response)) {

            LOGGER.error(log(accessPointId, serialNumber, sessionId,
                "Aborting after getting 10 URT framing error"));
            this.notifyProgress(accesPointId, SAM_BOOT_LOADER);
            this.handleSendSnmpFileError("Not a valid core response");
            return;
          }
          // Same status handling as in sendSnmpFileSerial, except that the status word is
          // uppercased first, so lowercase hex still matches the constants.
          if (response != null && response.length >= 14) {

            if (!"00".equals(HexStringUtils.toHex(response).substring(0, 2))) {
              response = HexStringUtils.toByteArray("00" + HexStringUtils.toHex(response));
              LOGGER.info(log(accessPointId, serialNumber, sessionId,
                  "Updated response : " + HexStringUtils.toHex(response)));
            }

            responseTag[0] = response[12];
            responseTag[1] = response[13];
            rsp = HexStringUtils.toHex(responseTag).toUpperCase();
            switch (rsp) {
              case LINE_HEADER_STRING_9000:
                messageCounter++;
                success = true;
                break;

              case LINE_HEADER_STRING_6381:
                success = true;
                break;

              case LINE_HEADER_STRING_6F05:
              case LINE_HEADER_STRING_6F03:
              case LINE_HEADER_STRING_6A84:
                retryCounter++;
                if (retryCounter > 3) {
                  this.notifyProgress(accesPointId, SAM_BOOT_LOADER);
                  msg = "Too many retries on [6F05] replies.\nAborting Program!";
                  this.handleSendSnmpFileError(msg);
                }
                break;

              default:
                this.notifyProgress(accesPointId, SAM_BOOT_LOADER);
                msg = "Incorrect Reply on message # " + messageCounter
                    + "\n Ignore Program!." + "\nReply = " + HexStringUtils.toHex(response);
                LOGGER.error(log(accessPointId, serialNumber, sessionId, msg));
                this.handleSendSnmpFileError(msg);
                break;
            }
          } else {
            LOGGER.info(log(accessPointId, serialNumber, sessionId,
                "Did not see a response, check the retry counter"));
            // Only one missing or short reply is tolerated: the second one for the same line
            // aborts.
            retryCounter++;
            if (retryCounter > 1) {
              this.notifyProgress(accesPointId, SAM_BOOT_LOADER);
              msg = "Too many retries on reply-timeouts.\nAborting Program!";
              this.handleSendSnmpFileError(msg);
            }
          }
          initializationDelay(10);
        } while (!success);
      }
    }
    isSambootLoaderRequired = false;
    // The same 9600 to 115200 switch runs here whichever way switchh moved the tunnel at the
    // start.
    if (samBootLoader) {
      List<String> readerStatus = sargentDoorAgent.getDoorEventInterface()
          .getReaderFirmwareDetailsStatusForAccessPoint(accesPointId);
      List<String> lstRes = new ArrayList<>(readerStatus);
      LOGGER.info(log(accessPointId, serialNumber, sessionId, "removing SAM_BOOT_LOADER"));
      lstRes.remove(SAM_BOOT_LOADER);
      sargentDoorAgent.getDoorEventInterface().updateReaderFirmwareDetailsStatusForAccessPoint(
          accesPointId, String.join("\n", lstRes));
      switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,
          ProxTunnelModeSettings.EXCLA, false);
    }

    notifyProgress(accesPointId, snmpFileName);
    coreResetSam(applicationService);

    LOGGER.info(log(accessPointId, serialNumber, sessionId, " - Reader - R8..."));
    // 10 s wait after the SAM reset before the core reset, which must report success.
    initializationDelay(10000);

    if (!this.coreResetCore(applicationService)) {
      msg = "Unable to Reset the Core";
      this.handleSendSnmpFileError(msg);

    }
   
    LOGGER.info(log(accessPointId, serialNumber, sessionId, "dotNETSendSnmpFile End"));
    }finally{
    if(isSambootLoaderRequired)
    {
    	  // Uses the instance's accessPointId for this status entry.
    	  notifyProgress(accessPointId, SAM_BOOT_LOADER);
    }
  }

    
    
  }

  /**
   * To upgrade core firmware through serial connection
   * 
   * @param coreUpdateFile core firmware and loader file names
   * @param oldBaudRate baud rate the tunnel currently uses
   * @param proxTunnelSettings tunnel mode used when switching the baud rate
   */
  public void coreFirmwareUpgradeSerial(ReaderFirmwareFileUploadData coreUpdateFile, Baudrate oldBaudRate, ProxTunnelModeSettings proxTunnelSettings)
      throws CommunicationException, R3CommandsException, HidReaderServiceException {
    LOGGER.info(log(accessPointId, serialNumber, sessionId, "coreFirmwareUpgrade Starts"));

    coreUpdateFile.getId();
    // From here on the id from the upload data shadows the field in this method's log lines and
    // status update; the first log line above still used the field.
    String accessPointId = coreUpdateFile.getId();
    HIDReaderApplicationService service = null;
    try {
      // Timeout 10 during the upgrade; the finally block sets it back to 5 on every exit.
      CommunicationSettings.INSTANCE.setHIDREADER_COMMAND_TIMEOUT(10);
      String msg = "";
      String coreAppFile = coreUpdateFile.getFirmwareFileName();
      String coreLoader = coreUpdateFile.getLoaderFileName();
      HIDReaderUARTFrameBuilder framer = new HIDReaderUARTFrameBuilder();

      byte[] command = null;
      service = this.getApplicationService();
      // Outside bootloader: SAM reset, 3 s, suspend, 1 s, loader APDU file, 7 s, then up to five
      // more loader sends, each followed by a 1 s pause and a core version read; the loop stops
      // early once the core CPU type reads UNKNOWN.
      if (!coreUpdateFile.isBootLoaderMode()) {
        coreResetSam(service);
        initializationDelay(3000);
        samCommandSuspendAutonmousMode(service);
        initializationDelay(1000);
        sendApduConfigFile(coreLoader, service, false);
        initializationDelay(7000);

        LOGGER.debug(log(accessPointId, serialNumber, sessionId, " - Reader -  Changing to Loader..."));
        for (int i = 0; i < 5; i++) {
          sendApduConfigFile(coreLoader, service, false);
          initializationDelay(1000);
          CoreResponseGetVersionInfo version = this.coreCommandGetVersionInfo(service);
          LOGGER.info(log(accessPointId, serialNumber, sessionId,
              "coreCommandGetVersionInfo Cpu Type: " + version.getCoreCpuType().toString()));
          if (version.getCoreCpuType().equals(CoreCpuType.UNKNOWN)) {
            break;
          }
        }
      }
      // Moves the tunnel from oldBaudRate to 9600; when oldBaudRate is already 9600 the switch
      // does nothing.
      switchProxReaderTunnelBaudrate(oldBaudRate, Baudrate.BAUDRATE_9600,
          proxTunnelSettings, true);
      // The bootloader check runs with a delay-reset of 5000 set, and the value is set back to 0
      // afterwards; a core outside bootloader aborts the upgrade.
      this.coreCommandDelayReset(service, 5000);
      Pair<Boolean, CoreResponseGetVersionInfo> result = this.isCoreInBootloaderMode();
      if (!result.getLeft()) {
        msg = "The Core is not in correct Mode";
        this.handleCoreFirmwareUpgradeError(msg);
      }
      this.coreCommandDelayReset(service, 0);

      LOGGER.info(log(accessPointId, serialNumber, sessionId, "set URT Validation to : false"));
      // URT validation is off while the core file is pushed and is switched back on in the finally
      // block.
      service.setURTValidationRequired(false);

      initializationDelay(5000);

      boolean success = false;
      List<String> lines = null;

      LOGGER.info(log(accessPointId, serialNumber, sessionId, "pushing core file : " + coreAppFile));
      lines = readLines(coreAppFile);
      LOGGER.info(log(accessPointId, serialNumber, sessionId,
          "Total  core file msg : " + lines.size()));
      for (int i = 0; i < lines.size(); i++) {
        byte[] dataToSend = HexStringUtils.toByteArray(lines.get(i));
        success = false;
        int retryCount = 0;
        LOGGER.info(log(accessPointId, serialNumber, sessionId, "core file msg index: " + i));
        // Each line waits up to 10 s except the last, which waits 2 s; with 100 lines, indexes 0
        // to 98 use 10 s and index 99 uses 2 s.
        int timeOut = 10000;
        if (i == lines.size() - 1) {
          timeOut = 2000;
        }
        byte[] response = sendReaderCommand(dataToSend, 0xFF, timeOut, service);

        // On a URT error the tunnel is moved back to 115200 before the upgrade aborts.
        if (service.getFrameBuilder().isUrtErrorMessage(response)) {

          LOGGER.error(log(accessPointId, serialNumber, sessionId,
              "Aborting after getting 10 URT framing error"));
          this.switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,
              proxTunnelSettings, true);
          this.handleCoreFirmwareUpgradeError("Not a valid core response");
          return;
        }

        // A reply longer than 8 bytes confirms the line when byte 8 or byte 7 equals 189 (0xBD). A
        // missing confirmation is accepted only for the last line; for any other line the tunnel
        // goes back to 115200 and the upgrade aborts.
        if (response != null && response.length > 8) {
          if (unsignedByteToInt(response[8]) == 189
              || unsignedByteToInt(response[7]) == 189)
            success = true;
        }
        if (!success) {
          if (i == lines.size() - 1) {
            success = true;
          } else {

            msg = "Error, no replies after sending Core data packets";
            LOGGER.error(log(accessPointId, serialNumber, sessionId, msg));
            this.switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,
                proxTunnelSettings, true);
            this.handleCoreFirmwareUpgradeError(msg);

          }
        }
      }
      notifyProgress(accessPointId, coreAppFile);
      // Because the switch compares only its arguments, this closes and reopens the tunnel at 9600
      // whenever oldBaudRate is not 9600.
      switchProxReaderTunnelBaudrate(oldBaudRate, Baudrate.BAUDRATE_9600,
          proxTunnelSettings, false);
      // Bootloader is checked with delay-reset 5000 and checked again after it is set back to 0;
      // either failure aborts.
      this.coreCommandDelayReset(service, 5000);
      result = this.isCoreInBootloaderMode();
      if (!result.getLeft()) {
        msg = "The Core is not in correct Mode";
        this.handleCoreFirmwareUpgradeError(msg);
      }
      this.coreCommandDelayReset(service, 0);
      result = this.isCoreInBootloaderMode();
      if (!result.getLeft()) {
        msg = "The Core is not in correct Mode";
        this.handleCoreFirmwareUpgradeError(msg);
      }
      // Back to 115200 before the version check, which looks for the core version hex inside the
      // version from the file name over up to three reads.
      switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,
          proxTunnelSettings, false);
      boolean coreCorrect = checkDeviceVersion(FirmwareSelect.CORE,
          HidFileUtil.getVersionNumber(coreAppFile));
      if (!coreCorrect) {
        msg = "CORE Version Mismatch\n Please contact HID";
        this.handleCoreFirmwareUpgradeError(msg);
      }

      LOGGER.info(log(accessPointId, serialNumber, sessionId, "coreFirmwareUpgrade ends"));
    } finally {
      LOGGER.info(log(accessPointId, serialNumber, sessionId, "set URT Validation to : true"));
      service.setURTValidationRequired(true);
      CommunicationSettings.INSTANCE.setHIDREADER_COMMAND_TIMEOUT(5);

    }
  }

  /**
   * Turns the service's checked communication and R3 exceptions into HidReaderServiceException.
   */
  private void coreCommandDelayReset(HIDReaderApplicationService service, int delayTime)
      throws HidReaderServiceException {
    try {
      service.coreCommandDelayReset(delayTime);
    } catch (CommunicationException | R3CommandsException e) {
      throw HidReaderServiceException.createCoreCommandDelayResetException(e);
    }
  }

  /**
   * To upgrade core firmware of a .NET reader
   * 
   * @param coreUpdateFile core firmware and loader file names
   * @param oldBaudRate baud rate the tunnel currently uses
   * @param proxTunnelSettings tunnel mode used when switching the baud rate
   */
  public void dotNETCoreFirmwareUpgradeSerial(ReaderFirmwareFileUploadData coreUpdateFile,
      Baudrate oldBaudRate, ProxTunnelModeSettings proxTunnelSettings)
      throws CommunicationException, R3CommandsException, HidReaderServiceException {
    // Log lines use the instance's accessPointId; only the status update uses this id from the
    // upload data.
    String accesPointId = coreUpdateFile.getId();
    LOGGER.info(log(accessPointId, serialNumber, sessionId, "dotNETCoreFirmwareUpgrade Starts"));
    HIDReaderApplicationService service = null;
    try {
      String msg = "";
      String coreAppFile = coreUpdateFile.getFirmwareFileName();
      String coreLoader = coreUpdateFile.getLoaderFileName();
      LOGGER.info(log(accessPointId, serialNumber, sessionId, "coreAppFile" + coreAppFile));
      LOGGER.info(log(accessPointId, serialNumber, sessionId, "  coreLoader" + coreLoader));
      HIDReaderUARTFrameBuilder framer = new HIDReaderUARTFrameBuilder();

      byte[] command = null;
      service = this.getApplicationService();


      LOGGER.debug(log(accessPointId, serialNumber, sessionId, " dotNETCoreFirmwareUpgrade "));

      // Outside bootloader: SAM reset, 3 s, suspend, 1 s, then the loader APDU file twice with 2 s
      // after each; in bootloader the loader is not sent.
      if (!coreUpdateFile.isBootLoaderMode()) {

        coreResetSam(service);
        initializationDelay(3000);
        samCommandSuspendAutonmousMode(service);
        initializationDelay(1000);
        // Set not autonomous mode.

        LOGGER.debug(log(accessPointId, serialNumber, sessionId, " - Reader -  Changing to Loader..."));

        for (int i = 0; i < 2; i++) {

          sendApduConfigFile(coreLoader, service, false);
          initializationDelay(2000);

        }

      } else {
        LOGGER.info(log(accessPointId, serialNumber, sessionId, "Skip Bootloader File"));
      }

      // changing baudrate to 9600.
      LOGGER.debug(log(accessPointId, serialNumber, sessionId,
          " - Reader -  Changing Baud Rate to 9600... "));
      // Tunnel to 9600 (no change when oldBaudRate is 9600), URT validation off, 3 s, then one
      // bootloader check that must pass.
      switchProxReaderTunnelBaudrate(oldBaudRate, Baudrate.BAUDRATE_9600,
          proxTunnelSettings, true);

      LOGGER.info(log(accessPointId, serialNumber, sessionId, "set URT Validation to : false"));
      service.setURTValidationRequired(false);

      initializationDelay(3000);

      LOGGER.debug(log(accessPointId, serialNumber, sessionId, "Testing Bootloader Mode..."));
      Pair<Boolean, CoreResponseGetVersionInfo> result = this.isCoreInBootloaderMode();

      if (!result.getLeft()) {
        msg = "The Core is not in correct Mode";
        this.handleCoreFirmwareUpgradeError(msg);

      }

      boolean success = false;
      List<String> lines = null;

      LOGGER.info(log(accessPointId, serialNumber, sessionId, "pushing core file : " + coreAppFile));
      lines = readLines(coreAppFile);

      LOGGER.info(log(accessPointId, serialNumber, sessionId,
          "Total number of  core msg : " + lines.size()));
      for (int i = 0; i < lines.size(); i++) {
        byte[] dataToSend = HexStringUtils.toByteArray(lines.get(i));
        success = false;
        int retryCount = 0;
        LOGGER.info(log(accessPointId, serialNumber, sessionId, "core msg Index: " + i));
        int timeOut = 10000;
        if (i == lines.size() - 1) {
          timeOut = 2000;
        }
        // Same per-line timeouts and confirmation rule as coreFirmwareUpgradeSerial; a failed line
        // other than the last waits 5 s before the tunnel goes back to 115200 and the upgrade
        // aborts.
        byte[] response = sendReaderCommand(dataToSend, 0xFF, timeOut, service);


        if (service.getFrameBuilder().isUrtErrorMessage(response)) {
          LOGGER.error(log(accessPointId, serialNumber, sessionId,
              "Aborting after getting 10 URT framing error"));

          this.switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,
              proxTunnelSettings, true);

          this.handleCoreFirmwareUpgradeError(
              log(accessPointId, serialNumber, sessionId, "Not a valid core response RX: "
                  + HexStringUtils.toHex(response)));
          return;
        }
        if (response != null && response.length > 8) {
          if (unsignedByteToInt(response[8]) == 189
              || unsignedByteToInt(response[7]) == 189) {
            success = true;
          }
        }
        if (!success) {
          if (i == lines.size() - 1) {
            success = true;
          } else {

            this.initializationDelay(5000);
            msg = "Error, no replies after sending Core data packets";
            LOGGER.error(log(accessPointId, serialNumber, sessionId, msg));

            this.switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,
                proxTunnelSettings, true);
            this.handleCoreFirmwareUpgradeError(msg);


          }
        }
      }
      // After the push: status update, 8 s wait, tunnel to 115200, then the version check; URT
      // validation is restored in the finally block on every exit.
      notifyProgress(accesPointId, coreAppFile);
      waitAndUpdateProgress(8);
      LOGGER.info(log(accessPointId, serialNumber, sessionId,
          " - Reader - Complete sending Core File"));

      LOGGER.debug(log(accessPointId, serialNumber, sessionId, " Changing Baud Rate to 115,200.."));
      switchProxReaderTunnelBaudrate(Baudrate.BAUDRATE_9600, Baudrate.BAUDRATE_115200,
          proxTunnelSettings, true);

      boolean coreCorrect = checkDeviceVersion(FirmwareSelect.CORE,
          HidFileUtil.getVersionNumber(coreAppFile));
      if (!coreCorrect) {
        msg = "CORE Version Mismatch\n Please contact HID";
        this.handleCoreFirmwareUpgradeError(msg);
      }

      LOGGER.info(log(accessPointId, serialNumber, sessionId, "dotNETCoreFirmwareUpgrade End"));
    } finally {
      LOGGER.info(log(accessPointId, serialNumber, sessionId, "set URT Validation to : true"));
      service.setURTValidationRequired(true);
    }
  }

  /**
   * A missing or unreadable file becomes firmwareFileNotFoundError.
   */
  private byte[] getBytes(String FirmwareFilename) throws HidReaderServiceException {
    try {
      return IOUtils.getBytes(FirmwareFilename);
    } catch (IOException e) {
      throw HidReaderServiceException.firmwareFileNotFoundError(e);
    }
  }

  /**
   * Blocks for secondsToWait seconds in 1 s steps; 25 gives about 25 s, and 0 or less returns at
   * once.
   */
  private void waitAndUpdateProgress(int secondsToWait) {
    String status = "Wait...%1$s seconds";

    for (int i = 0; i < secondsToWait; i++) {

      initializationDelay(1000);

    }
  }

  private boolean coreResetCore(HIDReaderApplicationService applicationService)
      throws HidReaderServiceException {
    try {
      return applicationService.coreResetCore();
    } catch (CommunicationException | R3CommandsException e) {
      throw HidReaderServiceException.coreResetCoreException(e);
    }
  }

  /**
   * Wraps the frame in a SimpleAsnCommand with a null second argument and waits up to timeout ms
   * through the application service.
   */
  private byte[] sendReaderCommand(byte[] FinalData, int primitiveStartTag, int timeout,
      HIDReaderApplicationService applicationService)
      throws HidReaderServiceException, R3CommandsException, CommunicationException {

    SimpleAsnCommand asnCommand = new SimpleAsnCommand(FinalData, null);
    byte[] response = applicationService.sendReaderCommand(asnCommand, timeout);
    return response;
  }

  private void coreResetSam(HIDReaderApplicationService applicationService)
      throws HidReaderServiceException {
    try {

      LOGGER.debug(log(accessPointId, serialNumber, sessionId, "coreResetSam"));
      applicationService.coreResetSam();
    } catch (CommunicationException | R3CommandsException e) {
      throw HidReaderServiceException.coreResetSamException(e);
    }
  }

  /**
   * Reads the whole APDU file into lines and hands them to the service with the sw flag, returning
   * the service's result.
   */
  private boolean sendApduConfigFile(String apduFileName,
      HIDReaderApplicationService applicationService, boolean sw)
      throws HidReaderServiceException {

    LOGGER.info(log(accessPointId, serialNumber, sessionId, "Sending apdu file : " + apduFileName));

    List<String> snmpLoaderData = readLines(apduFileName);
    return applicationService.sendApduConfigFile(snmpLoaderData, sw);

  }

  private void samBackupInternalDataStore(HIDReaderApplicationService applicationService)
      throws HidReaderServiceException {
    try {
      applicationService.samCommandBackupInternalStore();

    } catch (R3CommandsException e) {
      throw HidReaderServiceException.samBackupInternalDataStore(e);
    }
  }

  /**
   * Every line-based file read in this class goes through here, so an IOException always surfaces
   * as firmwareFileNotFoundError.
   */
  private List<String> readLines(String fileName) throws HidReaderServiceException {
    try {
      return HidFileUtil.readAllLines(fileName);
    } catch (IOException e) {
      throw HidReaderServiceException.firmwareFileNotFoundError(e);
    }
  }

  /**
   * Chooses which version checkDeviceVersion reads.
   */
  private enum FirmwareSelect {
    SAM, CORE
  }

  /**
   * Makes up to three reads 10 ms apart and returns true as soon as versionToCompareWith contains
   * the device version, ignoring case. The placeholder UNKNOWN_READER_FW_VERSION skips the check
   * and returns true. A read that throws ends the check without a retry.
   */
  private boolean checkDeviceVersion(FirmwareSelect device, String versionToCompareWith)
      throws HidReaderServiceException {
    LOGGER.info(log(accessPointId, serialNumber, sessionId, " - Reader - get Device Version "));
    Boolean bRet = false;
    Boolean done = false;
    int count = 3;
    String deviceVersion = "";

    int sleepPeriod = 10;

    if (UNKNOWN_READER_FW_VERSION.equalsIgnoreCase(versionToCompareWith)) {
      return true;
    }
    while (!done) {
      if (device == FirmwareSelect.SAM) {
        LOGGER.info(log(accessPointId, serialNumber, sessionId, " - Reader - get Device SAMVersion "));
        deviceVersion = getDeviceSAMVersion();
      } else {
        LOGGER
            .debug(log(accessPointId, serialNumber, sessionId, " - Reader - get Device CoreVersion "));
        deviceVersion = getCoreVersionHex(this.getDeviceCoreVersion());
      }
      if (HidFileUtil.containsIgnoreCase(versionToCompareWith, deviceVersion)) {
        done = true;
        bRet = true;
        LOGGER.info(log(accessPointId, serialNumber, sessionId, " - Reader - checkDeviceVersion match"));
      } else {
        count--;
        if (count == 0) {
          LOGGER.info(log(accessPointId, serialNumber, sessionId,
              " retry to get device version retry count" + (5 - count)));
          done = true;
          bRet = false;
        } else
          this.initializationDelay(sleepPeriod);

      }
    }
    return bRet;
  }

  /**
   * Reads the SAM version and checks the service's last error number; the result is the
   * major/minor value as text, not uppercased as in loadBasicInformation.
   */
  private String getDeviceSAMVersion() throws HidReaderServiceException {

    HIDReaderApplicationService hidApplicationService = this.getApplicationService();

    SamResponseVersionInfo rev = samCommandGetVersionInfo(hidApplicationService);

    HidCommandResponseError responseError = hidApplicationService.getHidCommandResponseError();
    boolean isErrorInResponse = errorInResponse(responseError);

    if (isErrorInResponse) {
      String msg = "Problems getting the SAM Version Information";

      throw HidReaderServiceException.getFirmwareVersionException(
          log(accessPointId, serialNumber, sessionId, msg));
    }
    String samVersion = String.valueOf(rev.getMajorMinor());

    return samVersion;
  }

  /**
   * Returns core version information
   * 
   * @return core version information of the reader
   * @throws HidReaderServiceException if the reader reports an error
   */
  public CoreResponseGetVersionInfo getDeviceCoreVersion() throws HidReaderServiceException {
    // Reads the core version and raises an exception when the service's last error number is not
    // erNoError.
    HIDReaderApplicationService hidApplicationService = this.getApplicationService();

    CoreResponseGetVersionInfo coreVer = coreCommandGetVersionInfo(hidApplicationService);

    HidCommandResponseError responseError = hidApplicationService.getHidCommandResponseError();
    boolean isErrorInResponse = errorInResponse(responseError);
    if (isErrorInResponse) {
      String msg = "Problems getting the Core Version Information";

      throw HidReaderServiceException.getFirmwareVersionException(
          log(accessPointId, serialNumber, sessionId, msg));
    }
    return coreVer;
  }

  /**
   * get Core Version Information
   * 
   * @return core version information of the reader
   * @throws HidReaderServiceException if the reader reports an error
   */
  public CoreResponseGetVersionInfo getDeviceCoreVersionInfo() throws HidReaderServiceException {
    // Same steps and result as getDeviceCoreVersion.
    HIDReaderApplicationService hidApplicationService = this.getApplicationService();
    CoreResponseGetVersionInfo coreVer = coreCommandGetVersionInfo(hidApplicationService);
    HidCommandResponseError responseError = hidApplicationService.getHidCommandResponseError();
    boolean isErrorInResponse = errorInResponse(responseError);
    if (isErrorInResponse) {
      String msg = "Problems getting the Core Version Information";
      throw HidReaderServiceException.getFirmwareVersionException(
          log(accessPointId, serialNumber, sessionId, msg));
    }
    return coreVer;
  }

  /**
   * loadBasicInformation and isCoreInBootloaderMode compare this with 0101 and 0100 to detect the
   * core bootloader.
   */
  String getCoreVersionHex(CoreResponseGetVersionInfo coreVersionInfo) {
    return HexStringUtils.toHex(coreVersionInfo.getVersion());
  }

  /**
   * Makes a single version read, since count starts at 1, and returns the bootloader verdict with
   * that reply; versions 0101 and 0100 mean bootloader. The 100 ms pause between reads applies
   * only if count starts above 1, and a core reply with an error throws from getDeviceCoreVersion.
   */
  private Pair<Boolean, CoreResponseGetVersionInfo> isCoreInBootloaderMode() throws HidReaderServiceException {
    Boolean bRet = false;
    String msg = "";

    CoreResponseGetVersionInfo rawCoreVer = null;
    Boolean done = false;
    int count = 1;
    int sleepPeriod = 100;

    while (!done) {
      rawCoreVer = getDeviceCoreVersion();
      LOGGER.info(log(accessPointId, serialNumber, sessionId,
          " - Reader - Core Version found in bootloader: " + rawCoreVer.toString()));
      switch (getCoreVersionHex(rawCoreVer)) {
        case "0101":
        case "0100":
          done = true;
          bRet = true;
          break;

        default:
          count--;
          if (count == 0) {
            done = true;
            bRet = false;
          } else
            this.initializationDelay(sleepPeriod);

          break;
      }
    }
    LOGGER.info(log(accessPointId, serialNumber, sessionId, " - Reader - Core BootLoader : " + bRet));
    return Pair.of(bRet, rawCoreVer);
  }

  private CoreResponseGetVersionInfo coreCommandGetVersionInfo(
      HIDReaderApplicationService applicationService) throws HidReaderServiceException {
    return applicationService.coreCommandGetVersionInfo();
  }

  private byte[] getBleVersionInfo(HIDReaderApplicationService applicationService)
      throws HidReaderServiceException {
    return applicationService.getBleFirmwareVersion();
  }

  private String byteToHex(byte[] rawStr) {
    // Uppercase hex of the bytes, used for every hex field stored in ReaderFirmwareInfo.
    return HexStringUtils.toHex(rawStr).toUpperCase();
  }

  private byte[] getSamSerialNumber(HIDReaderApplicationService applicationService)
      throws HidReaderServiceException {
    return applicationService.samCommandGetSerialNumber();

  }

  private SamResponseGetPersistentMemoryStorageInfo getPersistentStorageInfo(
      HIDReaderApplicationService applicationService) throws HidReaderServiceException {
    return applicationService.samCommandGetPersistentStorageInfo();
  }

  private boolean SamEraseAssembly(HIDReaderApplicationService applicationService)
      throws HidReaderServiceException {
    return applicationService.SamEraseAssembly();
  }

  private SamResponseGetPersistentMemoryInfo getPersistentMemoryInfo(
      HIDReaderApplicationService applicationService) throws HidReaderServiceException {
    return applicationService.samCommandGetPersistentMemoryInfo();

  }

  private SamResponseGetSegmentInfo samCommandGetSegmentInfo(
      HIDReaderApplicationService applicationService, int i) throws HidReaderServiceException {
    return applicationService.samCommandGetSegmentInfo((byte) i);

  }



  private void samCommandResumeAutonmousMode(HIDReaderApplicationService applicationService)
      throws HidReaderServiceException {
    boolean result = applicationService.samCommandResumeAutonomousMode(false, 3);
    if (!result) {
      throw HidReaderServiceException.getResumeAutonomousModeException(
          log(accessPointId, serialNumber, sessionId, "Unable to resume autonomous mode."));
    }
  }

  /**
   * Sends the packet up to twice and returns the first reply whose payload is longer than one
   * byte; a second short or null payload throws. Communication and R3 failures are wrapped in
   * HidReaderServiceException.
   */
  private SimpleEntry<Boolean, byte[]> samCommandSendRawPacket(
      HIDReaderApplicationService applicationService, byte[] DataToSend)
      throws HidReaderServiceException {
    SimpleEntry<Boolean, byte[]> res = null;
    try {
      for (int i = 0; i < 2; i++) {
        res = applicationService.samCommandSendRawPacket(DataToSend);
        if ((res.getValue() != null) && (res.getValue().length > 1)) {

          return res;
        } else if (i == 1) {
          throw HidReaderServiceException
              .samCommandSendRawPacketException("No response from the reader for raw assembly packet");
        }
      }

    } catch (CommunicationException | R3CommandsException e) {
      throw HidReaderServiceException.getSegmentInfoTagsException(e);
    }
    return res;
  }

  /**
   * Reads two bytes big-endian into a signed short: 0x12 0x34 gives 4660, while 0xFF 0xFF gives
   * 65535, which narrows to -1.
   */
  @SuppressWarnings("unused")
  private short getUInt16(byte[] byteArray, int startIndex) {
    int i = unsignedByteToInt(byteArray[startIndex]);
    i <<= 8;
    i |= unsignedByteToInt(byteArray[startIndex + 1]);
    return (short) i;
  }

  /**
   * Suspend, 1 s, load key, 1 s, resume; the resume runs before a failed load is reported, and a
   * resume failure throws before the load result is checked.
   */
  private void pushKey(String keyOid, String key) throws HidReaderServiceException {
    HIDReaderApplicationService applicationService = this.getApplicationService();
    samCommandSuspendAutonmousMode(applicationService);
    this.initializationDelay(1000);

    boolean result = applicationService.loadKey(keyOid, key);

    this.initializationDelay(1000);
    samCommandResumeAutonmousMode(applicationService);

    if (!result) {
      String msg =
          "(LoadKey) - Did not received a reply from the Reader. Please check your Reader's connection. "
              + ResponseType.RESPONSETYPE_ERROR;
      throw HidReaderServiceException.getResumeAutonomousModeException(
          log(accessPointId, serialNumber, sessionId, msg));
    }
  }


  /**
   * Pushes the keys of the given descriptors to the reader and sends the PIV APDU files if needed
   * 
   * @param descriptors descriptor values indexed by DescriptorItemId
   * @param nistPiv also send the NIST PIV DESFire CSN APDU file
   * @throws HidReaderServiceException
   */
  public void configure(List<String[]> descriptors, boolean nistPiv)
      throws HidReaderServiceException {
    // Set by any PIV descriptor; pivApduFileURL starts as the SE32 directory and ends with .apdu
    // only after a PIV descriptor has built a file path.
    boolean pivConfigurationRequired = false;
    String pivApduFileURL = DSR_HOME_DIRECTORY + File.separator + "SE32";
    final String pivApduDir = pivApduFileURL;
    try {
      ProxTunnelModeSettings proxOpenMode = ProxTunnelModeSettings.getMode();
      // Opens the tunnel with the configured mode and no baud change; the finally block closes it
      // on every exit.
      openExternalTunnel(proxOpenMode, null);

      HIDReaderApplicationService applicationService = this.getApplicationService();
      String keyOid = null;
      String key = null;

      this.initializationDelay(500);
      // Per-type counters: the n-th DESFire EV1 descriptor gets OID 03F00 followed by n (03F000,
      // 03F001 and so on) and the n-th MIFARE Classic one 03F10 followed by n; the number is
      // appended in decimal, so the eleventh gets 03F0010.
      int mifare = 0;
      int desfire = 0;

      String baseOIDmifare = "03F10";
      String baseOIDdesfire = "03F00";
      for (String[] descriptor : descriptors) {
        // The card type is an ordinal stored as text; a non-numeric value throws
        // NumberFormatException and an out-of-range one ArrayIndexOutOfBoundsException, and
        // neither is caught here. Card types not listed in the switch are passed over.
        ProxReaderCardType cardType = ProxReaderCardType.values()[Integer
            .valueOf(descriptor[DescriptorEnums.DescriptorItemId.CARD_TYPE.ordinal()])];
        switch (cardType) {

          case PROXREADERCARDTYPE_MIFARE_DESFIRE_EV1:
            keyOid = baseOIDdesfire + String.valueOf(desfire);
            desfire++;
            LOGGER.debug(log(accessPointId, serialNumber, sessionId,
                String.format("OID value for descriptor: %s to be pushed: %s",
                    descriptor[DescriptorEnums.DescriptorItemId.DESCRIPTOR_NUMBER.ordinal()], keyOid)));
            key = descriptor[DescriptorEnums.DescriptorItemId.KEY_16_BYTES.ordinal()];
            pushKey(keyOid, key);
            break;

          case PROXREADERCARDTYPE_MIFARE_CLASSIC:
          case PROXREADERCARDTYPE_MIFARE_CLASSIC_4K:
          case PROXREADERCARDTYPE_MIFARE_CLASSIX_1K_4K:
            keyOid = baseOIDmifare + String.valueOf(mifare);
            mifare++;
            LOGGER.debug(log(accessPointId, serialNumber, sessionId,
                String.format("OID value for descriptor: %s to be pushed: %s",
                    descriptor[DescriptorEnums.DescriptorItemId.DESCRIPTOR_NUMBER.ordinal()], keyOid)));
            // KEY_AB_SELECT equal to 0 selects key A; any other value selects key B.
            if ("0".equals(descriptor[DescriptorEnums.DescriptorItemId.KEY_AB_SELECT.ordinal()])) {
              key = descriptor[DescriptorEnums.DescriptorItemId.KEY_A_6_BYTES.ordinal()];
            } else {
              key = descriptor[DescriptorEnums.DescriptorItemId.KEY_B_6_BYTES.ordinal()];
            }
            pushKey(keyOid, key);
            break;

          case PROXREADERCARDTYPE_PIV:
            pivConfigurationRequired = true;
            StringBuilder apduFilePaths = new StringBuilder();
            // BCD_MSB selects the 128 file, RAW_200_BIT the 200 file, anything else the 075 file;
            // with nistPiv the NIST file is appended after a semicolon. A later PIV descriptor
            // replaces the path built by an earlier one.
            if(Integer.parseInt(descriptor[DescriptorEnums.DescriptorItemId.CARD_DATA_TYPE.ordinal()]) == DescriptorEnums.PivPacCardDataType.BCD_MSB.ordinal())
                apduFilePaths.append(pivApduDir + File.separator + R8_3_PIV_128_APDU);
            else if(Integer.parseInt(descriptor[DescriptorEnums.DescriptorItemId.CARD_DATA_TYPE.ordinal()]) == DescriptorEnums.PivPacCardDataType.RAW_200_BIT.ordinal())
                apduFilePaths.append(pivApduDir + File.separator + R8_3_PIV_200_APDU);
            else apduFilePaths.append(pivApduDir + File.separator + R8_3_PIV_75_APDU);
            if(nistPiv) apduFilePaths.append(FILE_SPLIT_REGEX + pivApduDir + File.separator + NIST_PIV_DESFIRE_CSN_APDU);
            pivApduFileURL = apduFilePaths.toString();

        }
      }
      // With BCD_MSB and nistPiv the path is the SE32 directory's R8.3_PIV_128.apdu, a semicolon,
      // then its NIST_PIV_DesFire_CSN.apdu; it ends with .apdu and each file is sent in turn.
      if(pivConfigurationRequired && pivApduFileURL.endsWith(".apdu"))
        sendApduFileWithExternalTunnel(pivApduFileURL, true, serialNumber, applicationService);

    } catch (HidReaderServiceException e) {
      // Any HidReaderServiceException is replaced by one with a generic failure message; unchecked
      // exceptions pass through unchanged.
      throw HidReaderServiceException.getResumeAutonomousModeException(
          log(accessPointId, serialNumber, sessionId, "Reader Descriptor Configuration Failed"));
    } finally {
      // closeExternalReaderTunnel logs its own failures, so this cleanup does not replace an
      // exception already on its way out.
      this.closeExternalReaderTunnel(ProxTunnelModeSettings.getMode());
      this.initializationDelay(100);
    }
  }

  /**
   * 
   * This operation is to send APDU files while the External Tunnel is open.
   * 
   * @param pivApduFileURL APDU file paths separated by ';'
   * @param isPivFile
   * @param serialNumber2
   * @param applicationService
   * @throws HidReaderServiceException
   */
  private void sendApduFileWithExternalTunnel(String pivApduFileURL, boolean isPivFile,
      String serialNumber2, HIDReaderApplicationService applicationService)
      throws HidReaderServiceException {

    try {
      // For PIV files the reader is checked first with a full loadBasicInformation; a reader
      // without the ChuidApp segment raises UnsupportedOperationException, which is unchecked.
      // Each path is then sent by sendApduFile, which suspends and resumes autonomous mode per
      // file.
      boolean sendApduApplicable = true;
      if (isPivFile) {
        /**
         * Checking if the current Reader is a PIV supported reader.
         */

        sendApduApplicable = isReaderSupportsPiv();
        if (!sendApduApplicable) {
          throw new UnsupportedOperationException("Reader doesn't support PIV configurations.");
        }
      }
      if (sendApduApplicable) {
        for (String filePath : pivApduFileURL.split(FILE_SPLIT_REGEX))
          sendApduFile(filePath);
      }
    } catch (HidReaderServiceException exception) {
      throw exception;
    }
  }

  /**
   * This operation is to be used as pre-requisite of sending APDU files for PIV. This will check
   * the presence of the Piv supported assembly in sarget prox reader.
   * 
   * @return true if the currently connected Sargent Reader supports PIV APDU files. or not.
   * @throws HidReaderServiceException
   */
  private boolean isReaderSupportsPiv() throws HidReaderServiceException {
    // if piv assembly is present then it supports piv apdu commands
    ReaderFirmwareInfo info = loadBasicInformation();
    // loadBasicInformation suspends and resumes autonomous mode and reads many values, so this
    // check costs a full information read.
    return info.isPiv();
  }
}
