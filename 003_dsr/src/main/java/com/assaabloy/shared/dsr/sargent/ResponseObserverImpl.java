/*
 * Base for a wait on a lock's reply to a single sent command. A caller registers with
 * startObserving before sending, then blocks in waitForCommand. The observable calls update for
 * each notification; update matches the response on sequence number and command, records either an
 * error or a valid reply under this object's monitor, and wakes the waiter. Subclasses decide,
 * through responseReceived, which matching non-error responses count as the awaited reply.
 */
package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.ResponseType;
import com.assaabloy.shared.dsr.sargent.r3.response.ErrorResponseException;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommand;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeError;

import java.util.Observable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ResponseObserverImpl implements ResponseObserver {

    /**
     * reference to a Logger object.
     */
    private static final Logger LOGGER = LogManager.getLogger(ResponseObserverImpl.class);

    private final Observable observable;

    /**
     * Command code taken from the sent command; an error response must name this code to be
     * accepted.
     */
    private final CmdCommand commandCmd;

    private ResponseCommandTypeError error;

    private boolean gotValidCommandReply;

    /**
     * Sequence number of the sent command; responses carrying any other number except -1 are
     * ignored.
     */
    private int sequenceNumber;

    /**
     * Construct a new observer for a specific observable. The observer will react on a response to a specific command
     * only.
     * 
     * 
     * @param observable the basic observable instance
     * @param commandSent the command whose response is observed
     */
    public ResponseObserverImpl(Observable observable, Command commandSent) {
        this.observable = observable;
        commandCmd = commandSent.getCommand();
        sequenceNumber = commandSent.getSequenceNumber();
        gotValidCommandReply = false;
        error = null;
    }

    @Override
    public synchronized boolean waitForCommand(long wait) throws ErrorResponseException {
        synchronized (this) {
            // A reply may arrive between startObserving and this call; in that case it returns at
            // once without waiting.
            if (gotValidCommandReply && error == null) {
                observable.deleteObserver(this);
                gotValidCommandReply = false;
                error = null;
                return true;
            }
        }

        try {
            if (error == null) {
                // Object.wait releases the monitor so update can set the flags; a timeout of 0
                // waits until notified. If an error is already recorded, the wait is skipped.
                wait(wait);
            }
            if (error != null) {
                LOGGER.warn("waitForCommand ErrorResponse Message " + error.getCommandResponse() 
                        + " error   " + error.getResponseType());
                throw new ErrorResponseException(error);
            }
            // False here means the timeout ran out, or the thread woke, without a valid reply.
            return gotValidCommandReply;
        } catch (InterruptedException e) {
            LOGGER.warn("Interrupted while waiting for command", e);
            return false;
        } finally {
            // Every exit removes the observer and clears both flags, so a late reply cannot alter
            // this result and a reused observer starts clean.
            observable.deleteObserver(this);
            gotValidCommandReply = false;
            error = null;
        }
    }

    @Override
    public void startObserving() {
        LOGGER.trace("Adding myself as an observer");
        observable.addObserver(this);
    }

    @Override
    public void update(Observable observable, Object arg) {
        // The agent also hands on lock-initiated commands and ASN replies; only responses count.
        if (!(arg instanceof ResponseCommand)) {
            return;
        }
        ResponseCommand responseCommand = (ResponseCommand) arg;
        
        // A sequence number of -1 in the response matches any sent command.
        boolean sequenceNumberCheck = (responseCommand.getSequenceNumber() == -1 
            || responseCommand.getSequenceNumber() == this.sequenceNumber);
        boolean isNosession = responseCommand.getResponseType().equals(ResponseType.RESPONSETYPE_NOSESSION);
        
        if (arg instanceof ResponseCommandTypeError) {
            ResponseCommandTypeError response = (ResponseCommandTypeError) arg;
            
            // NOSESSION errors are accepted whatever their sequence number, but every error must
            // name the sent command; a matched error makes waitForCommand throw
            // ErrorResponseException.
            if ((sequenceNumberCheck || isNosession) && response.getCommandResponse() == commandCmd) {
                synchronized (this) {
                    error = response;
                    notifyAll();
                }
            }
            
        } else {
            // Non-error responses reach responseReceived only after the sequence check, and only
            // its true result marks the reply valid.
            if (sequenceNumberCheck && responseReceived(arg)) {
                synchronized (this) {
                    gotValidCommandReply = true;
                    notifyAll();
                }
            }
        }
    }

    /**
     * Process response.
     */
    public abstract boolean responseReceived(Object response);

    CmdCommand getCommandCmd() {
        return commandCmd;
    }

}
