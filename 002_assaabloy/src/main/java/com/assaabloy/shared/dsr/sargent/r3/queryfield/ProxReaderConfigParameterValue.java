package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.sargent.r3.generated.ProxreaderConfigItem;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

/**
 * One prox reader configuration step: its code, and its value byte when it has one (the tunnel
 * mode of OPENTUNNEL).
 */
public class ProxReaderConfigParameterValue {
    private final ProxreaderConfigItem item;
    private final Byte value;

    public ProxReaderConfigParameterValue(ProxreaderConfigItem item) {
        this.item = item;
        this.value = null;
    }

    public ProxReaderConfigParameterValue(ProxreaderConfigItem item, byte value) {
        this.item = item;
        this.value = value;
    }

    public ProxreaderConfigItem getItem() {
        return item;
    }

    public byte[] toByteArray() {
        byte code = ByteUtils.intToByte(item.ordinal());
        return value == null ? new byte[] {code} : new byte[] {code, value};
    }

    @Override
    public String toString() {
        return item + (value == null ? "" : "=" + value);
    }
}
