/*
 * Builds a CMD_CLEARNVRAM command whose payload is the clear options turned into a mask by
 * NvramClearOptionsFieldParser.
 */
package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.NvramClearOptions;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.NvramClearOptionsFieldParser;

/**
 * Clears logs in the lock's NVRAM: the 16-bit mask of NvramClearOptionsFieldParser.
 */
public class CommandClearNvram extends SimpleCommand {
    /**
     * The array passed in is stored without copying.
     */
    private final NvramClearOptions[] clearOptions;

    public CommandClearNvram(NvramClearOptions[] clearOptions) {
        this.clearOptions = clearOptions;
    }

    public NvramClearOptions[] getClearOptions() {
        return clearOptions;
    }

    @Override
    public CmdCommand getCommand() {
        return CmdCommand.CMD_CLEARNVRAM;
    }

    @Override
    public byte[] toByteArray() {
        // The mask is built again on each call from the array's current contents.
        return toByteArray(new NvramClearOptionsFieldParser(clearOptions).toByteArray());
    }
}
