/*
 * Splits incoming bytes into messages for the MINA filter chain, picking the framing on each call
 * from session attributes. While either HID tunnel attribute is set, everything buffered goes on
 * as one ASN response. Otherwise R3 packets are located by a 0xAA start byte and a length derived
 * from the header, unmarshalled with the session's receive cryptographer, and each contained
 * command is written out. Following CumulativeProtocolDecoder, returning true means bytes were
 * consumed and decoding repeats on the rest, while false leaves the data buffered until more
 * arrives.
 */
package com.assaabloy.shared.dsr.sargent.mina.encoding;

import com.assaabloy.shared.dsr.sargent.asn.command.AsnCommand;
import com.assaabloy.shared.dsr.sargent.asn.command.ResponseAsnCommand;
import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3;
import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3Cleartext;
import com.assaabloy.shared.dsr.sargent.hid.HidFileUtil;
import com.assaabloy.shared.dsr.sargent.r3.MalformedPacketException;
import com.assaabloy.shared.dsr.sargent.r3.Packet;
import com.assaabloy.shared.dsr.sargent.r3.PacketFactory;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommand;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class R3ProtocolDecoder extends CumulativeProtocolDecoder {

	private static final Logger LOGGER = LogManager.getLogger(R3ProtocolDecoder.class);
	
	/**
	 * Named logger for hex traces of HID reader traffic: the ASN path always writes to it, the R3
	 * path only while the tunnel-close verification attribute is set.
	 */
	private final static Logger READERLOGGER = LogManager.getLogger("readerLogger"); 
	private final static Logger CCLOGGER = LogManager.getLogger("ccLogger"); 
	
	private static final String R3_SIGI_Value = "AA";
	
	
	
	/**
	 * The tunnel attributes are read afresh on every call, so framing switches between ASN and R3
	 * as soon as they are set or removed.
	 */
	@Override
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		
		LOGGER.debug("Data from client: "+session.getId());
		boolean isTunnelOpen = session.containsAttribute("asn.session.hid.tunnel.open");
		boolean isTunnelOpenCommand = session.containsAttribute("r3.session.hid.tunnel.open");
		Boolean isAsnPacket = checkForAsnPacket(isTunnelOpen, isTunnelOpenCommand);
		if(isAsnPacket) {
			READERLOGGER.info("Data from cliend : "+session.getId());
			return writeASNPacket(session, in, out);
		}
		
		return writeR3Packet(session, in, out);

	}
	
	/**
	 * Decodes at most one R3 packet per call. Example: with three bytes buffered, the five-byte
	 * header read underflows, the position is restored, and false tells MINA to call again once
	 * more data arrives.
	 */
	private boolean writeR3Packet(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws MalformedPacketException {
		
		// get the appropriate crypto
		CryptographerR3 cryptographerR3 = (CryptographerR3) session.getAttribute("r3.cryptographer.receive");
		
		if (cryptographerR3 == null) {
			// no crypto found, use clear-text!
			cryptographerR3 = CryptographerR3Cleartext.clearTextCryptographer();
			LOGGER.debug("Data will be decode using ClearText  "+session.getId());
		}
		
		LOGGER.debug("Decoding the response using crypto =   "+cryptographerR3.getCryptoAlgorithm()+" for session "+session.getId());
		
		// Saved so every give-up path can rewind, leaving the partial data in place for the next
		// call.
		int inPosition = in.position();
		byte[] header = new byte[5];
		try {
			in.get(header, 0, header.length);
			// Workaround: a "~~~ds" header closes the client connection
			if(header.length == 5 && header[0] == ByteUtils.intToByte(0x7e) && header[1] == ByteUtils.intToByte(0x7e) && header[2] == ByteUtils.intToByte(0x7e) 
					&& header[3] == ByteUtils.intToByte(0x64) && header[4] == ByteUtils.intToByte(0x73)) {
				LOGGER.debug("Workaround for ~~~ds, closing client connection...");
				session.close(true);
				return true;
			}
		} catch (BufferUnderflowException e) {
			LOGGER.debug("Could not read header bytes");
			in.position(inPosition);
			return false;
		}

		// Check for start of packet
		if (header[0] != ByteUtils.intToByte(0xAA)) {
			// if we cannot find the packet start, skip one byte and continue with the remaining data
			in.position(inPosition + 1);
			// Five header bytes were read, but the position is set just one byte past the start,
			// so the next call rescans from the following byte until a start byte is found.
			return true;
		}

		// Check for end of this message
		int packetEnd = PacketFactory.getPacketEnd(header, 0);
		
		// -1 means the header is not enough to place the end yet, so nothing is consumed;
		// otherwise packetEnd is the whole packet's length counted from the start byte.
		if (packetEnd == -1) {
			in.position(inPosition);
			return false;
		} else {
			byte[] bytes = new byte[packetEnd];
			
			try {
				// Rewind to before the header so the whole packet is read in one go
				in.position(inPosition);
				in.get(bytes, 0, packetEnd);
			} catch (BufferUnderflowException e) {
				LOGGER.debug("Could not read a full packet from network");
				// The header may arrive before the body; rewinding keeps the incomplete packet
				// buffered until the rest comes in.
				in.position(inPosition);
				return false;
			}
			
			try {
				byte[] packet2 = Arrays.copyOfRange(bytes, 0, packetEnd);
				// Unmarshalling decrypts with the chosen cryptographer; each command then goes
				// down the chain as its own message, in packet order.
				Packet r3packet = PacketFactory.unmarshallPacket(packet2, cryptographerR3);
				for (Command command : r3packet.getCommands()) {
					if(session.containsAttribute("r3.session.hid.tunnel.close.verification")) {
						READERLOGGER.info(HidFileUtil.logHexPacket(getPrintableAddress(session), session.getId(),
								" HID Reader RX: " + HexStringUtils.toHex(command.toByteArray()).toUpperCase()));
						
					}
					
					if (command instanceof ResponseCommand) {
						ResponseCommand responseCommand = (ResponseCommand) command;
								
						if (CmdCommand.CMD_CREDENTIALCTRLCONFIG.equals(responseCommand.getCommandResponse())) {
						}
					}
					out.write(command);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Complete r3command: " + command.toString());
					}
				}
			} catch (MalformedPacketException e) {
				// a malformed packet that starts with the packet start byte is skipped by one byte so decoding resumes on the following data
				if (bytes[0] == ByteUtils.intToByte(0xAA)) {
					LOGGER.warn("Package malformed, skipping start byte for session " + session.getId(), e);
					// Advancing one byte instead of the whole packet lets a real start byte inside
					// the bad data be found on the next call.
					in.position(inPosition + 1);
					return true;
				}
				throw new MalformedPacketException(e.getMessage());
			}
		}
		
		return true;
	}


	/**
	 * Computes a two-byte big-endian value plus 4: for 01 41 that is 1*256 + 65 + 4 = 325.
	 */
	public static void main(String[] args) {
		
		byte[] header = HexStringUtils.toByteArray("0141");
		int len = ByteUtils.unsignedByteToInt(header[0])*256 + ByteUtils.unsignedByteToInt(header[1]) + 4;
		System.out.println(len);
	}
	
	/**
	 * Reads all buffered bytes as one ASN response with no length framing, so whatever has arrived
	 * so far becomes a single ResponseAsnCommand.
	 */
	private boolean writeASNPacket(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws MalformedPacketException {
		byte[] response = new byte[in.remaining()];
		
		try {
			in.get(response, 0, response.length);
			
			READERLOGGER.info(HidFileUtil.logHexPacket(getPrintableAddress(session), session.getId(),
							" HID Reader RX: " + HexStringUtils.toHex(response).toUpperCase()));
			
			AsnCommand asnCommand = new ResponseAsnCommand(response);
			out.write(asnCommand);
			return true;
		} catch(BufferUnderflowException e) {
			READERLOGGER.error(HidFileUtil.logHexPacket(getPrintableAddress(session), session.getId(), "Could not read a full packet from network"), e);
		}
		return false;
	}
	
	private boolean checkForCompletePacket(byte[] response) {
		boolean isValid=false;
		if(response != null && response.length > 0 && (response.length >= 2) 
				&& (response.length >= ByteUtils.unsignedByteToInt(response[0])*256 + ByteUtils.unsignedByteToInt(response[0]) + 4)) {
			isValid = true;
		}
		return isValid;
	}
	
	
	private Boolean checkForAsnPacket(boolean isTunnelOpen, boolean isTunnelOpenCommand) {
		return (isTunnelOpen || isTunnelOpenCommand);
	}
	
	/**
	 * IP-only form of the remote address for log lines, or null for any other address type.
	 */
	private String getPrintableAddress(IoSession session) {
		if (session.getRemoteAddress() instanceof InetSocketAddress) {
			InetSocketAddress address = (InetSocketAddress) session.getRemoteAddress();
			return address.getAddress().toString();
		}
		
		return null;
	}
}
