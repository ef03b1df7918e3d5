/*
 * Keeps a registry of live MINA sessions keyed by session id and routes outgoing R3 and ASN
 * commands to them. A session must be registered through startSession before commands can be sent
 * to it by id, and closeSession unregisters it. The map is protected so subclasses can inspect it,
 * for example to count sessions.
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

/**
 * Implementation of a R3Moderator
 *
 *
 */
public class R3ModeratorImpl implements R3Moderator
{
    private Logger logger = LogManager.getLogger(R3ModeratorImpl.class);
    /**
     * Reads iterate a snapshot without locking, while each put or remove copies the whole map.
     */
    protected final CopyOnWriteMap<Long, IoSession> sessions = new CopyOnWriteMap<>();

    @Override
    public void startSession(IoSession ioSession)
    {
        // A session whose id is already mapped replaces the earlier entry.
        this.sessions.put(ioSession.getId(), ioSession);
    }

    @Override
    public void closeSession(IoSession session)
    {
        if (session != null)
        {
            this.sessions.remove(session.getId());
        }
    }

    @Override
    public IoSession bySessionId(Long sessionId) throws AccessPointUnavailableException
    {
        // A null id and an unmapped id both end in the exception below, so callers never get null.
        IoSession session = sessionId != null ? this.sessions.get(sessionId) : null;
        if (session != null)
        {
            return session;
        }
        throw new AccessPointUnavailableException("No session with id " + sessionId + " currently mapped");
    }

    @Override
    public void sendSessionData(List<? extends Command> commands, Long sessionId)
    {
        // An unmapped id throws before anything is written, and an empty list writes nothing.
        IoSession session = this.bySessionId(sessionId);
        for (Command command : commands)
        {
           if (logger.isDebugEnabled())
           {
              // If this attribute was never set, the log line shows "null".
              String accessPointId = (String)session.getAttribute("access.point.id");
              StringBuilder message = new StringBuilder("R3 CALL: " + String.valueOf(command).toUpperCase() + "\n");
              message.append("Id:" + accessPointId + ", Command:" + command + "\n");
              logger.debug(message.toString());
           }

            session.write(command);
        }
    }

    @Override
    public void sendAsnSessionData(List<? extends AsnCommand> commands, Long sessionId)
    {
        IoSession session = this.bySessionId(sessionId);
        for (AsnCommand command : commands)
        {
            session.write(command);
        }
    }
}
