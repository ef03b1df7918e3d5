/*
 * Builds a CMD_FILTERS command from a filter selector and a filter given as hex text, putting one
 * selector byte before the decoded filter bytes.
 */
package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.FilterSelect;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

import java.util.Arrays;

/**
 * Sets an event filter: the FilterSelect code, then the bytes of the filter given as hex.
 */
public class CommandFilters extends SimpleCommand {
    private final FilterSelect filterSelect;
    private final String filters;

    public CommandFilters(FilterSelect filterSelect, String filters) {
        this.filterSelect = filterSelect;
        this.filters = filters;
    }

    public FilterSelect getFilterSelect() {
        return filterSelect;
    }

    public String getFilters() {
        return filters;
    }

    @Override
    public CmdCommand getCommand() {
        return CmdCommand.CMD_FILTERS;
    }

    @Override
    public byte[] toByteArray() {
        // Decodes the hex text; "0A1B", for example, gives two bytes.
        byte[] filterBytes = HexStringUtils.toByteArray(filters);
        // One extra byte at the front holds the selector.
        byte[] payload = new byte[filterBytes.length + 1];
        // The selector is the enum ordinal, so the order of the FilterSelect constants sets the
        // code on the wire.
        payload[0] = ByteUtils.intToByte(filterSelect.ordinal());
        System.arraycopy(filterBytes, 0, payload, 1, filterBytes.length);
        // For "0A1B" the payload is 3 bytes and the command 5: 05, the code, the selector, 0A, 1B.
        return toByteArray(payload);
    }

    @Override
    public String toString() {
        // The bytes print as signed decimal numbers through Arrays.toString, not as hex.
        return "CommandFilters[" + filterSelect + ", " + filters + ", " + Arrays.toString(toByteArray()) + "]";
    }
}
