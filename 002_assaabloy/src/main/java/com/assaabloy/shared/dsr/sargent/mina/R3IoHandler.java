/*
 * Handles Apache MINA session events for R3 connections, passing them to the shared
 * SargentDoorAgentFactory and R3Moderator. Incoming Command and AsnCommand messages first register
 * the session with the moderator. They are forwarded upstream only when the moderator then has a
 * record for that session id, and other message types are ignored. Idle events reach the factory
 * only on the first both-idle period of sessions not flagged as exceeding the limit. On close, the
 * moderator is always told, and the factory drops the client unless the session was marked to
 * close silently or as exceeding.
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

    /**
     * The factory receives upstream commands, idle notices and client removal, all keyed by the
     * MINA session id.
     */
    private SargentDoorAgentFactory doorAgentFactory;
    private R3Moderator moderator;

    private static final String FOR_SESSION_ID = "for session id: {}";

    public R3IoHandler(SargentDoorAgentFactory doorAgentFactory, R3Moderator moderator) {
        this.doorAgentFactory = doorAgentFactory;
        this.moderator = moderator;
    }

    @Override
    public void messageReceived(IoSession ioSession, Object message) throws Exception {
        if (message instanceof Command) {
            Command r3Command = (Command) message;
            try {
                // startSession is called for every message as well as in sessionOpened. If
                // bySessionId still returns null afterwards, the message is dropped without
                // logging.
                moderator.startSession(ioSession);
                if (moderator.bySessionId(ioSession.getId()) != null) {
                    // pass the command to the underlying DSR
                    logger.debug("Message recieved: {} for remote peer: {} for session id: {}", r3Command.getCommand(), getPrintableAddress(ioSession),
                            ioSession.getId());
                    doorAgentFactory.sendUpstreamCommand(r3Command, ioSession.getId());
                    logger.debug("MessageReceived for session id: {}", ioSession.getId());
                }
            } catch (AccessPointUnavailableException e) {
                logger.warn("Message received for unavailable session for session id: {}", ioSession.getId(), e);
                // close(true) closes at once without flushing queued writes, so a session whose
                // access point is unavailable stops receiving traffic.
                ioSession.close(true);
            }
        } else if (message instanceof AsnCommand) {
            AsnCommand recievedMessage = (AsnCommand) message;
            try {
                moderator.startSession(ioSession);
                if (moderator.bySessionId(ioSession.getId()) != null) {
                    doorAgentFactory.sendUpstreamAsnCommand(recievedMessage, ioSession.getId());
                }
            } catch (AccessPointUnavailableException e) {
                READERLOGGER.warn(HidFileUtil.log("", "", ioSession.getId(), "Message received for unavailable session" + ioSession.getId()), e);
                ioSession.close(true);
            }
        }
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
        logger.debug("Session opened for session id: {}", session.getId());
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        logger.debug("Session idle for remote peer: {} for session id: {}", getPrintableAddress(session), session.getId());
        logger.debug("IDLE {} for session id: {}", session.getIdleCount(status), session.getId());
        // The both-idle count is 1 only on the first idle period since the last activity. For
        // example, idle events at counts 1, 2 and 3 trigger one notice.
        if (session.isBothIdle() && session.getBothIdleCount() == 1 && !isSessionExceeds(session)) {
            logger.warn("Session idle invoked for session id: {} and ip address : {}", session.getId(), getPrintableAddress(session));
            doorAgentFactory.sessionIdle(session.getId());
        }
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        logger.info("Session opened for remote peer: {} for session id: {}", getPrintableAddress(session), session.getId());
        moderator.startSession(session);
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        logger.debug("Session Closed for remote peer: {} for session id: {}", getPrintableAddress(session), session.getId());

        moderator.closeSession(session);
        // This tests only whether the attributes are present, whatever their values, whereas
        // isSessionExceeds requires the string form "true".
        if (session.getAttribute("r3.close.silently") == null
                && session.getAttribute("r3.session.exceeds") == null) {
            // remove session in door agent factory
            doorAgentFactory.removeClient(session.getId());
        }

    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        logger.error("Caught exception for session {}\nReason : {}", session.getId(), cause.getMessage(), cause);

        // An exception on a session that has been reader-idle four or more times is only logged
        // here; this handler does not close the session.
        if (session.getReaderIdleCount() >= 4) {
            logger.error("Session dropped because of very long idle session: {} for session id: {}", getPrintableAddress(session), session.getId());
        }
    }

    /**
     * Returns the remote InetAddress in its toString form, without the port, or null for addresses
     * that are not socket addresses. It is used only in log messages.
     */
    private String getPrintableAddress(IoSession session) {
        if (session.getRemoteAddress() instanceof InetSocketAddress) {
            InetSocketAddress socketAddress = (InetSocketAddress) session.getRemoteAddress();
            return socketAddress.getAddress().toString();
        }
        return null;
    }

    /**
     * Checks whether the session is flagged as exceeding the session limit.
     * @param session the session to check
     * @return true if the session exceeds the limit
     */
    private boolean isSessionExceeds(IoSession session) {
        // Same rule as the keepalive factory's check: only a value whose string form is exactly
        // "true" counts.
        Object exceedSession = session.getAttribute("r3.session.exceeds");
        return exceedSession != null && String.valueOf(exceedSession).equals("true");
    }
}
