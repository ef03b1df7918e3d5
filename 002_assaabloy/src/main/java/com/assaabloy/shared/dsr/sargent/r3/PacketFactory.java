package com.assaabloy.shared.dsr.sargent.r3;

import com.assaabloy.shared.dsr.model.internal.endpoint.CryptoAlgorithm;
import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3;
import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3AesCtr;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandFactory;
import com.assaabloy.shared.dsr.sargent.r3.generated.EncryptionScheme;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommand;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.apache.mina.core.session.IoSession;

/**
 * The bytes of an R3 packet, both ways:
 *
 * <pre>
 * 0       0xAA
 * 1..2    L, high byte first: the number of bytes from 3 up to the checksum
 * 3       address
 * 4       packet number (the sequence number of the commands, 0-255)
 * 5       encryption scheme (EncryptionScheme code)
 * 6..     the commands back to back; with AES encrypted as one block, with AESIV the 16 bytes of
 *         the sender's IV in clear before them
 * 3+L     checksum: the sum of bytes 1 to 2+L, modulo 256
 * </pre>
 *
 * so a packet is L + 4 bytes long. The checksum covers the bytes as sent, encrypted or not. A
 * session that receives under AES takes no cleartext packets.
 */
public final class PacketFactory {
    /** The first byte of every packet. */
    public static final int SYNC = 0xAA;
    /** The largest L accepted: a packet fits the 2048-byte read buffer. */
    public static final int MAX_LENGTH = 2044;
    private static final int HEADER_LENGTH = 6;
    private static final int IV_LENGTH = 16;

    private PacketFactory() {
    }

    /**
     * The length of the packet that starts at the offset, header and checksum included, or -1
     * when fewer than three bytes are there. A length field outside 3..MAX_LENGTH gives 1, the
     * sync byte alone, which unmarshallPacket refuses, so a reader skips it.
     */
    public static int getPacketEnd(byte[] header, int offset) {
        if (header.length - offset < 3) {
            return -1;
        }
        int length = ByteUtils.unsignedByteToInt(header[offset + 1]) * 256 + ByteUtils.unsignedByteToInt(header[offset + 2]);
        return length < 3 || length > MAX_LENGTH ? 1 : length + 4;
    }

    public static byte[] marshallPacket(Packet packet, CryptographerR3 cryptographer) {
        ByteArrayOutputStream commands = new ByteArrayOutputStream();
        for (Command command : packet.getCommands()) {
            commands.writeBytes(command.toByteArray());
        }
        byte[] body = commands.toByteArray();
        EncryptionScheme scheme = packet.getEncryptionScheme();
        if (scheme != EncryptionScheme.ENCRYPTIONSCHEME_NONE) {
            body = cryptographer.encrypt(body, packet.getPacketNumber());
        }
        if (scheme == EncryptionScheme.ENCRYPTIONSCHEME_AESIV) {
            byte[] iv = cryptographer.getIv();
            byte[] withIv = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, withIv, iv.length, body.length);
            body = withIv;
        }
        int length = body.length + 3;
        byte[] result = new byte[length + 4];
        result[0] = ByteUtils.intToByte(SYNC);
        result[1] = ByteUtils.intToByte(length >> 8);
        result[2] = ByteUtils.intToByte(length);
        result[3] = ByteUtils.intToByte(packet.getAddress());
        result[4] = ByteUtils.intToByte(packet.getPacketNumber());
        result[5] = ByteUtils.intToByte(scheme.ordinal());
        System.arraycopy(body, 0, result, HEADER_LENGTH, body.length);
        result[result.length - 1] = checksum(result);
        return result;
    }

    public static Packet unmarshallPacket(byte[] bytes, CryptographerR3 cryptographer) throws MalformedPacketException {
        return unmarshallPacket(bytes, cryptographer, null);
    }

    /**
     * Reads a whole packet. An AESIV packet brings the sender's IV: it is read with the
     * cryptographer's key and that IV, and with a session that cryptographer becomes the
     * session's send and receive cryptographer. Commands that are not responses get the packet
     * number as their sequence number.
     */
    public static Packet unmarshallPacket(byte[] bytes, CryptographerR3 cryptographer, IoSession session)
            throws MalformedPacketException {
        if (bytes.length < HEADER_LENGTH + 1 || ByteUtils.unsignedByteToInt(bytes[0]) != SYNC
                || getPacketEnd(bytes, 0) != bytes.length) {
            throw new MalformedPacketException("Not an R3 packet: " + HexStringUtils.toHex(bytes, " "));
        }
        if (checksum(bytes) != bytes[bytes.length - 1]) {
            throw new MalformedPacketException("Bad checksum: " + HexStringUtils.toHex(bytes, " "));
        }
        EncryptionScheme scheme = EncryptionScheme.intToEnum(ByteUtils.unsignedByteToInt(bytes[5]));
        if (scheme == null) {
            throw new MalformedPacketException("Unknown encryption scheme " + ByteUtils.unsignedByteToInt(bytes[5]));
        }
        Packet packet = new PacketImpl();
        packet.setAddress(ByteUtils.unsignedByteToInt(bytes[3]));
        packet.setPacketNumber(ByteUtils.unsignedByteToInt(bytes[4]));
        packet.setEncryptionScheme(scheme);
        byte[] body = Arrays.copyOfRange(bytes, HEADER_LENGTH, bytes.length - 1);
        if (scheme == EncryptionScheme.ENCRYPTIONSCHEME_AESIV) {
            if (!(cryptographer instanceof CryptographerR3AesCtr) || body.length < IV_LENGTH) {
                throw new MalformedPacketException("AESIV packet without an AES key or an IV");
            }
            cryptographer = ((CryptographerR3AesCtr) cryptographer).withIv(Arrays.copyOf(body, IV_LENGTH));
            body = Arrays.copyOfRange(body, IV_LENGTH, body.length);
            if (session != null) {
                session.setAttribute("r3.cryptographer.send", cryptographer);
                session.setAttribute("r3.cryptographer.receive", cryptographer);
            }
        }
        if (scheme != EncryptionScheme.ENCRYPTIONSCHEME_NONE) {
            body = cryptographer.decrypt(body, packet.getPacketNumber());
        } else if (cryptographer.getCryptoAlgorithm() != CryptoAlgorithm.CLEARTEXT) {
            throw new MalformedPacketException("Cleartext packet on an encrypted session");
        }
        Long sessionId = session == null ? null : session.getId();
        int position = 0;
        while (position < body.length) {
            int length = ByteUtils.unsignedByteToInt(body[position]);
            if (length < 2 || position + length > body.length) {
                throw new MalformedPacketException("Bad command length " + length + " in " + HexStringUtils.toHex(body, " "));
            }
            Command command;
            try {
                command = CommandFactory.unmarshall(Arrays.copyOfRange(body, position, position + length), sessionId);
            } catch (RuntimeException e) {
                throw new MalformedPacketException("Unreadable command: " + e);
            }
            if (!(command instanceof ResponseCommand)) {
                command.setSequenceNumber(packet.getPacketNumber());
            }
            packet.addCommand(command);
            position += length;
        }
        return packet;
    }

    private static byte checksum(byte[] packet) {
        int sum = 0;
        for (int i = 1; i < packet.length - 1; i++) {
            sum += packet[i];
        }
        return ByteUtils.intToByte(sum);
    }
}
