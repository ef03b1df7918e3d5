/*
 * Holds one send/expect script record as an immutable value: every field is final and set once by
 * a constructor, and each getter returns its field as stored. Nothing is checked, so null actions
 * or strings and any timeout pass through unchanged. The eight-argument constructor delegates to
 * the nine-argument one with file number 0.
 */
package com.assaabloy.shared.dsr.sargent.r3.command.netcomm.sendexpect;

import com.assaabloy.shared.dsr.sargent.r3.generated.NetcommSexAction;

/**
 * One record of a radio send/expect script: what to do first, the text to send, how long to
 * wait, and what to do on a timeout, on the expected success text and on the expected failure
 * text. The file number names the file a SEND_FILE pre-action sends.
 */
public class SendExpectConfigurationRecord {
    private final NetcommSexAction preAction;
    private final String sendString;
    private final int timeout;
    private final NetcommSexAction timeoutAction;
    private final String expectSuccessString;
    private final NetcommSexAction expectSuccessAction;
    private final String expectFailureString;
    private final NetcommSexAction expectFailureAction;
    private final int fileNumber;

    public SendExpectConfigurationRecord(NetcommSexAction preAction, String sendString, int timeout,
            NetcommSexAction timeoutAction, String expectSuccessString, NetcommSexAction expectSuccessAction,
            String expectFailureString, NetcommSexAction expectFailureAction) {
        // Delegating keeps all the field assignments in the nine-argument constructor, so a record
        // built here always reports file number 0.
        this(preAction, sendString, timeout, timeoutAction, expectSuccessString, expectSuccessAction,
                expectFailureString, expectFailureAction, 0);
    }

    /**
     * Strings are immutable and the actions are enum constants, so storing the arguments as given
     * means the record cannot change after it is built.
     */
    public SendExpectConfigurationRecord(NetcommSexAction preAction, String sendString, int timeout,
            NetcommSexAction timeoutAction, String expectSuccessString, NetcommSexAction expectSuccessAction,
            String expectFailureString, NetcommSexAction expectFailureAction, int fileNumber) {
        this.preAction = preAction;
        this.sendString = sendString;
        this.timeout = timeout;
        this.timeoutAction = timeoutAction;
        this.expectSuccessString = expectSuccessString;
        this.expectSuccessAction = expectSuccessAction;
        this.expectFailureString = expectFailureString;
        this.expectFailureAction = expectFailureAction;
        this.fileNumber = fileNumber;
    }

    public NetcommSexAction getPreAction() {
        return preAction;
    }

    public String getSendString() {
        return sendString;
    }

    public int getTimeout() {
        return timeout;
    }

    public NetcommSexAction getTimeoutAction() {
        return timeoutAction;
    }

    public String getExpectSuccessString() {
        return expectSuccessString;
    }

    public NetcommSexAction getExpectSuccessAction() {
        return expectSuccessAction;
    }

    public String getExpectFailureString() {
        return expectFailureString;
    }

    public NetcommSexAction getExpectFailureAction() {
        return expectFailureAction;
    }

    /**
     * This is 0 whenever the eight-argument constructor built the record.
     */
    public int getFileNumber() {
        return fileNumber;
    }

    @Override
    public String toString() {
        // Only the pre-action, send text and timeout are printed, so records that differ only in
        // their actions, expect strings or file number print the same. A null field prints as null
        // through string concatenation.
        return "SendExpectConfigurationRecord[" + preAction + ", " + sendString + ", " + timeout + "]";
    }
}
