/*
 * Holds one outgoing packet: its address, its packet number, its encryption scheme and its
 * commands in the order they were added. The fields stay plain values until toByteArray, which
 * passes the whole packet and the given cryptographer to PacketFactory.marshallPacket.
 */
package com.assaabloy.shared.dsr.sargent.r3;

import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.generated.EncryptionScheme;

import java.util.ArrayList;
import java.util.List;

/**
 * A packet in cleartext until toByteArray encrypts it as its scheme says.
 */
public class PacketImpl implements Packet {
    private int address;
    private int packetNumber;
    /**
     * A packet that is never given a scheme is marshalled with ENCRYPTIONSCHEME_NONE.
     */
    private EncryptionScheme encryptionScheme = EncryptionScheme.ENCRYPTIONSCHEME_NONE;
    private final List<Command> commands = new ArrayList<>();

    @Override
    public int getAddress() {
        return address;
    }

    @Override
    public void setAddress(int address) {
        this.address = address;
    }

    @Override
    public int getPacketNumber() {
        return packetNumber;
    }

    @Override
    public void setPacketNumber(int packetNumber) {
        this.packetNumber = packetNumber;
    }

    @Override
    public EncryptionScheme getEncryptionScheme() {
        return encryptionScheme;
    }

    @Override
    public void setEncryptionScheme(EncryptionScheme encryptionScheme) {
        this.encryptionScheme = encryptionScheme;
    }

    @Override
    public void addCommand(Command command) {
        commands.add(command);
    }

    @Override
    public List<Command> getCommands() {
        // Returns the field itself, so a caller that changes this list changes what gets
        // marshalled.
        return commands;
    }

    @Override
    public byte[] toByteArray(CryptographerR3 cryptographer) {
        // Reads the fields as they are at the moment of the call, so set everything before
        // encoding.
        return PacketFactory.marshallPacket(this, cryptographer);
    }

    @Override
    public String toString() {
        // Each command prints through its own toString; for a SimpleCommand that encodes the
        // command again.
        return "Packet[address " + address + ", number " + packetNumber + ", " + encryptionScheme + ", " + commands + "]";
    }
}
