package com.assaabloy.shared.dsr.sargent.mina.encoding;

import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3;
import com.assaabloy.shared.dsr.sargent.r3.PacketImpl;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandDisconnectSignal;

/**
 * The disconnect signal on its own: its bytes go out raw, with no R3 framing and no encryption.
 * R3ProtocolDecoder closes the session when it reads them.
 */
public class DisconnectPackage extends PacketImpl {
    private final CommandDisconnectSignal signal;

    public DisconnectPackage(CommandDisconnectSignal signal) {
        this.signal = signal;
        addCommand(signal);
    }

    @Override
    public byte[] toByteArray(CryptographerR3 cryptographer) {
        return signal.toByteArray();
    }
}
