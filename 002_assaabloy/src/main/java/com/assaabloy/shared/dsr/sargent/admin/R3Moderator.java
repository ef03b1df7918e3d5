package com.assaabloy.shared.dsr.sargent.admin;

import com.assaabloy.shared.dsr.exception.AccessPointUnavailableException;
import com.assaabloy.shared.dsr.sargent.asn.command.AsnCommand;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;

import java.util.List;

import org.apache.mina.core.session.IoSession;

/**
 * Keeps the open lock sessions by session id and writes commands to them.
 */
public interface R3Moderator {

	void startSession(IoSession ioSession);

	void closeSession(IoSession session);

	/**
	 * @throws AccessPointUnavailableException when no session has this id
	 */
	IoSession bySessionId(Long sessionId) throws AccessPointUnavailableException;

	void sendSessionData(List<? extends Command> commands, Long sessionId);

	void sendAsnSessionData(List<? extends AsnCommand> commands, Long sessionId);
}
