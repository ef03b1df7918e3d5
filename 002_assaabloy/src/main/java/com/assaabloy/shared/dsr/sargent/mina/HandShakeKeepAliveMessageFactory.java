/*
 * Acts as the keepalive message source for an Apache MINA KeepAliveFilter on R3 sessions, choosing
 * which probe command to send when a session goes idle and recognising the replies to it. Session
 * attributes carry state between calls: getRequest sets "r3.session.idle" before returning a
 * probe, and isResponse clears it once a reply is matched. A NOSESSION error sets
 * "r3.session.inactive", which makes the next getRequest send a CommandHandshake instead of a
 * CommandQuerySerialNumber. Sessions that are awaiting a response, flagged as exceeding the limit,
 * running an open reader tunnel or battery powered get no probe.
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

    private static final Logger LOGGER = LogManager.getLogger(HandShakeKeepAliveMessageFactory.class);

    private static final Logger READER_LOGGER = LogManager.getLogger("readerLogger");

    private static final String FOR_SESSION_ID = " for session id: {}";

    @Override
    public boolean isRequest(IoSession session, Object message) {
        // Returning false means no incoming message is treated as a ping that needs an answer, so
        // getResponse is not used to build replies.
        return false;
    }

    @Override
    public boolean isResponse(IoSession session, Object message) {
        boolean isHandShakeResponse = false;
        // The Hasdata and Ok branches accept a message only while this marker is present, that is,
        // only while a probe sent by getRequest is still outstanding.
        Object keepAlive = session.getAttribute("r3.session.idle");

        if (message instanceof ResponseCommandTypeHasdata && keepAlive != null) {
            LOGGER.debug("Message is instane of ResponseCommandTypeHasdata" + FOR_SESSION_ID, session.getId());
            // For example, a Hasdata message whose upstream command is
            // UPSTREAMCOMMAND_QUERYSERIALNUMBER is the reply to a CommandQuerySerialNumber probe.
            isHandShakeResponse = ((ResponseCommandTypeHasdata) message)
                    .getUpstreamCommand() == UpstreamCommand.UPSTREAMCOMMAND_QUERYSERIALNUMBER;

        } else if (message instanceof ResponseCommandTypeOk && keepAlive != null) {
            LOGGER.debug("Message is instane of ResponseCommandTypeOk" + FOR_SESSION_ID, session.getId());
            Command command = (Command) message;
            // An Ok message matches only if its command is CMD_RESPONSE or CMD_EXTENDEDRESPONSE
            // and the command it answers is CMD_HANDSHAKE.
            isHandShakeResponse = (command.getCommand() == CmdCommand.CMD_RESPONSE
                    || command.getCommand() == CmdCommand.CMD_EXTENDEDRESPONSE)
                    && CmdCommand.CMD_HANDSHAKE.equals(((ResponseCommandTypeOk) command).getCommandResponse());

        } else if (message instanceof ResponseCommandTypeError
                && ((ResponseCommandTypeError) message).getResponseType() == ResponseType.RESPONSETYPE_NOSESSION
                && (((ResponseCommandTypeError) message).getCommandResponse() == CmdCommand.CMD_QUERYSERIALNUMBER
                        || ((ResponseCommandTypeError) message).getCommandResponse() == CmdCommand.CMD_HANDSHAKE)) {
            LOGGER.debug("Checking instance of message" + FOR_SESSION_ID, session.getId());
            // This branch does not check the idle marker. A NOSESSION error for either probe is
            // always accepted, and it flags the session so that the next probe is a handshake.
            session.setAttribute("r3.session.inactive", Boolean.TRUE);
            session.removeAttribute("r3.session.idle");
            isHandShakeResponse = true;

        } else
            isHandShakeResponse = false;
        if (isHandShakeResponse) {
            // Clearing the marker stops later Hasdata or Ok messages from counting as probe
            // replies until getRequest sends another probe.
            session.removeAttribute("r3.session.idle");
        }
        LOGGER.debug("Returning handshake response as " + isHandShakeResponse + FOR_SESSION_ID, session.getId());
        return isHandShakeResponse;
    }

    @Override
    public Object getRequest(IoSession session) {
        // A null return makes the filter send nothing for this idle period. The checks run in
        // order, and the first one that matches ends the call.
        if (session.containsAttribute("r3.session.waiting.for.response")) {
            LOGGER.debug("HandShakeKeepAliveMessageFactory waiting for response for session id: {}",
                    session.getId() + " and IP_ADDRESS : " + session.getRemoteAddress().toString());
            return null;
        }
        if (isSessionExceeds(session)) {
            LOGGER.debug("HandShakeKeepAliveMessageFactory session limit exceed for session id: {}",
                    session.getId() + " and IP_ADDRESS : " + session.getRemoteAddress().toString());
            return null;
        }
        if (session.containsAttribute("asn.session.hid.tunnel.open")) {
            LOGGER.debug("HandShakeKeepAliveMessageFactory Reader tunnel open for session id: {} and IP_ADDRESS : {}",
                    session.getId(), session.getRemoteAddress().toString());
            READER_LOGGER.info("HandShakeKeepAliveMessageFactory Reader tunnel open for session id: {} and IP_ADDRESS : {}",
                    session.getId(), session.getRemoteAddress().toString());
            return null;
        }
        Object batteryPowered = session.getAttribute("r3.power");
        // The attribute is compared by its string form, so any value whose toString is "BATTERIES"
        // skips the probe.
        if (batteryPowered != null && String.valueOf(batteryPowered).equals("BATTERIES")) {
            LOGGER.debug(
                    "HandShakeKeepAliveMessageFactory do nothing for battery powered for session id: {} and IP_ADDRESS : {}",
                    session.getId(), session.getRemoteAddress().toString());
            return null;
        }
        // This is set before the probe is chosen, because isResponse relies on it to match the
        // Hasdata and Ok replies.
        session.setAttribute("r3.session.idle", Boolean.TRUE);
        // Check if the session is active or inactive based on the issued command
        if (session.getAttribute("r3.session.inactive") != null) {
            // Removing the flag means only one handshake is sent per NOSESSION error. Later probes
            // go back to QuerySerialNumber unless another error sets the flag again.
            session.removeAttribute("r3.session.inactive");
            LOGGER.debug("Handshake Command send through keepalivefilter behaviour for session id: {} and IP_ADDRESS : {}",
                    session.getId(), session.getRemoteAddress().toString());
            return new CommandHandshake();
        } else {
            LOGGER.debug("QuerySerialNumber Command send through keepalivefilter behaviour for session id: {} and IP_ADDRESS : {}",
                    session.getId(), session.getRemoteAddress().toString());
            return new CommandQuerySerialNumber();
        }
    }

    @Override
    public Object getResponse(IoSession session, Object request) {
        return null;
    }

    /**
     * This matches any attribute whose string form is exactly "true", such as Boolean.TRUE or the
     * string "true". A missing value or "TRUE" gives false.
     */
    private boolean isSessionExceeds(IoSession session) {
        Object exceedSession = session.getAttribute("r3.session.exceeds");
        if (exceedSession != null && String.valueOf(exceedSession).equals("true")) {
            return true;
        }
        return false;
    }

}
