/*
 * Tracks open MINA sessions by their numeric id and writes outgoing command objects to the session
 * the caller names. A session must be registered with startSession before any send for its id, and
 * closeSession drops it again. A lookup for a missing or null id throws
 * AccessPointUnavailableException, so nothing is written.
 */
package com.assaabloy.shared.dsr.sargent.admin;

import com.assaabloy.shared.dsr.exception.AccessPointUnavailableException;
import com.assaabloy.shared.dsr.sargent.asn.command.AsnCommand;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.util.CopyOnWriteMap;

public class R3ModeratorImpl implements R3Moderator {
	private Logger logger = LogManager.getLogger(R3ModeratorImpl.class);
	private static final String FOR_SESSION_ID = " for session id: ";
	/**
	 * A copy-on-write map lets sends look sessions up without locking while sessions are added and
	 * removed.
	 */
	protected final CopyOnWriteMap<Long,IoSession> sessions = new CopyOnWriteMap<>();

	@Override
	public void startSession(IoSession ioSession) {
		sessions.put(ioSession.getId(), ioSession);
	}
	
	@Override
	public void closeSession(IoSession session) {
		if (session!=null)
			sessions.remove(Long.valueOf(session.getId()));
	}
		
	@Override
	public IoSession bySessionId(Long sessionId) throws AccessPointUnavailableException {
		IoSession session = sessionId != null ? sessions.get(sessionId.longValue()) : null;
		if (session != null)
			return session;
		else {
            logger.debug("No session for session id:  {} currently mapped", sessionId);
			throw new AccessPointUnavailableException("No session with id " +  sessionId + " currently mapped");
		}
		
	}
	
	@Override
	public void sendSessionData(List<? extends Command> commands,Long sessionId) {
		// The lookup runs before the loop, so an unmapped id fails before any command in the list
		// is written.
		IoSession session = bySessionId(sessionId);
		for (Command command : commands) {
			if (logger.isDebugEnabled()) {
				String accessPointId = (String) session.getAttribute("access.point.id");
				StringBuilder message = new StringBuilder("R3 CALL: "+String.valueOf(command).toUpperCase() + "\n");
				message.append("Id:" + accessPointId + ", Command:" + command + FOR_SESSION_ID + sessionId + "\n");
				logger.debug(message.toString());
			}
			// Commands are written in list order, and MINA queues each write; the returned future
			// is not awaited.
			session.write(command);
		}
	}
	
	@Override
	public void sendAsnSessionData(List<? extends AsnCommand> commands, Long sessionId) {
		IoSession session = bySessionId(sessionId); // bySessionId will throw an AccessPointUnavailableException if the sessionId is not mapped
		for (AsnCommand command : commands) {
			session.write(command);
		}
    }
}
