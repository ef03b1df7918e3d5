/*
 * Drives the encoder and decoder of R3ProtocolCodecFactory through a CodecLink in both directions:
 * server commands that the lock reads, and lock replies that the server reads. Expected cleartext
 * packets are built independently by packet() and compared with the encoder's output. The tests
 * also cover packets after an AES handshake, the raw frames passed while the reader tunnel is
 * open, and the disconnect signal. Other tests feed split, concatenated, corrupted and noisy byte
 * streams to the decoder. Encryption and tunnel state live in session attributes, which a test
 * sets before encoding.
 */
package com.assaabloy.shared.dsr.sargent.mina.encoding;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.assaabloy.shared.dsr.model.internal.endpoint.CryptoAlgorithm;
import com.assaabloy.shared.dsr.model.internal.endpoint.EndpointParam;
import com.assaabloy.shared.dsr.modules.crypto.RandomNumberFactoryImpl;
import com.assaabloy.shared.dsr.sargent.asn.command.AsnCommand;
import com.assaabloy.shared.dsr.sargent.asn.command.ResponseAsnCommand;
import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3;
import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3AesCtr;
import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3Factory;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumberParser;
import com.assaabloy.shared.dsr.sargent.r3.command.*;
import com.assaabloy.shared.dsr.sargent.r3.generated.*;
import com.assaabloy.shared.dsr.sargent.r3.mfg.CommandDumpNVRAM;
import com.assaabloy.shared.dsr.sargent.r3.mfg.ManufacturingCommandRemoteUnlock;
import com.assaabloy.shared.dsr.sargent.r3.mfg.ManufacturingCommandSetCryptKey;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.*;
import com.assaabloy.shared.dsr.sargent.r3.response.*;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;
import com.assaabloy.shared.dsr.sargent.xml.Alarm;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.jupiter.api.Test;

class R3ProtocolCodecTest {
    private static final String KEY = "000102030405060708090A0B0C0D0E0F";
    private final CodecLink link;

    /**
     * JUnit creates a new instance for each test method, so cryptographer and tunnel attributes
     * set by one test never reach another.
     */
    R3ProtocolCodecTest() throws Exception {
        link = new CodecLink();
    }

    /**
     * Builds the Date in the JVM's default zone, so the wire fields match the arguments in any
     * zone. For example, date(2026, 3, 4, 5, 6, 7) is expected as 1A 03 04 05 06 07, where 0x1A is
     * 26.
     */
    private static Date date(int year, int month, int day, int hour, int minute, int second) {
        return Date.from(LocalDateTime.of(year, month, day, hour, minute, second).atZone(ZoneId.systemDefault()).toInstant());
    }

    /** A cleartext packet with the given number around the commands' bytes. */
    private static byte[] packet(int number, String commands) {
        byte[] body = HexStringUtils.toByteArray(commands);
        // Adds 6 header bytes before the body and 1 checksum byte after it; bytes 1 and 5 stay
        // zero.
        byte[] packet = new byte[body.length + 7];
        packet[0] = (byte) 0xAA;
        // The length byte counts the body plus 3. A 2-byte body such as "0202" gives 5.
        packet[2] = (byte) (body.length + 3);
        packet[3] = 1;
        packet[4] = (byte) number;
        System.arraycopy(body, 0, packet, 6, body.length);
        int sum = 0;
        // Sums bytes 1 through the one before the checksum, so the 0xAA start byte and the
        // checksum itself are skipped. Sign extension of negative bytes does not change the low 8
        // bits that are kept.
        for (int i = 1; i < packet.length - 1; i++) {
            sum += packet[i];
        }
        packet[packet.length - 1] = (byte) sum;
        return packet;
    }

    /**
     * Concatenates the parts in order; with no parts the result is empty.
     */
    private static byte[] join(byte[]... parts) {
        byte[] result = new byte[0];
        for (byte[] part : parts) {
            result = Arrays.copyOf(result, result.length + part.length);
            System.arraycopy(part, 0, result, result.length - part.length, part.length);
        }
        return result;
    }

    private static ResponseCommandTypeHasdata hasdata(UpstreamCommand upstream, UpstreamDataField... fields) {
        // A sequence number of -1 is written as 0xFF in byte 4, as the first reply check shows.
        return new ResponseCommandTypeHasdata(upstream, Arrays.asList(fields), -1);
    }

    private static UpstreamDataField field(UpstreamField type, byte[] data) {
        return new UpstreamDataFieldNormal(type, data);
    }

    /**
     * One AES-CTR cryptographer serves both directions. The IV is 16 copies of the given byte, and
     * the cryptographer is stored under the attribute names the codec reads on send and on
     * receive.
     */
    private void useAes(ProtocolCodecSession session, String key, byte iv) {
        byte[] ivBytes = new byte[16];
        Arrays.fill(ivBytes, iv);
        CryptographerR3AesCtr cryptographer = new CryptographerR3AesCtr(HexStringUtils.toByteArray(key), ivBytes);
        session.setAttribute("r3.cryptographer.send", cryptographer);
        session.setAttribute("r3.cryptographer.receive", cryptographer);
    }

    @Test
    void everyCommandTheModuleSendsEncodesToItsBytesAndTheLockReadsItBack() throws Exception {
        // The two dates are written as 1A 01 01 00 00 00 and 1A 0C 1F 17 3B 00 (12, 31, 23 and 59
        // in hex). The final true adds the trailing byte that the lock does not read back.
        CommandEventLogDump eventDump = new CommandEventLogDump(date(2026, 1, 1, 0, 0, 0), date(2026, 12, 31, 23, 59, 0), 0, true);
        CommandCredentialCtrlConfig credentialController = new CommandCredentialCtrlConfig();
        credentialController.addCredentialCtrlConfigParameterValue(
                new CredentialCtrlConfigParameterValue(CredentialCtrlConfigItem.CREDENTIALCTRLCONFIGITEM_BEGINCONFIG));
        // Each row pairs a command with the cleartext body expected from the encoder.
        // CommandDeclinedLogDump with null dates is expected to write all 12 date bytes as zero,
        // and the value 300 for USERS as 2C 01, low byte first.
        Object[][] commands = {
            {new CommandHandshake(), "0202"},
            {new CommandKillSession(), "0203"},
            {new CommandReset(), "0204"},
            {new CommandQuerySerialNumber(), "0206"},
            {new CommandQueryVersion(), "0207"},
            {new CommandQueryDateTime(), "0208"},
            {new CommandSetDateTime(date(2026, 3, 4, 5, 6, 7)), "08091A0304050607"},
            {new CommandSetConfig(new ConfigParameterValueByte(ConfigItem.CONFIGITEM_CALLBACKLATER, 5)), "0514030005"},
            {new CommandSystemInfo(SystemInfo.SYSTEMINFO_FIRMLIMITS), "031901"},
            {new CommandSetSystemConfig(SystemConfigItem.SYSTEMCONFIGITEM_LIMITS, SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_USERS, "300"), "0818000103002C01"},
            {new CommandClearNvram(NvramClearOptions.values()), "0412003F"},
            {new CommandAlarmLogDump(date(2026, 1, 1, 0, 0, 0), date(2026, 12, 31, 23, 59, 0), false), "0D0F1A010100001A0C1F173B00"},
            {eventDump, "0F101A010100001A0C1F173B000001"},
            {new CommandDeclinedLogDump(null, null, false), "0D110000000000000000000000"},
            {new CommandManageUser(Disposition.DISPOSITION_DELETE, 7, "3_0p09_cx_v3530"), "050A000007"},
            {new CommandMfgCommand(new ManufacturingCommandRemoteUnlock(UnlockMode.UNLOCKMODE_UNLOCK)), "051D030301"},
            {new CommandMfgCommand(new CommandDumpNVRAM(NvramDumpSelect.NVRAMDUMPSELECT_ALL)), "051D030400"},
            {new CommandMfgCommand(new ManufacturingCommandSetCryptKey(KEY)), "141D1202" + KEY},
            {new CommandFilters(FilterSelect.FILTERSELECT_REPORTING, "FF010a"), "061701FF010A"},
            {new CommandAlarmConfig(Collections.singletonList(new Alarm(AlarmID.ALARMID_DOORAJAR, 2))), "04160102"},
            {new CommandGetConfig(Arrays.asList(ConfigItem.CONFIGITEM_DOORSTATE, ConfigItem.CONFIGITEM_VOLTAGE_BATTERIES)), "04150407"},
            {new CommandProxReaderConfig(new ProxReaderConfigParameterValue(ProxreaderConfigItem.PROXREADERCONFIGITEM_OPENTUNNEL, (byte) 2)), "041E0402"},
            {credentialController, "031F00"},
        };
        // Worked packet for a handshake with sequence 5: AA 00, length 2 + 3 = 5, then 01, the
        // sequence 05, 00, the body 02 02, and the checksum 0+5+1+5+0+2+2 = 15 = 0x0F.
        assertEquals("AA00050105000202" + "0F", HexStringUtils.toHex(link.encode(link.server, sequenced(new CommandHandshake(), 5))));
        for (int i = 0; i < commands.length; i++) {
            // Sequence numbers run 1, 2, 3 and so on, so each packet differs and the sequence read
            // back can be checked against the row.
            Command command = sequenced((Command) commands[i][0], i + 1);
            assertEquals(HexStringUtils.toHex(packet(i + 1, (String) commands[i][1])), HexStringUtils.toHex(link.encode(link.server, command)), command.toString());
            // Manufacturing and credential-controller commands are checked only as encoded bytes;
            // the lock side does not decode them here.
            if (command.getCommand() == CmdCommand.CMD_MFGCOMMAND || command.getCommand() == CmdCommand.CMD_CREDENTIALCTRLCONFIG) {
                continue;
            }
            // The lock decodes the hand-built packet rather than the encoder's output, so the
            // decoder is checked against the expected bytes on their own.
            List<Object> read = link.decode(link.lock, packet(i + 1, (String) commands[i][1]));
            assertEquals(1, read.size(), command.toString());
            Command received = (Command) read.get(0);
            assertEquals(command.getCommand(), received.getCommand());
            assertEquals(i + 1, received.getSequenceNumber());
            // The lock reads a filter as a fixed one and a dump without its V2 byte.
            if (!(command instanceof CommandFilters) && command != eventDump) {
                assertEquals(HexStringUtils.toHex(command.toByteArray()), HexStringUtils.toHex(received.toByteArray()));
            }
        }
    }

    @Test
    void everyLockReplyDecodesToItsResponse() throws Exception {
        Date now = date(2026, 7, 8, 9, 10, 11);
        SystemInfoActiveItemsRecord activeItems = new SystemInfoActiveItemsRecord();
        activeItems.setTotalUsers(10011);
        activeItems.setActiveCalendars(3);
        // One value of each ConfigParameterValue type. The int value 4000000000 is above
        // Integer.MAX_VALUE (2147483647), so it must survive as a long.
        List<ConfigParameterValue> config = Arrays.asList(new ConfigParameterValueByte(ConfigItem.CONFIGITEM_DOORSTATE, 2),
                new ConfigParameterValueShort(ConfigItem.CONFIGITEM_VOLTAGE_BATTERIES, 600),
                new ConfigParameterValueInt(ConfigItem.CONFIGITEM_SCHEDULER_DOM, 4000000000L),
                new ConfigParameterValueBoolean(ConfigItem.CONFIGITEM_BATTERY_LOW, true),
                new ConfigParameterValueString(ConfigItem.CONFIGITEM_LOCKDESCRIPTION, "Front door"),
                new ConfigParameterValueHexString(ConfigItem.CONFIGITEM_SCHEDULER_HOD, "00FF10"));
        Command[] replies = {
            new ResponseCommandTypeOk(CmdCommand.CMD_HANDSHAKE, -1),
            new ResponseCommandTypeOk(CmdCommand.CMD_SETCONFIG, 7),
            new ResponseCommandTypeEarlyAck(CmdCommand.CMD_CLEARNVRAM, 9),
            new ResponseCommandTypeError(CmdCommand.CMD_QUERYSERIALNUMBER, ResponseType.RESPONSETYPE_NOSESSION, -1),
            hasdata(UpstreamCommand.UPSTREAMCOMMAND_QUERYSERIALNUMBER,
                    field(UpstreamField.UPSTREAMFIELD_SERIALNUMBER, "f000PS00000020AB".getBytes(StandardCharsets.US_ASCII))),
            hasdata(UpstreamCommand.UPSTREAMCOMMAND_QUERYDATETIME,
                    field(UpstreamField.UPSTREAMFIELD_NOTUSED, new DateTimeFieldParser(now).toByteArray())),
            hasdata(UpstreamCommand.UPSTREAMCOMMAND_DUMPALARMLOG, field(UpstreamField.UPSTREAMFIELD_ALARMRECORD,
                    new AlarmLogFieldParser(new AlarmLogRecord(12, now, AlarmID.ALARMID_DOORFORCED.ordinal(), 300)).toByteArray())),
            hasdata(UpstreamCommand.UPSTREAMCOMMAND_DUMPEVENTLOGV2, field(UpstreamField.UPSTREAMFIELD_EVENTLOGRECORD,
                    new EventLogFieldParser(new EventLogRecord(0xFFFF, null, null, null)).toByteArray())),
            hasdata(UpstreamCommand.UPSTREAMCOMMAND_DUMPDECLINEDLOG, field(UpstreamField.UPSTREAMFIELD_DECLINEDRECORD,
                    new DeclinedLogFieldParser(new DeclinedRecord(4, now, 0, 1, 26, "0A1B2C3D", 2, "1234")).toByteArray())),
            hasdata(UpstreamCommand.UPSTREAMCOMMAND_DUMPNVRAMRLE, field(UpstreamField.UPSTREAMFIELD_NOTUSED,
                    new NvramFieldParser(new NvramLogRecord(1, new byte[] {5, 6, 7})).toByteArray())),
            hasdata(UpstreamCommand.UPSTREAMCOMMAND_SYSTEMINFOACTIVEITEMS,
                    new UpstreamDataFieldNoLengthAndFieldType(new SystemInfoActiveItemsParser(activeItems).toByteArray())),
            hasdata(UpstreamCommand.UPSTREAMCOMMAND_QUERYCONFIG,
                    field(UpstreamField.UPSTREAMFIELD_NOTUSED, new ConfigItemFieldParser(config).toByteArray())),
        };
        // Worked reply packet: the length byte is 4 + 3 = 7, the sequence -1 appears as FF, and
        // the checksum is 7+1+255+4+2 = 269 = 0x10D, keeping 0x0D.
        assertEquals("AA000701FF0004000002" + "0D", HexStringUtils.toHex(link.encode(link.lock, replies[0])));
        // Each reply must decode to exactly one response of the same class, with the same
        // sequence, command, response type, command response and bytes.
        for (Command reply : replies) {
            List<Object> read = link.send(link.lock, link.server, reply);
            assertEquals(1, read.size(), reply.toString());
            assertEquals(reply.getClass(), read.get(0).getClass());
            ResponseCommand response = (ResponseCommand) read.get(0);
            assertEquals(reply.getSequenceNumber(), response.getSequenceNumber());
            assertEquals(reply.getCommand(), response.getCommand());
            assertEquals(((ResponseCommand) reply).getResponseType(), response.getResponseType());
            assertEquals(((ResponseCommand) reply).getCommandResponse(), response.getCommandResponse());
            assertEquals(HexStringUtils.toHex(reply.toByteArray()), HexStringUtils.toHex(response.toByteArray()));
        }

        // The replies are decoded again so that their data fields can be parsed into values and
        // compared with what was put in.
        List<UpstreamDataField> serial = ((ResponseCommandTypeHasdata) link.send(link.lock, link.server, replies[4]).get(0)).getUpstreamDataFields();
        SerialNumber serialNumber = SerialNumberParser.parseSerial(StringFieldParser.parseSerialNumberData(serial.get(0).getUpstreamData()).getValue());
        assertEquals("f000PS00000020AB", serialNumber.getSerialNumber());
        // The power, door type and target company are all derived by SerialNumberParser from the
        // serial string alone.
        assertEquals(SerialNumber.Power.POE, serialNumber.getPower());
        assertEquals(SerialNumber.POWERED_DOOR_TYPE_ID, serialNumber.getDoorType().getDoorTypeId());
        assertEquals(SerialNumber.TargetCompany.PERSONA, serialNumber.getTargetCompany());

        DateTimeFieldParser dateTime = new DateTimeFieldParser();
        dateTime.loadFromUpstreamDataField(((ResponseCommandTypeHasdata) link.send(link.lock, link.server, replies[5]).get(0)).getUpstreamDataFields());
        assertEquals(now, dateTime.getValue());

        AlarmLogFieldParser alarm = new AlarmLogFieldParser();
        alarm.loadFromByteArray(((ResponseCommandTypeHasdata) link.send(link.lock, link.server, replies[6]).get(0)).getUpstreamDataFields().get(0).getUpstreamData());
        assertEquals(AlarmID.ALARMID_DOORFORCED, alarm.getValue().getAlarmId());
        assertEquals(300, alarm.getValue().getUserNumber());
        assertEquals(now, alarm.getValue().getDate());

        EventLogFieldParser endOfDump = new EventLogFieldParser();
        endOfDump.loadFromUpstreamDataField(((ResponseCommandTypeHasdata) link.send(link.lock, link.server, replies[7]).get(0)).getUpstreamDataFields());
        // A record with number 0xFFFF and every other field null must still encode and be read
        // back with that number.
        assertEquals(0xFFFF, endOfDump.getValue().getRecordNumber());

        DeclinedLogFieldParser declined = new DeclinedLogFieldParser();
        declined.loadFromByteArray(((ResponseCommandTypeHasdata) link.send(link.lock, link.server, replies[8]).get(0)).getUpstreamDataFields().get(0).getUpstreamData());
        assertEquals("0A1B2C3D", declined.getValue().getPrimaryCredential());
        assertEquals(26, declined.getValue().getPrimaryCredentialBits());
        assertEquals("1234", declined.getValue().getAuxCredential());

        SystemInfoActiveItemsParser items = new SystemInfoActiveItemsParser();
        items.loadFromUpstreamDataField(((ResponseCommandTypeHasdata) link.send(link.lock, link.server, replies[10]).get(0)).getUpstreamDataFields());
        assertEquals(10011, items.getValue().getTotalUsers());
        assertEquals(3, items.getValue().getActiveCalendars());

        ConfigItemFieldParser configRead = new ConfigItemFieldParser();
        configRead.loadFromUpstreamDataField(((ResponseCommandTypeHasdata) link.send(link.lock, link.server, replies[11]).get(0)).getUpstreamDataFields());
        // The toString comparison covers all six values at once. The checks below make sure the
        // hex string is not read back as a plain string and that the unsigned 32-bit value keeps
        // its full size.
        assertEquals(config.toString(), configRead.getValue().toString());
        assertInstanceOf(ConfigParameterValueHexString.class, configRead.getValue().get(5));
        assertEquals(4000000000L, ((ConfigParameterValueInt) configRead.getValue().get(2)).getValue());
    }

    @Test
    void lockRefusalsOfUnknownConfigurationReadAsOk() throws Exception {
        // A SETCONFIG refusal with BADPARAMETER or NECONFIGPARM, and an ALARMCONFIGURE refusal
        // with BADPARAMETER, are each read by the server as Ok. They keep their command response
        // and sequence.
        for (ResponseCommandTypeError refusal : Arrays.asList(
                new ResponseCommandTypeError(CmdCommand.CMD_SETCONFIG, ResponseType.RESPONSETYPE_BADPARAMETER, 3),
                new ResponseCommandTypeError(CmdCommand.CMD_SETCONFIG, ResponseType.RESPONSETYPE_NECONFIGPARM, 3),
                new ResponseCommandTypeError(CmdCommand.CMD_ALARMCONFIGURE, ResponseType.RESPONSETYPE_BADPARAMETER, 3))) {
            ResponseCommand read = (ResponseCommand) link.send(link.lock, link.server, refusal).get(0);
            assertInstanceOf(ResponseCommandTypeOk.class, read);
            assertEquals(refusal.getCommandResponse(), read.getCommandResponse());
            assertEquals(3, read.getSequenceNumber());
        }
        // The same BADPARAMETER on MANAGEUSER stays an error, so the conversion depends on the
        // command as well as the response type.
        ResponseCommand error = (ResponseCommand) link.send(link.lock, link.server,
                new ResponseCommandTypeError(CmdCommand.CMD_MANAGEUSER, ResponseType.RESPONSETYPE_BADPARAMETER, 3)).get(0);
        assertEquals(ResponseType.RESPONSETYPE_BADPARAMETER, error.getResponseType());
    }

    @Test
    void aesHandshakeHandsTheLockTheIvAndBothSidesTalkUnderIt() throws Exception {
        EndpointParam endpoint = new EndpointParam();
        endpoint.setCryptoAlgorithm(CryptoAlgorithm.AES_CTR_R_3);
        endpoint.setSharedSecretKey(KEY);
        CryptographerR3Factory factory = new CryptographerR3Factory(new RandomNumberFactoryImpl());
        // The server's cryptographer comes from the factory with a random number source, so its IV
        // is generated rather than fixed. The lock starts with IV bytes of 0x22 and must take the
        // server's IV from the handshake.
        CryptographerR3 serverCrypto = factory.createCryptographerR3(endpoint);
        link.server.setAttribute("r3.cryptographer.send", serverCrypto);
        link.server.setAttribute("r3.cryptographer.receive", serverCrypto);
        useAes(link.lock, KEY, (byte) 0x22);

        byte[] handshake = link.encode(link.server, sequenced(new CommandHandshake(), 40));
        // In the handshake packet, byte 5 carries the AESIV scheme, and bytes 6 to 21 carry the
        // server's IV in clear.
        assertEquals(EncryptionScheme.ENCRYPTIONSCHEME_AESIV.ordinal(), handshake[5]);
        assertArrayEquals(serverCrypto.getIv(), Arrays.copyOfRange(handshake, 6, 22));
        // The body follows the IV. Bytes 22 and 23 must differ from the cleartext handshake body
        // 02 02, which shows the body is encrypted.
        assertNotEquals("0202", HexStringUtils.toHex(Arrays.copyOfRange(handshake, 22, 24)));

        List<Object> read = link.decode(link.lock, handshake);
        assertInstanceOf(CommandHandshake.class, read.get(0));
        assertEquals(40, ((Command) read.get(0)).getSequenceNumber());
        // After decoding the handshake, the lock's send cryptographer holds the server's IV in
        // place of its own.
        assertArrayEquals(serverCrypto.getIv(), ((CryptographerR3) link.lock.getAttribute("r3.cryptographer.send")).getIv());

        byte[] ok = link.encode(link.lock, new ResponseCommandTypeOk(CmdCommand.CMD_HANDSHAKE, 40));
        // The lock's reply uses the plain AES scheme, without an IV, and the server decrypts it
        // with the IV it generated.
        assertEquals(EncryptionScheme.ENCRYPTIONSCHEME_AES.ordinal(), ok[5]);
        ResponseCommand reply = (ResponseCommand) link.decode(link.server, ok).get(0);
        assertEquals(CmdCommand.CMD_HANDSHAKE, reply.getCommandResponse());
        assertEquals(40, reply.getSequenceNumber());

        // A further command in the same session must also pass from server to lock under the
        // shared key and IV.
        Command query = (Command) link.send(link.server, link.lock, sequenced(new CommandQueryDateTime(), 41)).get(0);
        assertEquals(CmdCommand.CMD_QUERYDATETIME, query.getCommand());
    }

    @Test
    void splitAndConcatenatedPacketsDecodeInOrder() throws Exception {
        byte[] both = join(link.encode(link.lock, new ResponseCommandTypeOk(CmdCommand.CMD_RESET, 1)),
                link.encode(link.lock, new ResponseCommandTypeOk(CmdCommand.CMD_KILLSESSION, 2)));
        // With 11-byte Ok packets, like the one checked in the reply test, the cut at 3 falls
        // inside the first header. The chunk 3 to 15 finishes the first packet and starts the
        // second, so the decoder must buffer across chunks and still return both in order.
        List<Object> read = link.decode(link.server, Arrays.copyOfRange(both, 0, 3), Arrays.copyOfRange(both, 3, 15),
                Arrays.copyOfRange(both, 15, both.length));
        assertEquals(2, read.size());
        assertEquals(CmdCommand.CMD_RESET, ((ResponseCommand) read.get(0)).getCommandResponse());
        assertEquals(CmdCommand.CMD_KILLSESSION, ((ResponseCommand) read.get(1)).getCommandResponse());
    }

    @Test
    void disconnectSignalClosesTheReadingSession() throws Exception {
        byte[] signal = link.encode(link.server, new CommandDisconnectSignal());
        // The disconnect signal is written as the five ASCII bytes "~~~ds", with no packet
        // framing.
        assertEquals("~~~ds", new String(signal, StandardCharsets.US_ASCII));
        // Decoding the signal yields no message but marks the lock session as closing.
        assertTrue(link.decode(link.lock, signal).isEmpty());
        assertTrue(link.lock.isClosing());
    }

    @Test
    void rawAsnFramesPassWhileTheReaderTunnelIsOpen() throws Exception {
        byte[] frame = HexStringUtils.toByteArray("000A440A44000000A002830051D0");
        // Each side has its own tunnel attribute name. While the attributes are set, the frame is
        // passed through byte for byte in both directions.
        link.server.setAttribute("asn.session.hid.tunnel.open", true);
        link.lock.setAttribute("r3.session.hid.tunnel.open", true);
        AsnCommand request = new ResponseAsnCommand(frame);
        assertArrayEquals(frame, link.encode(link.server, request));
        List<Object> read = link.send(link.server, link.lock, request);
        assertArrayEquals(frame, ((ResponseAsnCommand) read.get(0)).toByteArray());

        // Once both attributes are removed, the same link is back to R3 packet framing.
        link.lock.removeAttribute("r3.session.hid.tunnel.open");
        link.server.removeAttribute("asn.session.hid.tunnel.open");
        assertInstanceOf(CommandQueryVersion.class, link.send(link.server, link.lock, new CommandQueryVersion()).get(0));
    }

    @Test
    void malformedPacketIsSkippedAndTheNextOneRead() throws Exception {
        byte[] bad = link.encode(link.lock, new ResponseCommandTypeOk(CmdCommand.CMD_RESET, 1));
        // Incrementing the last byte breaks the checksum of the first packet.
        bad[bad.length - 1]++;
        byte[] good = link.encode(link.lock, new ResponseCommandTypeOk(CmdCommand.CMD_KILLSESSION, 2));
        // The bad packet is dropped, and decoding resumes at the next packet in the same buffer.
        List<Object> read = link.decode(link.server, join(bad, good));
        assertEquals(1, read.size());
        assertEquals(CmdCommand.CMD_KILLSESSION, ((ResponseCommand) read.get(0)).getCommandResponse());
    }

    @Test
    void noiseAndAnImpossibleLengthAreSkipped() throws Exception {
        byte[] good = link.encode(link.lock, new ResponseCommandTypeOk(CmdCommand.CMD_RESET, 1));
        // The leading bytes include a 0xAA start byte with no valid packet behind it. The decoder
        // must get past them to the good packet without closing the session.
        List<Object> read = link.decode(link.server, join(HexStringUtils.toByteArray("0013AAFFFF"), good));
        assertEquals(1, read.size());
        assertFalse(link.server.isClosing());
    }

    @Test
    void dataFieldsOf128BytesAndMoreAreRead() throws Exception {
        // A length of 150 does not fit in a signed byte; read as signed it would be -106. The
        // whole field must still come back.
        byte[] version = new byte[150];
        Arrays.fill(version, (byte) 'v');
        ResponseCommandTypeHasdata reply = (ResponseCommandTypeHasdata) link.send(link.lock, link.server,
                hasdata(UpstreamCommand.UPSTREAMCOMMAND_QUERYVERSION, field(UpstreamField.UPSTREAMFIELD_NOTUSED, version))).get(0);
        assertArrayEquals(version, reply.getUpstreamDataFields().get(0).getUpstreamData());
    }

    @Test
    void packetUnderAnotherKeyIsRefused() throws Exception {
        // The lock encrypts under a different key, with the same IV byte as the server, so the
        // server must drop the packet and return nothing.
        useAes(link.lock, "0F0E0D0C0B0A09080706050403020100", (byte) 0x11);
        useAes(link.server, KEY, (byte) 0x11);
        assertTrue(link.send(link.lock, link.server, new ResponseCommandTypeOk(CmdCommand.CMD_RESET, 1)).isEmpty());
        // With the lock's send cryptographer removed, the server, which still holds its receive
        // cryptographer, also returns nothing.
        link.lock.removeAttribute("r3.cryptographer.send");
        assertTrue(link.send(link.lock, link.server, new ResponseCommandTypeOk(CmdCommand.CMD_RESET, 1)).isEmpty());
    }

    /**
     * Sets the number on the command itself and returns that same object, so it can be used
     * inline; the table's commands are changed in place.
     */
    private static Command sequenced(Command command, int number) {
        command.setSequenceNumber(number);
        return command;
    }
}
