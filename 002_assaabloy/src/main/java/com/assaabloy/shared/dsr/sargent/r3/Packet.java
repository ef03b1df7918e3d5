/*
 * PacketFactory.unmarshallPacket fills a packet through these setters, reading address and packet
 * number as unsigned bytes 0-255, and marshallPacket writes them back as header bytes 3 and 4.
 */
package com.assaabloy.shared.dsr.sargent.r3;

import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.generated.EncryptionScheme;

import java.util.List;

/**
 * An R3 packet: address, packet number, encryption scheme and commands. PacketFactory defines
 * its bytes.
 */
public interface Packet {

    int getAddress();

    void setAddress(int address);

    int getPacketNumber();

    void setPacketNumber(int packetNumber);

    EncryptionScheme getEncryptionScheme();

    void setEncryptionScheme(EncryptionScheme encryptionScheme);

    /**
     * unmarshallPacket adds commands in body order; marshallPacket writes them back in getCommands
     * order.
     */
    void addCommand(Command command);

    List<Command> getCommands();

    byte[] toByteArray(CryptographerR3 cryptographer);
}
