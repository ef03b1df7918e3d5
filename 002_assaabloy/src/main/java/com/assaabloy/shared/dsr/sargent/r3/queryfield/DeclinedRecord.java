/*
 * An immutable declined-access record. Only the record number is set for an end-of-dump record;
 * every other field is null then. The credentials are kept as hex text, so DeclinedLogFieldParser
 * can turn them back into the exact bytes.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import java.util.Date;

/**
 * A declined-access record: record number, time, user position, and the primary and auxiliary
 * credentials presented (type code and value as hex), with the bit count of the primary one.
 */
public class DeclinedRecord implements LogRecord {
    private final Integer recordNumber;
    private final Date date;
    /**
     * The user position from the two bytes after the time.
     */
    private final Integer userNumber;
    private final Integer primaryCredentialType;
    /**
     * The primary credential's bit count, kept apart from its byte length. The byte length is not
     * stored, because it follows from the hex text.
     */
    private final Integer primaryCredentialBits;
    /**
     * Hex text of the primary credential bytes; its length decides where the auxiliary part starts
     * when written.
     */
    private final String primaryCredential;
    private final Integer auxCredentialType;
    /**
     * Hex text of the auxiliary credential bytes, possibly empty.
     */
    private final String auxCredential;

    public DeclinedRecord(Integer recordNumber, Date date, Integer userNumber, Integer primaryCredentialType,
            Integer primaryCredentialBits, String primaryCredential, Integer auxCredentialType, String auxCredential) {
        this.recordNumber = recordNumber;
        this.date = date;
        this.userNumber = userNumber;
        this.primaryCredentialType = primaryCredentialType;
        this.primaryCredentialBits = primaryCredentialBits;
        this.primaryCredential = primaryCredential;
        this.auxCredentialType = auxCredentialType;
        this.auxCredential = auxCredential;
    }

    @Override
    public Integer getRecordNumber() {
        return recordNumber;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public Integer getUserNumber() {
        return userNumber;
    }

    public Integer getPrimaryCredentialType() {
        return primaryCredentialType;
    }

    public Integer getPrimaryCredentialBits() {
        return primaryCredentialBits;
    }

    public String getPrimaryCredential() {
        return primaryCredential;
    }

    public Integer getAuxCredentialType() {
        return auxCredentialType;
    }

    public String getAuxCredential() {
        return auxCredential;
    }

    @Override
    public String toString() {
        // For an end-of-dump record, the null fields print as "null".
        return "DeclinedRecord[" + recordNumber + ", " + date + ", user " + userNumber + ", " + primaryCredentialType
                + "/" + primaryCredentialBits + ":" + primaryCredential + ", " + auxCredentialType + ":" + auxCredential
                + "]";
    }
}
