/*
 * Splits a session's inbound byte stream into decoded commands for the MINA filter chain. doDecode
 * chooses one of two paths from session attributes. While either HID tunnel attribute is set,
 * every buffered byte becomes one ASN response. Otherwise the bytes are framed as R3 packets,
 * decrypted with the session's receive cryptographer or as cleartext, and each command they
 * contain is written out. The cumulative base class keeps unread bytes between reads and calls
 * doDecode again while it returns true and data remains. So each path either consumes bytes and
 * returns true, or restores the position and returns false to wait for more.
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

/**
 * the protocol decoder
 *
 */
public class R3ProtocolDecoder extends CumulativeProtocolDecoder {	
	private static final Logger LOGGER = LogManager.getLogger(R3ProtocolDecoder.class);
	private static final Logger READERLOGGER = LogManager.getLogger("readerLogger");
	private static final Logger CCLOGGER = LogManager.getLogger("ccLogger");
	private static final String R3_SIGI_Value = "AA";
	private static final String  FOR_SESSION_ID = "for session id: {}"; 
	@Override
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		LOGGER.debug("Data from client for session id: {}", session.getId());
		// Only the presence of these attributes matters; their values are never read.
		boolean isTunnelOpen =  session.containsAttribute("asn.session.hid.tunnel.open");
		boolean isTunnelOpenCommand =  session.containsAttribute("r3.session.hid.tunnel.open");
		Boolean isAsnPacket = checkForAsnPacket(isTunnelOpen,isTunnelOpenCommand);
		if(isAsnPacket){
			READERLOGGER.info("Data from client for session id: {}", session.getId());
			return writeASNPacket( session,  in,  out);
		}else{
			return writeR3Packet( session,  in,out);
		}
	}
	
/**
 * Decodes at most one R3 packet from the current position. It returns false with the position
 * restored when the header or body is incomplete. It returns true after consuming bytes: a full
 * packet, one skipped leading byte, or the five-byte close marker.
 */
private boolean writeR3Packet(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws MalformedPacketException{
	
	CryptographerR3 cryptographerR3;
	cryptographerR3 = (CryptographerR3)session.getAttribute("r3.cryptographer.receive");		
	// No receive cryptographer set on the session means packets are parsed as cleartext.
	if(cryptographerR3 == null) {
		cryptographerR3 = CryptographerR3Cleartext.clearTextCryptographer();
		LOGGER.debug("Data will be decode using ClearText for session id: {}", session.getId());
	}
		
	LOGGER.debug("Decoding the response using crypto =   {} for session id: {}", cryptographerR3.getCryptoAlgorithm(), session.getId());
	
	// Is there enough bytes to create the packet header
	int inPosition = in.position();
	// Workaround: "~~~ds" received instead of an R3 packet closes the connection
	byte[] header = new byte[5];

	try {
		// Reading five bytes throws BufferUnderflowException when fewer are buffered. The catch
		// below rewinds so those bytes are read again once more data arrives.
		in.get(header, 0, header.length);
		if (header.length == 5 && header[0] == ByteUtils.intToByte(0x7E) && header[1] == ByteUtils.intToByte(0x7E) && header[2] == ByteUtils.intToByte(0x7E) 
			&& header[3] == ByteUtils.intToByte(0x64) && header[4] == ByteUtils.intToByte(0x73)) {
			LOGGER.debug("Workaround for ~~~ds, closing client connection... for session id: {}", session.getId());
			// Returning true is valid here because the five header bytes were consumed.
			// close(true) closes at once instead of after pending writes.
			session.close(true);
			return true;
		}		
	} catch (BufferUnderflowException e) {
		LOGGER.debug("Could not read header bytes for session id: {}", session.getId());			
		in.position(inPosition);
		return false;
	}
					
	// Is it an R3 packet?
	if (header[0] != ByteUtils.intToByte(PacketFactory.SYNC)) {
		// Drop first byte and try again
		in.position(inPosition + 1);			
		// The base class calls doDecode again on the rest, so a stream is resynchronised one byte
		// per call until a sync byte leads.
		return true;
	}

	// packetEnd is used below as the packet length counted from inPosition, header included; -1
	// means it cannot be determined yet.
	int packetEnd = PacketFactory.getPacketEnd(header, 0);
			
	if (packetEnd == -1) {
		// Not enough bytes
		// Wait for more
		in.position(inPosition);
		return false;
	}

	// Parse the packet
	byte[] bytes = new byte[packetEnd];
			
	try {
		// Rewind over the header already read, so the copied packet starts with the sync byte.
		in.position(inPosition);
		in.get(bytes, 0, packetEnd);
	}
	catch (BufferUnderflowException e) {
		LOGGER.debug("Could not read a full packet from network for session id: {}", session.getId());
		in.position(inPosition);
		return false;
	}
					
	try {						
		byte[] packet = Arrays.copyOfRange(bytes, 0, packetEnd);				
		// Decryption and parsing happen here with the session's receive cryptographer; a
		// MalformedPacketException goes to the catch below.
		Packet r3packet = PacketFactory.unmarshallPacket(packet, cryptographerR3,session);				
		// Commands are passed downstream in packet order, one out.write per command.
		for (Command command : r3packet.getCommands()) {
			// Received commands are hex-logged to the reader log only while the tunnel close
			// verification attribute is set.
			if (session.containsAttribute("r3.session.hid.tunnel.close.verification")) {
				READERLOGGER.info(HidFileUtil.logHexPacket(getPrintableAddress(session) , session.getId(),  " HID Reader RX: "  +  HexStringUtils.toHex((command.toByteArray())).toUpperCase()));
			}
			
			if(command instanceof ResponseCommand) {				
					ResponseCommand responseCommand = (ResponseCommand)command;
					if (CmdCommand.CMD_CREDENTIALCTRLCONFIG.equals(responseCommand.getCommandResponse())) {
					}
			}
			out.write(command);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Complete r3command {} for session id: {}", command.toString(), session.getId());				
			}
		}
	} catch (MalformedPacketException e) {
		if (bytes[0] == ByteUtils.intToByte(PacketFactory.SYNC)) {
			// Drop the sync byte, so the next packet is searched for after it.
			LOGGER.debug("Package malformed, skipping its first byte for session id: {}", session.getId());
			// Only one byte is skipped, counted from the rewound start, so a packet beginning
			// inside the rejected bytes can still be found on the next call.
			in.position(inPosition + 1);
			return true;
		} else {
			LOGGER.debug("Package malformed for session id: {}", session.getId());
			throw new MalformedPacketException(e.getMessage());
		}			
	 }
	return true;
	}
	
/**
 * Prints the first two bytes read as a big-endian unsigned value plus 4. For bytes 0x01 and 0x41
 * that is 1*256 + 65 + 4 = 325.
 */
public static void main(String[] args) {
	byte[] header= HexStringUtils.toByteArray("0141");
	int len = ByteUtils.unsignedByteToInt(header[0]) * 256 + ByteUtils.unsignedByteToInt(header[1]);
	len += 4;
	System.out.println(len);
}
/**
 * Makes no length check: whatever bytes are buffered on this call are passed on as a single
 * ResponseAsnCommand. Reading exactly remaining() bytes leaves the buffer empty.
 */
private boolean writeASNPacket(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws MalformedPacketException{
	
	
	byte[] response = new byte[in.remaining()];
	try {
			in.get(response , 0,  in.remaining());
	} catch (BufferUnderflowException e) {
		READERLOGGER.error(HidFileUtil.logHexPacket(getPrintableAddress(session) , session.getId(), "Could not read a full packet from network"  ), e);						
		return false;
	}	
	// Every ASN response is logged in hex at info level, tagged with the peer address and session
	// id.
	READERLOGGER.info(HidFileUtil.logHexPacket(getPrintableAddress(session) , session.getId(),  " HID Reader RX: "  +  HexStringUtils.toHex(response).toUpperCase()));
	
	AsnCommand asnCommand = new ResponseAsnCommand(response);
	out.write(asnCommand);
	//Assumption :: ResponseAsnCommand will contain everything need to get response for ASN Command 
	return true;
				
}

private boolean checkForCompletePacket(byte[] response) {
	boolean isValid = false;

	// Null, empty and one-byte arrays all give false.
	if (response != null && response.length > 0) {
		if (response.length >= 2) {
			int dataLen = ByteUtils.unsignedByteToInt(response[0]) * 256
					+ ByteUtils.unsignedByteToInt(response[0]) + 4;
			if (response.length >= dataLen) {
				isValid = true;
			}
		}
	}
	return isValid;
}

private Boolean checkForAsnPacket(boolean isTunnelOpen, boolean isTunnelOpenCommand) {
	// True when either tunnel attribute is present, which sends all input down the ASN path.
	return (isTunnelOpen || isTunnelOpenCommand) ;
}	
/**
 * Returns the remote IP in InetAddress.toString form, which may carry a host name before a slash.
 * Returns null when the remote address is not an InetSocketAddress.
 */
private String getPrintableAddress(IoSession session){
	if (session.getRemoteAddress() instanceof InetSocketAddress) {
		InetSocketAddress address = (InetSocketAddress) session.getRemoteAddress();
		return address.getAddress().toString();
		}
	return null;
}

}
