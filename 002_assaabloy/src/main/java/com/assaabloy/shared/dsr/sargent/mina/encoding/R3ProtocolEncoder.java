/*
 * Turns outbound messages into bytes for a session. Each R3 command is placed in one packet
 * numbered by its sequence number. The packet gets an encryption scheme matching the session's
 * send cryptographer, or cleartext when none is set, and is serialised through that cryptographer.
 * It is written as one buffer or, for flagged firmware downloads, as one flushed buffer per byte.
 * ASN commands are written as their raw bytes, and any other message type leaves encode without
 * writing anything. Hex copies of traffic go to the reader log while the HID tunnel attributes are
 * set.
 */
package com.assaabloy.shared.dsr.sargent.mina.encoding;

import com.assaabloy.shared.dsr.model.internal.endpoint.CryptoAlgorithm;
import com.assaabloy.shared.dsr.modules.crypto.RandomNumberFactoryImpl;
import com.assaabloy.shared.dsr.sargent.asn.command.AsnCommand;
import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3;
import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3Cleartext;
import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3Factory;
import com.assaabloy.shared.dsr.sargent.hid.HidFileUtil;
import com.assaabloy.shared.dsr.sargent.r3.Packet;
import com.assaabloy.shared.dsr.sargent.r3.PacketImpl;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandCredentialCtrlConfig;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandDisconnectSignal;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandDownloadFirmware;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.EncryptionScheme;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class R3ProtocolEncoder implements ProtocolEncoder {	
	private static final Logger LOGGER = LogManager.getLogger(R3ProtocolEncoder.class);
	private static final Logger READERLOGGER = LogManager.getLogger("readerLogger");
	private static final Logger CCLOGGER = LogManager.getLogger("ccLogger");
	private static final String FOR_SESSION_ID = " for session id: {}";
	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		// Read up front, but used only to decide whether R3 traffic is hex-logged to the reader
		// log.
		boolean isTunnelOpen =  session.containsAttribute("asn.session.hid.tunnel.open");
		boolean isTunnelOpenCommand =  session.containsAttribute("r3.session.hid.tunnel.open");
		if (message instanceof  Command) {
			
			// Encoding in R3 protocol
			
			Command command = (Command) message;
			if(command != null && command instanceof CommandCredentialCtrlConfig) {
				CommandCredentialCtrlConfig commandCredentialCtrlConfig = (CommandCredentialCtrlConfig)command;
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Started sending command: {}  for session id: {}", command.getCommand().name(), session.getId());
			}		
			
			Collection<Packet> packetList = new LinkedList<Packet>();
			//Crypto used by r3 for encoding. 
			CryptographerR3 cryptographerR3 = (CryptographerR3)session.getAttribute("r3.cryptographer.send");
			if(cryptographerR3 == null) {
				cryptographerR3 = CryptographerR3Cleartext.clearTextCryptographer();
			}
			LOGGER.debug("Encoding the packet using crypto = {}  for session id: {}", cryptographerR3.getCryptoAlgorithm(), session.getId());

			// Built before the branch, but only the non-disconnect branch fills and sends it.
			Packet payloadPacket = createNewPacket(command.getSequenceNumber());	
			if (command instanceof CommandDisconnectSignal) {	
				// Disconnect signals are sent as a DisconnectPackage instead, skipping the
				// encryption scheme setup.
				Packet disconnectPacket = new DisconnectPackage((CommandDisconnectSignal)command);
				packetList.add(disconnectPacket);			
			} else {	
				if (cryptographerR3.getCryptoAlgorithm() == CryptoAlgorithm.CLEARTEXT) {
					payloadPacket.setEncryptionScheme(EncryptionScheme.ENCRYPTIONSCHEME_NONE);
				}else {
					//encryption scheme - communication encryption algo
					CryptographerR3Factory cryptographerR3Factory = new CryptographerR3Factory(new RandomNumberFactoryImpl());
					// The factory maps the session's algorithm to the scheme carried on the wire.
					payloadPacket.setEncryptionScheme(cryptographerR3Factory.getR3EncryptionScheme(cryptographerR3.getCryptoAlgorithm()));				
					// Example: a handshake whose mapped scheme is AES goes out as AESIV; every
					// other command keeps AES.
					if(command.getCommand() == CmdCommand.CMD_HANDSHAKE && payloadPacket.getEncryptionScheme() == EncryptionScheme.ENCRYPTIONSCHEME_AES){
						payloadPacket.setEncryptionScheme(EncryptionScheme.ENCRYPTIONSCHEME_AESIV);
					}
				}
				payloadPacket.addCommand(command);								
				packetList.add(payloadPacket);
			}
			
			// Firmware packets flagged for byte-by-byte sending are written one byte at a time
			if (command instanceof CommandDownloadFirmware && ((CommandDownloadFirmware)command).isSendPktb2b()) {
				for (Packet currentPacket : packetList) {
					byte[] value = currentPacket.toByteArray(cryptographerR3);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("TX: {} for CommandDownloadFirmware instance  for session id: {}", HexStringUtils.toHex(value), session.getId());
					}
					for (byte byt : value) {
					     // Each byte gets its own buffer and its own flush, so the bytes reach the
					     // session as separate writes.
					     IoBuffer buf = IoBuffer.allocate(1);
						 buf.put(byt);	
						 buf.flip();
						 out.write(buf);
						 out.flush();
					}
				}
			} else {
				// Each branch above adds exactly one packet, so this loop writes one buffer, and
				// the flush after it sends it.
				for (Packet currentPacket : packetList){
					byte[] value = currentPacket.toByteArray(cryptographerR3);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("TX: {}  for session id: {}", HexStringUtils.toHex(value), session.getId());
					}					
					// R3 traffic is logged at debug level, while the ASN path below logs at info.
					if (isTunnelOpen || isTunnelOpenCommand || session.containsAttribute("r3.session.hid.tunnel.close.verification")) {
						READERLOGGER.debug(HidFileUtil.logHexPacket(getPrintableAddress(session) , session.getId(),  " HID Reader TX: "  +  HexStringUtils.toHex(value).toUpperCase()));
						
					}
						// flip sets the limit to the bytes just put, so exactly value.length bytes
						// are written.
						IoBuffer buf = IoBuffer.allocate(value.length).setAutoExpand(true);
					buf.put(value);
					buf.flip();			
					out.write(buf);
				}
				out.flush();
			}
			
		} else if (message instanceof AsnCommand) {
			// Encoding in ASN.1 protocol
			
			AsnCommand command = (AsnCommand) message;
			byte[] value = command.toByteArray();
			
			READERLOGGER.info(HidFileUtil.logHexPacket(getPrintableAddress(session) , session.getId(),  " HID Reader TX: "  +  HexStringUtils.toHex(value).toUpperCase()));
			
			// Capacity is twice the length with auto-expand on; flip still limits the write to
			// value's bytes.
			IoBuffer buf = IoBuffer.allocate(value.length * 2).setAutoExpand(true);
			buf.put(value);
			buf.flip();
			out.write(buf);
			out.flush();
		}
	}
	
	/**
	 * Nothing to release, since the encoder keeps no per-session state.
	 */
	@Override
	public void dispose(IoSession session) throws Exception {
	}
	
	/**
	 * Address is fixed at 1; the packet number carries the caller's sequence number.
	 */
	private Packet createNewPacket(int sequenceNumber) {
		Packet packet = new PacketImpl();
		packet.setAddress(1);
		packet.setPacketNumber(sequenceNumber);
		return packet;
	}	
	/**
	 * Same as in the decoder: the remote IP as text, or null for addresses that are not socket
	 * addresses.
	 */
	private String getPrintableAddress(IoSession session){
		if (session.getRemoteAddress() instanceof InetSocketAddress) {
			InetSocketAddress address = (InetSocketAddress) session.getRemoteAddress();
			return address.getAddress().toString();
			}
		return null;
	}
}
