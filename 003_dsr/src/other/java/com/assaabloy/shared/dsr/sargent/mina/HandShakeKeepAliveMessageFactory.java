/*
 * Supplies the keep-alive filter with probe commands and decides which incoming reader responses
 * count as replies, keeping the exchange state in session attributes. getRequest sets
 * "r3.session.idle" when it sends a probe, and isResponse accepts OK or has-data replies only
 * while that attribute is present, clearing it once matched. A no-session error to a probe sets
 * "r3.session.inactive", which makes the next probe a handshake instead of a serial-number query.
 */
package com.assaabloy.shared.dsr.sargent.mina;

import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandHandshake;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandQuerySerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.ResponseType;
import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamCommand;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeError;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeHasdata;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeOk;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;

public class HandShakeKeepAliveMessageFactory implements KeepAliveMessageFactory {

	private static final Logger LOGGER = LogManager
			.getLogger(HandShakeKeepAliveMessageFactory.class);

	private static final Logger READER_LOGGER = LogManager.getLogger("readerLogger");

	@Override
	public boolean isRequest(IoSession session, Object message) {

		// Returning false means no incoming message is treated as a probe from the reader, so this
		// side never answers one.
		return false;
	}

	@Override
	public boolean isResponse(IoSession session, Object message) {
		boolean isHandShakeResponse = false;

		Object keepAlive = session.getAttribute("r3.session.idle");
		// Both success branches need the idle marker, so a serial-number reply arriving while no
		// probe is outstanding is not counted as a keep-alive reply.
		if (message instanceof ResponseCommandTypeHasdata && keepAlive != null) {
			isHandShakeResponse = ((ResponseCommandTypeHasdata) message)
					.getUpstreamCommand() == UpstreamCommand.UPSTREAMCOMMAND_QUERYSERIALNUMBER;
		} else if (message instanceof ResponseCommandTypeOk && keepAlive != null) {
			Command command = (Command) message;
			// An OK reply counts only when it is a response or extended response whose answered
			// command is the handshake.
			isHandShakeResponse = (command.getCommand() == CmdCommand.CMD_RESPONSE || command
					.getCommand() == CmdCommand.CMD_EXTENDEDRESPONSE)
					&& CmdCommand.CMD_HANDSHAKE
							.equals(((ResponseCommandTypeOk) command)
									.getCommandResponse());
		} else if (message instanceof ResponseCommandTypeError
				&& ((ResponseCommandTypeError) message).getResponseType() == ResponseType.RESPONSETYPE_NOSESSION
				&& (((ResponseCommandTypeError) message).getCommandResponse() == CmdCommand.CMD_QUERYSERIALNUMBER || 
				((ResponseCommandTypeError) message).getCommandResponse() == CmdCommand.CMD_HANDSHAKE)) {

			// This branch works without the idle marker; marking the session inactive is what
			// switches getRequest to a handshake on its next call.
			session.setAttribute("r3.session.inactive", Boolean.TRUE);
			session.removeAttribute("r3.session.idle");

			isHandShakeResponse = true;

		} else {
			isHandShakeResponse = false;
		}

		// A match ends the outstanding probe, so later responses are not matched until the next
		// probe sets the marker again.
		if (isHandShakeResponse) {
			session.removeAttribute("r3.session.idle");
		}

		return isHandShakeResponse;
	}

	@Override
	public Object getRequest(IoSession session) {
		
		// Each check below returns null, which tells the keep-alive filter to send nothing this
		// time; none of these paths sets the idle marker.
		if (session.containsAttribute("r3.session.waiting.for.response")) {
			LOGGER.debug("HandShakeKeepAliveMessageFactory waiting for response for session id : "
					+ session.getId()
					+ " and IP_ADDRESS : "
					+ session.getRemoteAddress().toString());
			return null;
		}
		
		if (isSessionExceeds(session)) {
			LOGGER.debug("HandShakeKeepAliveMessageFactory session limit exceed for session id : "
					+ session.getId()
					+ " and IP_ADDRESS : "
					+ session.getRemoteAddress().toString());
			return null;
		}

		if (session.containsAttribute("asn.session.hid.tunnel.open")) {
			LOGGER.debug("HandShakeKeepAliveMessageFactory Reader tunnel open for session  id : "
					+ session.getId()
					+ " and IP_ADDRESS : "
					+ session.getRemoteAddress().toString());
			READER_LOGGER.info("HandShakeKeepAliveMessageFactory Reader tunnel open for session  id : "
					+ session.getId()
					+ " and IP_ADDRESS : "
					+ session.getRemoteAddress().toString());
			return null;
		}
		// The power attribute is compared by its text, so either an enum constant or a string
		// named BATTERIES stops probing.
		Object batteryPowered = session.getAttribute("r3.power");
		if (batteryPowered != null
				&& String.valueOf(batteryPowered).equals("BATTERIES")) {
			LOGGER.debug("HandShakeKeepAliveMessageFactory do nothing for battery powered for session id : "
					+ session.getId()
					+ " and IP_ADDRESS : "
					+ session.getRemoteAddress().toString());
			return null;
		}

		// Set before the probe is returned so that isResponse can recognize its reply.
		session.setAttribute("r3.session.idle", Boolean.TRUE);

		if (session.getAttribute("r3.session.inactive") != null) {
			session.removeAttribute("r3.session.inactive");
			LOGGER.debug("Handshake Command send through keepalivefilter behaviour for session id : "
					+ session.getId()
					+ " and IP_ADDRESS : "
					+ session.getRemoteAddress().toString());
			return new CommandHandshake();
		} else {
			LOGGER.debug("QuerySerialNumber Command send through keepalivefilter behaviour for session id : "
					+ session.getId()
					+ " and IP_ADDRESS : "
					+ session.getRemoteAddress().toString());
			return new CommandQuerySerialNumber();
		}

	}

	@Override
	public Object getResponse(IoSession session, Object request) {

		return null;
	}

	private boolean isSessionExceeds(IoSession session) {
		Object exceedSession = session.getAttribute("r3.session.exceeds");
		if (exceedSession != null
				&& String.valueOf(exceedSession).equals("true")) {
			return true;
		}

		return false;
	}
}
