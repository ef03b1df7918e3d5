/*
 * Encodes a has-data response. The base class writes the header and response type, and
 * getResponseData here supplies the upstream command code followed by each field. For commands in
 * RAW_DATA each field contributes only its data; for every other command each field contributes
 * its length, type and data.
 */
package com.assaabloy.shared.dsr.sargent.r3.response;

import com.assaabloy.shared.dsr.sargent.r3.generated.ResponseType;
import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamCommand;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Data from the lock: the UpstreamCommand code, then the fields. The log dumps and the other
 * kinds in RAW_DATA carry the data of their one field bare; the rest carry a list of whole fields.
 */
public class ResponseCommandTypeHasdata extends ResponseCommand {
    /**
     * Membership is decided per command, not per field, so every field of one response uses the
     * same framing.
     */
    private static final Set<UpstreamCommand> RAW_DATA = EnumSet.of(UpstreamCommand.UPSTREAMCOMMAND_DUMPALARMLOG,
            UpstreamCommand.UPSTREAMCOMMAND_DUMPEVENTLOG, UpstreamCommand.UPSTREAMCOMMAND_DUMPDECLINEDLOG,
            UpstreamCommand.UPSTREAMCOMMAND_DUMPNVRAM, UpstreamCommand.UPSTREAMCOMMAND_DUMPNVRAMRLE,
            UpstreamCommand.UPSTREAMCOMMAND_DEBUGMSG, UpstreamCommand.UPSTREAMCOMMAND_QUERYCONFIG,
            UpstreamCommand.UPSTREAMCOMMAND_DPAC, UpstreamCommand.UPSTREAMCOMMAND_MFG,
            UpstreamCommand.UPSTREAMCOMMAND_DUMPSENDEXPECTLOGV2);
    private final UpstreamCommand upstreamCommand;
    private final List<UpstreamDataField> upstreamDataFields;

    public ResponseCommandTypeHasdata(UpstreamCommand upstreamCommand, List<UpstreamDataField> upstreamDataFields,
            int sequenceNumber) {
        // Null is passed because a has-data response names no answered command; the overriding
        // getResponseData never reads it.
        super(ResponseType.RESPONSETYPE_HASDATA, null, sequenceNumber);
        this.upstreamCommand = upstreamCommand;
        this.upstreamDataFields = upstreamDataFields;
    }

    public UpstreamCommand getUpstreamCommand() {
        return upstreamCommand;
    }

    public List<UpstreamDataField> getUpstreamDataFields() {
        return upstreamDataFields;
    }

    @Override
    protected byte[] getResponseData() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(ByteUtils.intToByte(upstreamCommand.ordinal()));
        for (UpstreamDataField field : upstreamDataFields) {
            // For example, a field with three data bytes adds 3 bytes under DUMPNVRAM, but 5 bytes
            // (length 5, type, data) under a command outside RAW_DATA.
            byte[] bytes = RAW_DATA.contains(upstreamCommand) ? field.getUpstreamData() : field.toByteArray();
            data.write(bytes, 0, bytes.length);
        }
        return data.toByteArray();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + upstreamCommand + ", sequence " + getSequenceNumber() + ": "
                + upstreamDataFields + "]";
    }
}
