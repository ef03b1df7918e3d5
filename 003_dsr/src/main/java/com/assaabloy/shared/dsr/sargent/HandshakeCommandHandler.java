package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.exception.DoorTimeoutCommunicationException;
import com.assaabloy.shared.dsr.model.internal.endpoint.CryptoAlgorithm;
import com.assaabloy.shared.dsr.sargent.admin.R3Moderator;
import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandHandshake;
import com.assaabloy.shared.dsr.sargent.r3.response.ErrorResponseException;
import com.assaabloy.shared.dsr.util.DsrProperties;

import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends handshake commands to a door and waits for the response.
 */
public class HandshakeCommandHandler {

    private static final Logger LOGGER = LogManager.getLogger(HandshakeCommandHandler.class);
    private static final Logger READERLOGGER = LogManager.getLogger("readerLogger");

    private static final String HANDSHAKE_MAX_RETRY = "ipR3.handshake.retries";

    private SargentDoorAgent sargentDoorAgent;
    private ResponseObserverFactory responseObserverFactory;
    private SargentDoorAgentProperties sargentDoorAgentProperties;
    private R3Moderator moderator;
    private DsrProperties dsrProperties;

    private final String middlewareDoorId;
    private final Long sessionId;

    /**
     * Constructor.
     * @param sargentDoorAgent Parameter for SargentDoor Agent
     */
    public HandshakeCommandHandler(SargentDoorAgent sargentDoorAgent) {
        this.sargentDoorAgent = sargentDoorAgent;
        this.responseObserverFactory = sargentDoorAgent.getResponseObserverFactory();
        this.sargentDoorAgentProperties = sargentDoorAgent.getSargentDoorAgentProperties();
        this.moderator = sargentDoorAgent.getModerator();
        this.dsrProperties = sargentDoorAgent.getDsrProperties();

        middlewareDoorId = sargentDoorAgent.getMiddlewareDoorId();
        sessionId = sargentDoorAgent.getSessionId();
    }

    /**
     * send Handshake, retrying up to the configured number of times.
     */
    public void sendHandshake() {
        int retryCount = 0;
        // Falls back to 5 when the property is unset. Total attempts are 1 + maxRetries, so 6 with
        // the default, and each attempt can wait up to the normal response timeout.
        int maxRetries = dsrProperties.getInteger(HANDSHAKE_MAX_RETRY, 5);
        // Try to send handshake
        boolean handshakeSucceeded = sendHandshakeCommand();
        
        // If something went wrong - Retry.
        while (!handshakeSucceeded && retryCount < maxRetries) {
            handshakeSucceeded = sendHandshakeCommand();
            // Counts retries only, not the first attempt, so the log shows 1..maxRetries.
            retryCount++;
            LOGGER.warn("Could not send handshake on session " + sessionId + " to door " 
                    + middlewareDoorId + " retryCount : " + retryCount);
        }
    
        // Terminate connection if handshake still failed
        if (!handshakeSucceeded) {
            LOGGER.error(String.format(
                    "Could not send handshake after %1s retries on session " + sessionId + " to door " 
                            + middlewareDoorId,
                    maxRetries));
            
            // Reached only after every attempt failed. The algorithm passed in is null when the
            // session has no send cryptographer.
            throw new DoorTimeoutCommunicationException(middlewareDoorId, getSendCryptographer());
        }
    }

    /**
     * Method to send Handshake Command to Lock.
     * @return If sent then True (otherwise False);
     */
    public boolean sendHandshakeCommand() {
        // sendSessionData takes a batch of commands, and this batch always holds just the one
        // handshake.
        List<Command> handShakes = new LinkedList<>();

        CommandHandshake handshake = new CommandHandshake();

        // Every call needs to generate this
        handshake.setSequenceNumber(sargentDoorAgent.generateSequenceNumber());

        handShakes.add(handshake);

        // The observer captures the handshake's sequence number when it is built, so the number
        // must be set before this line. A new number per attempt keeps a late reply to an earlier
        // attempt from matching this one.
        ResponseObserver handshakeObserver =
                responseObserverFactory.createResponseOkObserver(sargentDoorAgent, handshake, 1);
        // Registered before sending, so a reply that arrives before the wait starts is still
        // recorded and not lost.
        handshakeObserver.startObserving();
        
        LOGGER.info("Handshake Command sent from sargentDoorAgent class for session id : " + sessionId);

        moderator.sendSessionData(handShakes, sessionId);

        // True only when an OK reply with this handshake's sequence number arrived within the
        // timeout.
        return waitForHandhsakeResponseCommand(handshakeObserver,
                sargentDoorAgentProperties.getIpr3ResponseTimeoutNormal());
    }

    /**
     *  Method to wait for Handshake Response.
     * @param observer observer waiting for the handshake response
     * @param responseTimeOut is how long to wait until timeout has expired
     * @return boolean value
     */
    private boolean waitForHandhsakeResponseCommand(ResponseObserver observer, long responseTimeOut) {
        boolean waitResult = false;
        try {
            // Set before waiting and cleared only on success. On failure it stays set and the last
            // sent command is reset instead.
            sargentDoorAgent.addOrRemoveSessionAttribute(true);
            waitResult = observer.waitForCommand(responseTimeOut);
        } catch (ErrorResponseException e) {
            // An error reply from the lock counts as a failed attempt and is not propagated, so
            // sendHandshake goes on retrying.
            waitResult = false;
            final String errorReason = "Lock is unable to process this command. " 
                    + e.getError().getCommandResponse() + " failed because of " 
                    + e.getError().getResponseType().name() + ".";
            LOGGER.error(errorReason);

            sargentDoorAgent.resetLastSentCommand();
        }

        if (!waitResult) {
            sargentDoorAgent.resetLastSentCommand();
        } else {
            sargentDoorAgent.addOrRemoveSessionAttribute(false);
        }

        return waitResult;
    }

    /**
     * Gets the crypto algorithm of the session's send cryptographer.
     * @return the crypto algorithm, or null if there is no send cryptographer
     */
    private CryptoAlgorithm getSendCryptographer() {
    
        // The attribute may be absent, and then the algorithm reported is null.
        final CryptographerR3 cryptographer = 
                    (CryptographerR3) moderator.bySessionId(sessionId).getAttribute("r3.cryptographer.send");
        
        if (cryptographer != null) {
            return cryptographer.getCryptoAlgorithm();
        } else {
            return null;
        }
        
    }
    

}
