/*
 * A credential controller item sent as one byte, its enum ordinal. So the order of
 * CredentialCtrlConfigItem constants fixes the wire codes, and reordering them changes what is
 * sent.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.sargent.r3.generated.CredentialCtrlConfigItem;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

/**
 * One credential controller step or query: its code.
 */
public class CredentialCtrlConfigParameterValue {
    private final CredentialCtrlConfigItem item;

    public CredentialCtrlConfigParameterValue(CredentialCtrlConfigItem item) {
        this.item = item;
    }

    public CredentialCtrlConfigItem getItem() {
        return item;
    }

    public byte[] toByteArray() {
        return new byte[] {ByteUtils.intToByte(item.ordinal())};
    }

    @Override
    public String toString() {
        return item.name();
    }
}
