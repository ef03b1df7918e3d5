/*
 * Builds ordered lists of send/expect records that drive a radio module through AT-style commands.
 * The scripts cover over-the-air firmware upgrades for two module types, network profile changes,
 * certificate replacement and status queries. Fixed records are built once per instance from the
 * timeout configuration. Factory methods create records whose command text depends on per-call
 * values such as host IP, SSID, pass key or certificate size. Each public script method joins
 * these records in the order the radio must receive them; every script ends with done, and all but
 * the version query put a comm-session record just before it. commandExecutionResult judges a
 * reply, and getComandListSizeForCertificates counts the AT commands in a certificate script.
 */
package com.assaabloy.shared.dsr.sargent.r3.command.netcomm.sendexpect;

import com.assaabloy.dsr.net.IPUtils;
import com.assaabloy.shared.dsr.model.dto.RadioCertificateUpdateDetail;
import com.assaabloy.shared.dsr.model.internal.NetworkConfigurationsToBeChanged;
import com.assaabloy.shared.dsr.model.internal.NetworkProfile;
import com.assaabloy.shared.dsr.sargent.DoorCommandsImpl;
import com.assaabloy.shared.dsr.sargent.r3.RadioModule;
import com.assaabloy.shared.dsr.sargent.r3.generated.NetcommSexAction;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SendExpectScriptService {

    public static final String TLS_CA = "TLS_CA";
    public static final String TLS_CLIENT = "TLS_CLIENT";
    public static final String TLS_KEY = "TLS_KEY";
    /**
     * The three aliases that enterprise security profiles delete before new certificates are
     * added, whenever a non-empty certificate list is supplied.
     */
    public static final List<String> CERT_ALIAS_LIST = new ArrayList<>(Arrays.asList(TLS_CA, TLS_CLIENT, TLS_KEY));

    /**
     * File names for GS 1500
     */
    private static final String GS_1500_DIRECTORY_URL = "GS_1500{0}{1}{0}{2}";
    /**
     * The four GS1500 image names are combined with a version folder by constructUrlGs1500Binaries
     * and registered under SOTA ordinals 7, 8, 9 and 13 in getScriptForOTAUpgradeFor1500.
     */
    private static final String WLAN_FILE_GS1500 = "WFW-GS1500-REL.bin";
    private static final String MAC_FILE_GS1500 = "GS1500-MAC-REL.bin";
    private static final String APP_1_FILE_GS1500 = "s2w-app1.bin";
    private static final String APP_2_FILE_GS1500 = "s2w-app2.bin";

    private static final String AT_R1 = "at&r1"; //reset profile
    /**
     * Filled by String.format with positional arguments: configCmdSsidDetails passes the SSID as
     * %1$s and the pass key as %2$s, so SSID Lab and key secret123 give at+wpapsk=Lab,secret123.
     */
    private static final String AT_WPA_PSK = "at+wpapsk=%1$s,%2$s";
    private static final String AT_WSEC = "AT+WSEC=%1$s";
    private static final String AT_WWEP_1 = "at+wwep1=%1$s";
    private static final String AT_WAUTH = "AT+WAUTH=%1$s";
    private static final String AT_WAUTO = "at+wauto=%1$s,%2$s"; //, for scan type and ssid-name
    private static final String AT_NAUTO = "at+nauto=0,1,%1$s,%2$s"; // nauto=0,1, ip addres, port number
    private static final String AT_ASYNCMSGFMT = "at+asyncmsgfmt=1";
    private static final String AT_BDATA = "at+bdata=1";
    private static final String AT_W0 = "at&w0";

    /**
     * Used only for counting: any send string containing this text in any letter case counts as
     * one AT command, so uppercase templates such as AT+WSEC also match.
     */
    private static final String AT_PREFIX = "at+";
    private static final String GAINSPAN_DATETIME_FORMAT = "dd/MM/yyyy,HH:mm:ss";
    /**
     * Marker that a tcertadd or at+weap= reply must contain, besides exactly two OK tokens, for
     * commandExecutionResult to accept it.
     */
    private static final String NO_AT_COMMAND = "--NoATcommand--";
    private static final String FORWARD_SLASH = "/";
    private static final String COLON = ":";
    private static final String HTTP_PROTOCOL = "http://";
    private static final String HTTPS_PROTOCOL = "https://";
    private static final String AT_TCERTDEL = "at+tcertdel=";
    private static final String AT_TCERTADD = "at+tcertadd=";
    private static final String AT_WEAP = "at+weap=";
    private static final String AT_WEAP_CONF = "at+weapconf=%1$s";

    /**
     * Send string of the SEND_FILE record that streams a certificate from a controller slot; it
     * lacks the at+ prefix, so the command counter skips it.
     */
    private static final String SEND_FILE_STRING = "\u001bW";
    private static final String SET_OTA_FWUP_CONF_FILE_URL = "at+sotafwupconf=%1$s,%2$s";
    private static final String AT_WA = "at+wa=";
    private static final String AT_VER = "at+ver=??";
    private static final String AT_NSTAT = "at+nstat=?";
    private static final String AT_CERT_CA = "at+certinfoget=TLS_CA";
    private static final String AT_CERT_CLIENT = "at+certinfoget=TLS_CLIENT";
    private static final String AT_SETTIME = "at+settime=";
    private static final String AT_SRV_VALIDATION = "at+srvvalidationen=";
    /**
     * %1$s takes the suffix: an empty string gives at+sotafwupstart for the GS2011 script, while
     * "=7" gives at+sotafwupstart=7 for the GS1500 script.
     */
    private static final String START_OTA_FWUP = "at+sotafwupstart%1$s";
    private static final String SET_OTA_FWUP_CONF_PORT = "at+sotafwupconf=1,";
    private static final String SET_OTA_FWUP_CONF_SSL = "at+sotafwupconf=5,1";
    private static final String SET_OTA_FWUP_CONF_IP = "at+sotafwupconf=0,";
    private static final String SET_HTTP_CONF_KEEP_ALIVE = "at+httpconf=3,Keep-Alive";
    private static final String SET_HTTP_CONF_IP = "at+httpconf=11,";
    private static final String SET_HTTP_CONF_CONTENT_TYPE = "at+httpconf=7,application/x-www-form-urlencoded";
    private static final String SET_HTTP_CONF_USER_AGENT = "at+httpconf=20,Mozilla/4.0";
    private static final String OK = "OK";
    private static final String ERROR = "ERROR";
    private static final String SERIAL2_WI_FI = "Serial2WiFi";
    private static final String AT_NDHCP_1 = "at+ndhcp=1";

    /**
     * Fixed records reused by every script this instance builds, so each returned list holds
     * references to the same objects. initializeKnownCommands fills them once, so their timeouts
     * reflect the configuration at construction time. Factory methods, by contrast, read config on
     * each call.
     */
    private SendExpectConfigurationRecord radioDownCmd;
    private SendExpectConfigurationRecord radioUpCmd;
    private SendExpectConfigurationRecord radioDhcpOn;
    private SendExpectConfigurationRecord delayExecutionCmd;
    private SendExpectConfigurationRecord delayExecutionCmdExtended;
    private SendExpectConfigurationRecord sendFileDelayCmd;
    private SendExpectConfigurationRecord radioHttpUserAgent;
    private SendExpectConfigurationRecord radioContentTypeCmd;
    private SendExpectConfigurationRecord sotaConfPort;
    private SendExpectConfigurationRecord radioKeepAliveCmd;
    private SendExpectConfigurationRecord firmwareUpgradeCmdStart;
    private SendExpectConfigurationRecord firmwareVersionCmd;
    private SendExpectConfigurationRecord nstatCmd;
    private SendExpectConfigurationRecord certificateCAInfoCmd;
    private SendExpectConfigurationRecord certificateClientInfoCmd;
    private SendExpectConfigurationRecord radioDownAfterFwUpgrade;
    private SendExpectConfigurationRecord comSessionCmd;
    private SendExpectConfigurationRecord done;
    private SendExpectConfigurationRecord resetConfigurationCmd;
    private SendExpectConfigurationRecord enableAsyncNotifyCmd;
    private SendExpectConfigurationRecord enableBulkModeDataTransferCmd;
    private SendExpectConfigurationRecord savePrimaryProfileCmd;
    private SendExpectConfigurationRecord enableSSL;

    /**
     * Source of every timeout, the port, the SSL flag and the certificate directory used when
     * building records.
     */
    private SendExpectInterfaceConfiguration config;


    /**
     * File names for GS 2011
     */
    private static final String GS_2011_DIRECTORY_URL = "GS_2011{0}{1}";

    /**
     * Uses a fresh default configuration; all fixed records are built from it immediately.
     */
    public SendExpectScriptService() {
        this.config = new SendExpectInterfaceConfiguration();

        initializeKnownCommands();
    }

    /**
     * The given configuration is read at once by initializeKnownCommands, so a null argument
     * throws NullPointerException here rather than later.
     */
    public SendExpectScriptService(SendExpectInterfaceConfiguration sendExpectInterfaceConfig) {
        this.config = sendExpectInterfaceConfig;

        initializeKnownCommands();
    }

    private final static Logger LOGGER = LogManager.getLogger(SendExpectScriptService.class);

    /* Net Comm session commands */
    private SendExpectConfigurationRecord firmwareUpgradeCmdStart(String fimrwareStartNumber) {

        // Unlike the shared firmwareUpgradeCmdStart field, this builds a new record on each call
        // so the start suffix can vary. Both FW-UP-SUCCESS and HW Crypto Boot lead to NEXT, under
        // the firmware upgrade timeout.
        return new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                String.format(START_OTA_FWUP, fimrwareStartNumber),
                config.getFirmwareUpgradeTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                "FW-UP-SUCCESS",
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                "HW Crypto Boot",
                NetcommSexAction.NETCOMMSEXACTION_NEXT);
    }

    private SendExpectConfigurationRecord configCmdNetworkParams(String ipAddress, int eacPort, String hostName, RadioModule gainspanModule) {
        // The resolved address is an empty string when the module is neither GS1500 nor GS2011, so
        // port 9000 would then give at+nauto=0,1,,9000.
        String eacIp = getEacIp(ipAddress, hostName, gainspanModule);
        return new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                String.format(AT_NAUTO, eacIp, eacPort),
                config.getRadioConfigurationCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);
    }

    private String getEacIp(String ipAddress, String hostName, RadioModule gainspanModule) {
        String eacIp = "";
        if(RadioModule.GAINSPAN_1500.equals(gainspanModule)) {
            eacIp = ipAddress;
        }
        else if (RadioModule.GAINSPAN_2011.equals(gainspanModule)) {
            eacIp = StringUtils.isNotBlank(hostName) ? hostName : ipAddress;
        }
        return eacIp;
    }

    private SendExpectConfigurationRecord configCmdWirelessAuto(String ssid) {
        // Scan type is fixed at 0, so SSID Lab becomes at+wauto=0,Lab.
        return new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                String.format(AT_WAUTO, 0, ssid),
                config.getRadioConfigurationCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);
    }

    private SendExpectConfigurationRecord configCmdSsidDetails(String ssid, String passkey) {
        return new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                String.format(AT_WPA_PSK, ssid, passkey),
                config.getRadioConfigurationCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);
    }

    private SendExpectConfigurationRecord configCmdSecurityParam(int securityOrdinal) {
        return new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                String.format(AT_WSEC, securityOrdinal),
                config.getRadioConfigurationCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);
    }

    private SendExpectConfigurationRecord configCmdWwepPassKey(String passKey) {
        return new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                String.format(AT_WWEP_1, passKey),
                config.getRadioConfigurationCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);
    }

    private SendExpectConfigurationRecord configCmdWauthMode(int authMode) {
        return new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                String.format(AT_WAUTH, authMode),
                config.getRadioConfigurationCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);
    }

    private SendExpectConfigurationRecord getSotaConf(String hostIp) {
        return new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                SET_OTA_FWUP_CONF_IP + hostIp,
                config.getFastCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);
    }

    private SendExpectConfigurationRecord getHttpConf(String hostIp) {
        return new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                SET_HTTP_CONF_IP + hostIp,
                config.getFastCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);
    }

    /**
     * Plain concatenation with no separator handling, under the network connect timeout rather
     * than the configuration timeout.
     */
    private SendExpectConfigurationRecord connectToNetworkCommand(String ssid) {
        return new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                AT_WA + ssid,
                config.getNetworkConnectTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);
    }

    /**
     * The clock is read when the record is built, not when it is sent, so the radio receives the
     * time at which the script was constructed.
     */
    private SendExpectConfigurationRecord setTimeCommand() {
        return new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                AT_SETTIME + formattedCurrentDateTime(),
                config.getGeneralRadioCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);
    }

    /**
     * ERROR maps to NEXT here, so a radio that rejects the setting does not abort the script; true
     * becomes at+srvvalidationen=1.
     */
    private SendExpectConfigurationRecord cmdSrvValidation(boolean validateServerCert) {
        return new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                AT_SRV_VALIDATION + (validateServerCert ? 1 : 0),
                config.getGeneralRadioCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_NEXT);
    }

    private SendExpectConfigurationRecord cmdAnnomousIdentity(boolean useAnonIdentity) {
        // Produces at+weapconf=254,1 or at+weapconf=254,0 with bypassError set, so an ERROR reply
        // lets the script continue.
        return configCmdWeapConf("254," + (useAnonIdentity ? 1 : 0), true);
    }

    private SendExpectConfigurationRecord getSendExpectRecordForUrl(String fileName, String hostIp, int fileOrdinal) {
        String url = contructUrl(fileName, hostIp);
        return new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                String.format(SET_OTA_FWUP_CONF_FILE_URL, fileOrdinal, url),
                config.getFastCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);
    }

    private String contructUrl(String fileName, String hostIp) {
        // The protocol follows the SSL flag. Host, port, certificate directory and file name are
        // joined with single separators, so an empty directory produces a double slash before the
        // file name.
        String protocol = config.isSSLEnable() ? HTTPS_PROTOCOL : HTTP_PROTOCOL;
        return (protocol
                + hostIp
                + COLON
                + config.getPort()
                + FORWARD_SLASH
                + config.getCertificatePathDirectory()
                + FORWARD_SLASH
                + fileName);
    }

    public List<SendExpectConfigurationRecord> getScriptForOTAUpgrade(String ssid, String firmwareFileName, String accessPointIp) {
        // The download host is derived from the access point address by IPUtils and is used both
        // for the HTTP host and for the URL.
        String hostIp = IPUtils.getHostIpInSameSubnet(accessPointIp);

        ArrayList<SendExpectConfigurationRecord> script = new ArrayList<>();
        // HTTP headers, the download host and the port are configured before the single GS2011
        // image URL is registered under ordinal 7.
        script.addAll(Arrays.asList(
                radioHttpUserAgent,
                getHttpConf(hostIp),
                radioContentTypeCmd,
                radioKeepAliveCmd,
                getSotaConf(hostIp),
                sotaConfPort,
                getSendExpectRecordForUrl(constructUrlGs2011Binaries(firmwareFileName), hostIp, 7)));

        // The SSL record is appended only when SSL is on, which matches the https scheme
        // contructUrl chose for the URL above.
        if (config.isSSLEnable()) {
            script.add(enableSSL);
        }
        LOGGER.info("SSL for radio firmware upgrade value : " + config.isSSLEnable());

        // The start record uses an empty suffix. The version query follows, then the radio is
        // taken down and the comm session runs before done.
        script.addAll(Arrays.asList(
                firmwareUpgradeCmdStart(""),
                firmwareVersionCmd,
                radioDownAfterFwUpgrade,
                comSessionCmd,
                done));
        return script;
    }

    public List<SendExpectConfigurationRecord> getScriptForOTAUpgradeFor1500(String ssid, String firmwareVersion, String accessPointIp,  NetworkProfile profile, List<RadioCertificateUpdateDetail> certificateList, RadioModule gainspanModule) {
        String hostIp = IPUtils.getHostIpInSameSubnet(accessPointIp);

        // Unlike the GS2011 script, this registers four GS1500 images (ordinals 7, 8, 9 and 13)
        // under GS_1500/<version>/ and starts with =7. It then resets the profile with at&r1
        // before rebuilding it from the network profile.
        List<SendExpectConfigurationRecord> finaList = new ArrayList<>(Arrays.asList(
                radioHttpUserAgent,
                getHttpConf(hostIp),
                radioContentTypeCmd,
                radioKeepAliveCmd,
                getSotaConf(hostIp),
                sotaConfPort,
                getSendExpectRecordForUrl(constructUrlGs1500Binaries(firmwareVersion, WLAN_FILE_GS1500), hostIp, 7),
                getSendExpectRecordForUrl(constructUrlGs1500Binaries(firmwareVersion, APP_1_FILE_GS1500), hostIp, 8),
                getSendExpectRecordForUrl(constructUrlGs1500Binaries(firmwareVersion, APP_2_FILE_GS1500), hostIp, 9),
                getSendExpectRecordForUrl(constructUrlGs1500Binaries(firmwareVersion, MAC_FILE_GS1500), hostIp, 13),
                firmwareUpgradeCmdStart("=7"),
                firmwareVersionCmd,
                resetConfigurationCmd));

        // Security records come right after the reset. For enterprise types with a non-empty
        // certificate list they include deletions of all three aliases, which therefore precede
        // the additions below.
        finaList.addAll(prepareSecurityTypeDependentSendExpect(profile, certificateList));

        List<SendExpectConfigurationRecord> addCertificateCommands = new ArrayList<>();

        // Certificate additions are appended for any security type when the list is non-null,
        // whereas the network change script also checks the type; an empty list adds nothing.
        if (certificateList != null) {
            for (RadioCertificateUpdateDetail certRecord : certificateList) {
                addCertificateCommands.addAll(getCommandsForAddingCertificate(certRecord.getAliasInRadio(), certRecord.getSize(), certRecord.getControllerSlot()));
            }
            finaList.addAll(addCertificateCommands);
        }
        // The rebuilt profile then gets its scan and server settings, DHCP, async message format
        // and bulk data, and is written with at&w0 before the radio goes down.
        finaList.addAll(Arrays.asList(
                configCmdWirelessAuto(profile.getSsid()),
                configCmdNetworkParams(profile.getIpAddr(), profile.getPort(), profile.getHostName(), gainspanModule),
                radioDhcpOn,
                enableAsyncNotifyCmd,
                enableBulkModeDataTransferCmd,
                savePrimaryProfileCmd,
                radioDownAfterFwUpgrade,
                comSessionCmd,
                done));

        return finaList;
    }

    private List<SendExpectConfigurationRecord> prepareSecurityTypeDependentSendExpect(NetworkProfile profile, List<RadioCertificateUpdateDetail> certificateList) {
        // The WSEC record always comes first, using the auth value of the profile's security type.
        // The switch then adds type-specific records; a type with no case gets only that one
        // record.
        List<SendExpectConfigurationRecord> sendExpectList = new ArrayList<>();
        sendExpectList.add(configCmdSecurityParam(profile.getSecurityType().getAuth()));
        switch (profile.getSecurityType()) {
            case WEP_64: {
                String passKey = profile.getPassKey();
                // A pass key that is already exactly 10 hex digits is sent unchanged, while
                // anything else, such as a 5-character text key, is hex-encoded by HexStringUtils
                // first. A null key stays null, and String.format then writes at+wwep1=null.
                if (passKey != null && !passKey.matches("^[0-9A-Fa-f]{10}+$")) {
                    passKey = HexStringUtils.toHex(passKey);
                }
                sendExpectList.add(configCmdWauthMode(profile.getWepAuthMode()));
                sendExpectList.add(configCmdWwepPassKey(passKey));
            }
            break;

            case WEP_128: {
                String passKey = profile.getPassKey();
                // Same check as WEP_64, but for a 26-digit hex key.
                if (passKey != null && !passKey.matches("^[0-9A-Fa-f]{26}+$")) {
                    passKey = HexStringUtils.toHex(passKey);
                }
                sendExpectList.add(configCmdWauthMode(profile.getWepAuthMode()));
                sendExpectList.add(configCmdWwepPassKey(passKey));
            }
            break;

            case WPA_PERSONAL_AES:
            case WPA_PERSONAL_TKIP:
            case WPA_2_PERSONAL_AES:
            case WPA_2_PERSONAL_TKIP:
            // All WPA personal variants share one path: an auth mode record taken from
            // getWepAuthMode, then at+wpapsk with the SSID and pass key.
            case WPA_2_PERSONAL_AES_TKIP: {
                sendExpectList.add(configCmdWauthMode(profile.getWepAuthMode()));
                sendExpectList.add(configCmdSsidDetails(profile.getSsid(), profile.getPassKey()));
            }
            break;

            case WPA_2_ENTERPRISE_PEAP:
            case WPA_ENTERPRISE_PEAP: {

                // Existing certificates under all three aliases are deleted only when new ones are
                // supplied; with a null or empty list no delete records are added.
                if (CollectionUtils.isNotEmpty(certificateList)) {
                    List<SendExpectConfigurationRecord> deleteCertificateCommands = new ArrayList<>();
                    for (String certAlias : CERT_ALIAS_LIST) {
                        deleteCertificateCommands.add(getCertDeleteCommand(certAlias));
                    }
                    sendExpectList.addAll(deleteCertificateCommands);
                }
                int innerAuth = 26;
                // A null phase-2 string throws NullPointerException in this String switch, and any
                // unlisted value keeps the default 26.
                switch (profile.getEapPhase2()) {
                    case "auth=MSCHAPV2":
                    case "autheap=MD5":
                    case "autheap=MSCHAPV2":
                        innerAuth = 26; // MSCHAPv2
                        break;
                    case "auth=PAP":
                        innerAuth = 253;
                        break;
                    case "auth=EAP-GTC":
                        innerAuth = 6;
                        break;
                    default:

                }

                // For user alice, password pw and auth=PAP this yields
                // at+weapconf=25,253,alice,pw,1. User name and password are inserted as they are,
                // so a comma in either adds a field.
                String peapConf = "25," + innerAuth + "," + profile.getEapUsername() + "," + profile.getEapPassword() + ",1";
                // bypassError is false, so an ERROR reply aborts the script.
                sendExpectList.add(configCmdWeapConf(peapConf, false));
            }
            break;

            case WPA_2_ENTERPRISE_EAP_TLS:
            case WPA_ENTERPRISE_EAP_TLS: {

                if (CollectionUtils.isNotEmpty(certificateList)) {
                    List<SendExpectConfigurationRecord> deleteCertificateCommandsTLS = new ArrayList<>();
                    for (String certAlias : CERT_ALIAS_LIST) {
                        deleteCertificateCommandsTLS.add(getCertDeleteCommand(certAlias));
                    }
                    sendExpectList.addAll(deleteCertificateCommandsTLS);
                }
                // The inner value is fixed at 26 whatever the phase-2 setting, giving for example
                // at+weapconf=13,26,alice,pw,1.
                String weapConf = "13,26," + profile.getEapUsername() + "," + profile.getEapPassword() + ",1";
                sendExpectList.add(configCmdWeapConf(weapConf, false));
            }
            break;

            case WPA_2_ENTERPRISE_EAP_TTLS:
            case WPA_ENTERPRISE_EAP_TTLS: {

                if (CollectionUtils.isNotEmpty(certificateList)) {
                    List<SendExpectConfigurationRecord> deleteCertificateCommandsTLS = new ArrayList<>();
                    for (String certAlias : CERT_ALIAS_LIST) {
                        deleteCertificateCommandsTLS.add(getCertDeleteCommand(certAlias));
                    }
                    sendExpectList.addAll(deleteCertificateCommandsTLS);
                }

                int innerAuth = 26;
                // Unlike PEAP, there is no EAP-GTC case, so auth=EAP-GTC falls to the default and
                // keeps 26.
                switch (profile.getEapPhase2()) {
                    case "auth=MSCHAPV2":
                    case "autheap=MD5":
                    case "autheap=MSCHAPV2":
                        innerAuth = 26; // MSCHAPv2
                        break;
                    case "auth=PAP":
                        innerAuth = 253;
                        break;

                    default:

                }

                // This string has no trailing ,1 field: auth=PAP with alice and pw gives
                // 21,253,alice,pw.
                String eapTtlsConf = "21,"+innerAuth+","+profile.getEapUsername()+","+profile.getEapPassword();
                sendExpectList.add(configCmdWeapConf(eapTtlsConf, false));
            }
            break;

            default:

        }
        return sendExpectList;
    }

    private SendExpectConfigurationRecord configCmdWeapConf(String weapConf, boolean bypassError) {
        // bypassError changes only what ERROR leads to: NEXT when true, ABORT otherwise. OK always
        // moves on to the next record.
        NetcommSexAction netcommsexactionAbort = bypassError ? NetcommSexAction.NETCOMMSEXACTION_NEXT : NetcommSexAction.NETCOMMSEXACTION_ABORT;
        return new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                String.format(AT_WEAP_CONF, weapConf),
                config.getRadioConfigurationCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                netcommsexactionAbort);
    }

    private String constructUrlGs1500Binaries(String firmwareVersion, String fileName) {
        // Version 2.5 with s2w-app1.bin yields GS_1500/2.5/s2w-app1.bin, which contructUrl then
        // places under the certificate directory.
        return MessageFormat.format(GS_1500_DIRECTORY_URL,
                FORWARD_SLASH,
                firmwareVersion,
                fileName);
    }

    public List<SendExpectConfigurationRecord> getScriptForRadioFirmwareVersion() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove records. Every
        // query record here maps ERROR to NEXT, so a failed query still reaches done.
        return Arrays.asList(
                firmwareVersionCmd,
                nstatCmd,
                certificateCAInfoCmd,
                certificateClientInfoCmd,
                done);
    }

    public List<SendExpectConfigurationRecord> getScriptForCertificateUpdate(List<RadioCertificateUpdateDetail> radioCertificateUpdateCommands) {
        // Down, up and version records open the script, and the radio clock is set before any
        // certificate changes.
        List<SendExpectConfigurationRecord> sendExpectRecords = new ArrayList<>();
        sendExpectRecords.add(radioDownCmd);
        sendExpectRecords.add(radioUpCmd);
        sendExpectRecords.add(firmwareVersionCmd);
        sendExpectRecords.add(setTimeCommand());
        List<SendExpectConfigurationRecord> deleteCertificateCommands = new ArrayList<>();
        List<SendExpectConfigurationRecord> addCertificateCommands = new ArrayList<>();
        // A null list throws NullPointerException here; an empty list yields only the fixed
        // records.
        for (RadioCertificateUpdateDetail cert : radioCertificateUpdateCommands) {
            deleteCertificateCommands.add(getCertDeleteCommand(cert.getAliasInRadio()));
            addCertificateCommands.addAll(getCommandsForAddingCertificate(cert.getAliasInRadio(), cert.getSize(), cert.getControllerSlot()));
        }
        // All deletions go before all additions, so a later delete of the same alias cannot remove
        // a freshly added certificate. With TLS_CA and TLS_CLIENT the order is: delete CA, delete
        // CLIENT, the CA add trio, then the CLIENT add trio.
        sendExpectRecords.addAll(deleteCertificateCommands);
        sendExpectRecords.addAll(addCertificateCommands);
        // Certificate info is read back after the additions and the comm session follows; this
        // script has no radio-down record before it.
        sendExpectRecords.add(certificateCAInfoCmd);
        sendExpectRecords.add(certificateClientInfoCmd);
        sendExpectRecords.add(comSessionCmd);
        sendExpectRecords.add(done);

        return sendExpectRecords;
    }

    public int getComandListSizeForCertificates(List<RadioCertificateUpdateDetail> radioCertificateUpdateCommands) {
        // Builds the full certificate script and counts records whose send string contains at+ in
        // any case. Null send strings and the send-file string do not count. One certificate gives
        // 6 (version, settime, tcertdel, tcertadd and two certinfoget); in general the count is 4
        // plus 2 per certificate.
        int commandCount = 0;
        List<SendExpectConfigurationRecord> scriptForCertificateUpdate = getScriptForCertificateUpdate(radioCertificateUpdateCommands);
        for (SendExpectConfigurationRecord sendExpectConfigurationRecord : scriptForCertificateUpdate) {
            String sendString = sendExpectConfigurationRecord.getSendString();
            if (containsIgnoreCase(sendString, AT_PREFIX)) {
                commandCount++;
            }
        }
        return commandCount;
    }

    public boolean commandExecutionResult(String cmd, String executionOutput) {
        //the action is removing all spaces of commands and checking "OK" and "ERROR"
        String commandResponse = executionOutput.replaceAll("\\s+", "");

        boolean result = false;
        // Whitespace, including line breaks, was removed first, so "O K" still reads as OK. Prefix
        // matching is case-sensitive, so commands built from uppercase templates such as AT+WSEC
        // fall through to the plain OK check. A null cmd or output throws NullPointerException.
        if (cmd.startsWith(AT_TCERTDEL)) {
            // A delete passes on either OK or ERROR, so deleting an alias the radio does not hold
            // is not treated as a failure.
            result = containsIgnoreCase(commandResponse, OK) || containsIgnoreCase(commandResponse, ERROR);
        } else if (cmd.startsWith(AT_TCERTADD) || cmd.startsWith(AT_WEAP)) {
            // Exactly two OK tokens are required. countMatches is case-sensitive while the marker
            // check ignores case, so a reply with three OKs, or with lowercase ok, fails.
            result = StringUtils.countMatches(commandResponse, OK) == 2 && containsIgnoreCase(commandResponse, NO_AT_COMMAND);
        } else if (cmd.startsWith(AT_CERT_CA) || cmd.startsWith(AT_CERT_CLIENT)) {
            // Certificate info queries pass on either reply, in line with their records mapping
            // ERROR to NEXT.
            result = containsIgnoreCase(commandResponse, OK) || containsIgnoreCase(commandResponse, ERROR);
        } else {
            // Any other command passes if its reply contains OK in any letter case, so a reply
            // holding only ERROR fails.
            result = containsIgnoreCase(commandResponse, OK);
        }
        return result;
    }

    private Collection<? extends SendExpectConfigurationRecord> getCommandsForAddingCertificate(String certificateAlias, int certificateSize, int slotNumber) {

        // Alias TLS_CA and size 1234 give at+tcertadd=TLS_CA,0,1234,0. The send-file record then
        // streams the slot, and the delay record waits for OK or ERROR within the send-file
        // timeout.
        String addCommand = certificateAlias + ",0," + certificateSize + ",0";
        return Arrays.asList(
                getCertAddCommand(addCommand),
                getCertSendDataCommand(slotNumber),
                sendFileDelayCmd);
    }

    private SendExpectConfigurationRecord getCertSendDataCommand(int slotNumber) {
        // No timeout or expected replies are set here. Among the records built in this class, only
        // this one passes the slot number as the ninth constructor argument.
        return new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_SEND_FILE,
                SEND_FILE_STRING,
                0,
                NetcommSexAction.NETCOMMSEXACTION_NONE,
                null,
                NetcommSexAction.NETCOMMSEXACTION_NONE,
                null,
                NetcommSexAction.NETCOMMSEXACTION_NONE,
                slotNumber);
    }

    private SendExpectConfigurationRecord getCertAddCommand(String addCommand) {
        return new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                AT_TCERTADD + addCommand,
                config.getGeneralRadioCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);
    }

    private SendExpectConfigurationRecord getCertDeleteCommand(String certificateAlias) {
        // ERROR maps to NEXT, so a missing alias lets the script continue, consistent with
        // commandExecutionResult accepting ERROR for tcertdel.
        return new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                AT_TCERTDEL + certificateAlias,
                config.getGeneralRadioCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_NEXT);
    }

    private void initializeKnownCommands() {
        // Carries no send string and no expected reply; apart from its interface-down action, its
        // only action is NEXT, under the shutdown timeout.
        radioDownCmd = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_INTERFACE_DOWN,
                null,
                config.getRadioShutdownTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                null,
                NetcommSexAction.NETCOMMSEXACTION_NONE,
                null,
                NetcommSexAction.NETCOMMSEXACTION_NONE);

        // Waits for the Serial2WiFi text within the start timeout; no error text is watched for.
        radioUpCmd = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_INTERFACE_UP,
                null,
                config.getRadioStartTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                SERIAL2_WI_FI,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                null,
                NetcommSexAction.NETCOMMSEXACTION_NONE);

        radioDhcpOn = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                AT_NDHCP_1,
                config.getFastCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);

        // Delay-only records carry a timeout but no command and no expected replies.
        delayExecutionCmd = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_DELAY_ONLY,
                null,
                config.getFirmwareUpgradeDelayTime(),
                NetcommSexAction.NETCOMMSEXACTION_NONE,
                null,
                NetcommSexAction.NETCOMMSEXACTION_NONE,
                null,
                NetcommSexAction.NETCOMMSEXACTION_NONE);

        delayExecutionCmdExtended = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_DELAY_ONLY,
                null,
                config.getFirmwareUpgradeDelayTimeExtended(),
                NetcommSexAction.NETCOMMSEXACTION_NONE,
                null,
                NetcommSexAction.NETCOMMSEXACTION_NONE,
                null,
                NetcommSexAction.NETCOMMSEXACTION_NONE);

        // Has no send string: it follows the send-file record and only waits for OK or ERROR under
        // the send-file timeout.
        sendFileDelayCmd = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                null,
                config.getSendFileTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);

        radioHttpUserAgent = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                SET_HTTP_CONF_USER_AGENT,
                config.getFastCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);

        radioContentTypeCmd = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                SET_HTTP_CONF_CONTENT_TYPE,
                config.getFastCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);


        // The port is read once here, while contructUrl reads it again on every call.
        sotaConfPort = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                SET_OTA_FWUP_CONF_PORT + config.getPort(),
                config.getFastCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);

        enableSSL = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                SET_OTA_FWUP_CONF_SSL,
                config.getFastCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);

        radioKeepAliveCmd = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                SET_HTTP_CONF_KEEP_ALIVE,
                config.getFastCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);



        firmwareUpgradeCmdStart = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                String.format(START_OTA_FWUP, ""),
                config.getFirmwareUpgradeTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                "FW-UP-SUCCESS",
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                "HW Crypto Boot",
                NetcommSexAction.NETCOMMSEXACTION_NEXT);

        // Query records map ERROR to NEXT and use NONE rather than ABORT after the timeout
        // argument, so a rejected query does not stop the script.
        firmwareVersionCmd = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                AT_VER,
                config.getGeneralRadioCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_NONE,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_NEXT);

        nstatCmd = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                AT_NSTAT,
                config.getGeneralRadioCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_NONE,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_NEXT);

        certificateCAInfoCmd = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                AT_CERT_CA,
                config.getGeneralRadioCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_NONE,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_NEXT);

        certificateClientInfoCmd = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                AT_CERT_CLIENT,
                config.getGeneralRadioCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_NONE,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_NEXT);

        // Same shape as radioDownCmd but with the post-upgrade shutdown timeout; every upgrade and
        // network change script uses this one.
        radioDownAfterFwUpgrade = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_INTERFACE_DOWN,
                null,
                config.getRadioShutdownAfterFwUpgradeTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                null,
                NetcommSexAction.NETCOMMSEXACTION_NONE,
                null,
                NetcommSexAction.NETCOMMSEXACTION_NONE);

        // Comm-session and done records carry timeout 0 and no actions. Done alone lists ERROR as
        // an expected text, with NONE as its action.
        comSessionCmd = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_COMM_SESSION,
                null,
                0,
                NetcommSexAction.NETCOMMSEXACTION_NONE,
                null,
                NetcommSexAction.NETCOMMSEXACTION_NONE,
                null,
                NetcommSexAction.NETCOMMSEXACTION_NONE);

        done = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_DONE,
                null,
                0,
                NetcommSexAction.NETCOMMSEXACTION_NONE,
                null,
                NetcommSexAction.NETCOMMSEXACTION_NONE,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_NONE);

        // The profile reset and the profile-building records after it use the configuration
        // timeout and abort on ERROR.
        resetConfigurationCmd = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                AT_R1,
                config.getRadioConfigurationCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);

        enableAsyncNotifyCmd = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                AT_ASYNCMSGFMT,
                config.getRadioConfigurationCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);

        enableBulkModeDataTransferCmd = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                AT_BDATA,
                config.getRadioConfigurationCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);

        // Placed after all profile settings in each script that uses it.
        savePrimaryProfileCmd = new SendExpectConfigurationRecord(NetcommSexAction.NETCOMMSEXACTION_NONE,
                AT_W0,
                config.getRadioConfigurationCommandTimeout(),
                NetcommSexAction.NETCOMMSEXACTION_ABORT,
                OK,
                NetcommSexAction.NETCOMMSEXACTION_NEXT,
                ERROR,
                NetcommSexAction.NETCOMMSEXACTION_ABORT);
    }

    private String formattedCurrentDateTime() {
        // A new formatter on each call avoids sharing a SimpleDateFormat instance, which is not
        // thread-safe. It uses the JVM default time zone and gives day/month/year and 24-hour time
        // joined by a comma.
        SimpleDateFormat df = new SimpleDateFormat(GAINSPAN_DATETIME_FORMAT);
        return df.format(new Date());
    }

    private boolean containsIgnoreCase(String str, String searchStr) {
        // Delegates to StringUtils, which returns false when either argument is null; the command
        // counter relies on this for records with no send string.
        return StringUtils.containsIgnoreCase(str, searchStr);
    }

    private String constructUrlGs2011Binaries(String fileName) {
        // fw.bin gives GS_2011/fw.bin; unlike GS1500, there is no version folder.
        return MessageFormat.format(GS_2011_DIRECTORY_URL,
                FORWARD_SLASH,
                fileName);
    }


    public List<SendExpectConfigurationRecord> getScriptForOTANetworkConfigurationChange(NetworkProfile profile, String hostIp, List<RadioCertificateUpdateDetail> certificateList, NetworkConfigurationsToBeChanged networkConfiguration, RadioModule gainspanModule) {
        // Header and HTTP host settings open both branches. hostIp is used as given, with no
        // subnet derivation.
        List<SendExpectConfigurationRecord> finalList = new ArrayList<>(Arrays.asList(
                radioHttpUserAgent,
                getHttpConf(hostIp),
                radioContentTypeCmd,
                radioKeepAliveCmd)
        );
        // A host IP change alone skips security, certificates and scan setup: it resends at+nauto
        // and writes the profile.
        if (networkConfiguration == NetworkConfigurationsToBeChanged.HOSTIP) {
            finalList.addAll(Arrays.asList(
                    configCmdNetworkParams(profile.getIpAddr(), profile.getPort(), profile.getHostName(), gainspanModule),
                    enableAsyncNotifyCmd,
                    enableBulkModeDataTransferCmd,
                    savePrimaryProfileCmd,
                    radioDownAfterFwUpgrade,
                    comSessionCmd,
                    done));
        } else {
            finalList.addAll(prepareSecurityTypeDependentSendExpect(profile, certificateList));

            List<SendExpectConfigurationRecord> addCertificateCommands = new ArrayList<>();

            // Certificates are added only when a list is given and the security type is in
            // DoorCommandsImpl.certSupportedSecurity. The deletions from
            // prepareSecurityTypeDependentSendExpect depend only on an enterprise type and a
            // non-empty list.
            if (certificateList != null && DoorCommandsImpl.certSupportedSecurity.contains(profile.getSecurityType())) {
                for (RadioCertificateUpdateDetail certRecord : certificateList) {
                    addCertificateCommands.addAll(getCommandsForAddingCertificate(certRecord.getAliasInRadio(), certRecord.getSize(), certRecord.getControllerSlot()));
                }
                finalList.addAll(addCertificateCommands);
            }
            // This branch has no DHCP or reset record, unlike the GS1500 upgrade script.
            finalList.addAll(Arrays.asList(
                    configCmdWirelessAuto(profile.getSsid()),
                    configCmdNetworkParams(profile.getIpAddr(), profile.getPort(), profile.getHostName(), gainspanModule),
                    enableAsyncNotifyCmd,
                    enableBulkModeDataTransferCmd,
                    savePrimaryProfileCmd,
                    radioDownAfterFwUpgrade,
                    comSessionCmd,
                    done));
        }
        return finalList;
    }
}
