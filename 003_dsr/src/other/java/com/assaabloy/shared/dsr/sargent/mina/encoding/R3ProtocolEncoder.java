/*
 * Turns outgoing messages into bytes on the wire. A Command is wrapped in an R3 packet, or in a
 * dedicated disconnect packet, whose encryption scheme follows the session's send cryptographer,
 * with clear text used when none is set. The packet is serialised with that cryptographer and
 * written either as one buffer or, for byte-by-byte firmware downloads, one flushed byte at a
 * time. An AsnCommand is written as its raw bytes, and any other message type produces no output.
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
	
	private final static Logger READERLOGGER = LogManager.getLogger("readerLogger"); 
	private final static Logger CCLOGGER = LogManager.getLogger("ccLogger"); 

	
	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		
	    // The tunnel flags only decide whether outgoing R3 packets are traced to the reader
	    // logger; they do not change how the bytes are built.
	    boolean isTunnelOpen=session.containsAttribute("asn.session.hid.tunnel.open");
	    boolean isTunnelOpenCommand= session.containsAttribute("r3.session.hid.tunnel.open");
	   	    
			if (message instanceof Command) {
				Command command = (Command)message;
				
				if(command != null && command instanceof CommandCredentialCtrlConfig) {
					CommandCredentialCtrlConfig credentialCtrlConfigCommand = (CommandCredentialCtrlConfig) command;
				}
				
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Started sending command: " + command.getCommand().name() + " at ");
				}
				
				Collection<Packet> packetList = new LinkedList<Packet>();
				
				
				// get the appropriate crypto
				CryptographerR3 cryptographerR3 = (CryptographerR3) session.getAttribute("r3.cryptographer.send");
				if (cryptographerR3 == null) {
					// crypto not found, use clear text
					cryptographerR3 = CryptographerR3Cleartext.clearTextCryptographer();
				}
				LOGGER.debug("Encoding the packet using crypto =   "+cryptographerR3.getCryptoAlgorithm()+" for session "+session.getId());
				// The packet number comes from the command's sequence number, and createNewPacket
				// fixes the address at 1.
				Packet payloadPacket = this.createNewPacket(command.getSequenceNumber());
				
				// Disconnect signals are sent in their own packet type
				if (command instanceof CommandDisconnectSignal) {
					// A disconnect signal replaces the payload packet entirely, so no encryption
					// scheme is set here and the cryptographer is only applied when the packet is
					// serialised.
					Packet disconnectPacket = new DisconnectPackage((CommandDisconnectSignal) command);
					packetList.add(disconnectPacket);
					
				} else {
					// Clear text maps to scheme NONE; any other algorithm is mapped by
					// CryptographerR3Factory, and a handshake that maps to plain AES is upgraded
					// to AES with IV. Example: a handshake under an AES cryptographer goes out as
					// AESIV, while other commands under the same cryptographer go out as AES.
					if (cryptographerR3.getCryptoAlgorithm() == CryptoAlgorithm.CLEARTEXT) {
						payloadPacket.setEncryptionScheme(EncryptionScheme.ENCRYPTIONSCHEME_NONE);
					} else {
						CryptographerR3Factory cryptographerR3Factory = new CryptographerR3Factory(new RandomNumberFactoryImpl());
						payloadPacket.setEncryptionScheme(cryptographerR3Factory.getR3EncryptionScheme(cryptographerR3.getCryptoAlgorithm()));
						
						// a handshake encrypted with AES is sent as AES with IV
						if (command.getCommand() == CmdCommand.CMD_HANDSHAKE && payloadPacket.getEncryptionScheme() == EncryptionScheme.ENCRYPTIONSCHEME_AES) {
							payloadPacket.setEncryptionScheme(EncryptionScheme.ENCRYPTIONSCHEME_AESIV);
						}
					}
					
					payloadPacket.addCommand(command);
					packetList.add(payloadPacket);
				}
				
				if (command instanceof CommandDownloadFirmware && ((CommandDownloadFirmware) command).isSendPktb2b()) {
					// For a byte-by-byte firmware download, each byte is written and flushed separately.
					for (Packet currentPacket : packetList) {
						byte[] value = currentPacket.toByteArray(cryptographerR3);
						
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("TX: " + HexStringUtils.toHex(value));
						}
						
						for (byte byt : value) {
							// Each byte gets its own one-byte buffer and its own flush, so a
							// 20-byte packet becomes 20 separate writes.
							IoBuffer buf = IoBuffer.allocate(1);
							buf.put(byt);
							buf.flip();
							out.write(buf);
							out.flush();
						}
					}
				} else {
					for (Packet currentPacket : packetList) {
						byte[] value = currentPacket.toByteArray(cryptographerR3);
						
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("TX: " + HexStringUtils.toHex(value));
						}
						
						// Reader tracing happens while either tunnel attribute or the tunnel-close
						// verification attribute is set.
						if(isTunnelOpen || isTunnelOpenCommand || session.containsAttribute("r3.session.hid.tunnel.close.verification")){
							READERLOGGER.debug(HidFileUtil.logHexPacket(getPrintableAddress(session), session.getId(),
									" HID Reader TX: " + HexStringUtils.toHex(value).toUpperCase()));
						}
						// One buffer per packet; every packet is written before the single flush
						// below, so all packets of a command leave together.
						IoBuffer buf = IoBuffer.allocate(value.length).setAutoExpand(true);
						
						buf.put(value);
						buf.flip();
						out.write(buf);
						
						
					}
					out.flush();
				}
			} else if(message instanceof AsnCommand) {
				AsnCommand command = (AsnCommand) message;
				byte[] value = command.toByteArray();
				
				READERLOGGER.info(HidFileUtil.logHexPacket(getPrintableAddress(session), session.getId(),
						" HID Reader TX: " + HexStringUtils.toHex(value).toUpperCase()));
				
				// The buffer is sized at twice the payload and may grow further, but only
				// value.length bytes are put, so flip limits the write to exactly the encoded
				// bytes. ASN frames are always traced at info level.
				IoBuffer buf = IoBuffer.allocate(value.length*2).setAutoExpand(true);
				buf.put(value);
				buf.flip();
				out.write(buf);
				
				out.flush();
			}
	}

	/**
	 * Nothing is held per session, so there is nothing to release.
	 */
	@Override
	public void dispose(IoSession session) throws Exception {
	}
	
	private Packet createNewPacket(int sequenceNumber) {
		Packet packet = new PacketImpl();
		packet.setAddress(1);
		packet.setPacketNumber(sequenceNumber);
		return packet;
	}
	
	/**
	 * IP-only form of the remote address for reader log lines, or null when it is not an inet
	 * address.
	 */
	private String getPrintableAddress(IoSession session) {
		if (session.getRemoteAddress() instanceof InetSocketAddress) {
			InetSocketAddress address = (InetSocketAddress) session.getRemoteAddress();
			return address.getAddress().toString();
		}
		
		return null;
	}
	
}
