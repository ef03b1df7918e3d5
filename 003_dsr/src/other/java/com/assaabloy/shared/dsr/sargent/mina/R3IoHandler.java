/*
 * Receives reader sessions from the network layer and passes their traffic to the door agent
 * factory, with the moderator tracking which sessions are live. Each received R3 or ASN command
 * first registers the session with the moderator and is forwarded only if the moderator then knows
 * the session id; other message types are dropped. Idle and close events reach the factory unless
 * session attributes mark the session as over its limit or as closing silently.
 */
package com.assaabloy.shared.dsr.sargent.mina;

import com.assaabloy.shared.dsr.exception.AccessPointUnavailableException;
import com.assaabloy.shared.dsr.sargent.SargentDoorAgentFactory;
import com.assaabloy.shared.dsr.sargent.admin.R3Moderator;
import com.assaabloy.shared.dsr.sargent.asn.command.AsnCommand;
import com.assaabloy.shared.dsr.sargent.hid.HidFileUtil;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;

import java.net.InetSocketAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class R3IoHandler extends IoHandlerAdapter {


	private Logger logger = LogManager.getLogger(R3IoHandler.class);

	private static final Logger READERLOGGER = LogManager.getLogger("readerLogger");

	private SargentDoorAgentFactory doorAgentFactory;

	private R3Moderator moderator;

	public R3IoHandler(SargentDoorAgentFactory doorAgentFactory,
			R3Moderator moderator) {
		this.doorAgentFactory = doorAgentFactory;
		this.moderator = moderator;
	}

	public void messageReceived(IoSession ioSession, Object message)
			throws Exception {
		if (message instanceof Command) {
			Command r3Command = (Command) message;
			try {
				moderator.startSession(ioSession);
				// The lookup after startSession decides whether to forward: null means the
				// moderator did not take the session, and the message is dropped without a log
				// line.
				if (moderator.bySessionId(ioSession.getId()) != null) {
					logger.debug(
									"Message recieved: " + r3Command.getCommand()
											+ " for remote peer: "
											+ getPrintableAddress(ioSession)  + " id " + ioSession.getId());
					doorAgentFactory.sendUpstreamCommand(r3Command,
							ioSession.getId());
					logger.debug("messageReceived on session id: "
							+ ioSession.getId());
				}
			} catch (AccessPointUnavailableException e) {
				logger.warn(
						"Message received for unavailable session"
								+ ioSession.getId(),
						e);
				// close(true) closes at once without flushing pending writes, so nothing more goes
				// out on a session whose access point is unavailable.
				ioSession.close(true);
			}
		} else if (message instanceof AsnCommand) {
			AsnCommand recievedMessage = (AsnCommand) message;
			try {
				moderator.startSession(ioSession);
				if (moderator.bySessionId(ioSession.getId()) != null) {
					doorAgentFactory.sendUpstreamAsnCommand(recievedMessage,
							ioSession.getId());
				}
			} catch (AccessPointUnavailableException e) {
				// Logged through the reader log with empty access point and serial fields, and the
				// session id in both the session slot and the message text.
				READERLOGGER
						.warn(HidFileUtil
								.log("",
										      		"",
										      		ioSession.getId(),
										      		"Message received for unavailable session"
														+ ioSession.getId()),
										e);
				ioSession.close(true);
			}
		}
	}


	public void sessionCreated(IoSession session) throws Exception {
		logger.debug("Session opened: " + session.getId());
	}


	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {

		logger.debug("Session idle for remote peer: "	+ getPrintableAddress(session) + " id "	+ session.getId());
		logger.debug("IDLE " + session.getIdleCount(status));

		// Only the first both-idle event of a session within its limit is passed on
		if (session.isBothIdle() && session.getBothIdleCount() == 1 && !isSessionExceeds(session)) {
			logger.warn("Session idle invoked for session id " + session.getId() + " and ip address :" + getPrintableAddress(session));
			doorAgentFactory.sessionIdle(session.getId());
		}
	}


	public void sessionOpened(IoSession session) throws Exception {
		logger.info("Session opened for remote peer: "
				+ getPrintableAddress(session) + " id " + session.getId());
		moderator.startSession(session);
	}


	public void sessionClosed(IoSession session) throws Exception {
		logger.debug("Session Closed for remote peer: "
				+ getPrintableAddress(session) + " id " + session.getId());
		moderator.closeSession(session);
		// Either attribute being present, whatever its value, keeps the client registered with the
		// factory; unlike sessionIdle, "r3.session.exceeds" need not be "true" here.
		if (session.getAttribute("r3.close.silently") == null && session.getAttribute("r3.session.exceeds") == null) {
			doorAgentFactory.removeClient(session.getId());
		}
	}


	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		logger.error("Caught exception for session: " + 
				session.getId() + "\nReason : " + cause.getMessage(), cause);
		// Only logs: the session is not closed here, and the extra message appears once four or
		// more reader-idle events have occurred.
		if (session.getReaderIdleCount() >= 4) {
			logger.error("Session dropped because of very long idle session: "
					+ getPrintableAddress(session)
					+ " - ID: " + session.getId());
		}
	}

	private String getPrintableAddress(IoSession session) {
		if (session.getRemoteAddress() instanceof InetSocketAddress) {
			InetSocketAddress arg = (InetSocketAddress) session
					.getRemoteAddress();
			// Only the IP address is returned, without the port; non-socket addresses give null,
			// which prints as "null" in the log lines.
			return arg.getAddress().toString();
		}
		return null;
	}

	private boolean isSessionExceeds(IoSession session) {
		Object exceedSession = session.getAttribute("r3.session.exceeds");
		return exceedSession != null
				&& String.valueOf(exceedSession).equals("true");
	}

}
