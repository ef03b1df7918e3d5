package com.assaabloy.shared.dsr.sargent.mina.encoding;

import java.io.ByteArrayOutputStream;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * A server session and a lock session sharing one R3ProtocolCodecFactory, as the module and the
 * lock stand-in use it: bytes one side's encoder writes are fed to the other side's decoder.
 */
class CodecLink {
    final ProtocolCodecSession server = new ProtocolCodecSession();
    final ProtocolCodecSession lock = new ProtocolCodecSession();
    private final ProtocolEncoder encoder;
    private final ProtocolDecoder decoder;

    CodecLink() throws Exception {
        // TCP delivers a stream in arbitrary chunks.
        for (ProtocolCodecSession session : new ProtocolCodecSession[] {server, lock}) {
            session.setTransportMetadata(new DefaultTransportMetadata("test", "tcp", false, true, SocketAddress.class,
                    IoSessionConfig.class, Object.class));
        }
        R3ProtocolCodecFactory factory = new R3ProtocolCodecFactory();
        encoder = factory.getEncoder(server);
        decoder = factory.getDecoder(server);
    }

    /**
     * The bytes the session's encoder writes for the message.
     */
    byte[] encode(ProtocolCodecSession session, Object message) throws Exception {
        encoder.encode(session, message, session.getEncoderOutput());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (Object buffer; (buffer = session.getEncoderOutputQueue().poll()) != null;) {
            IoBuffer ioBuffer = (IoBuffer) buffer;
            byte[] chunk = new byte[ioBuffer.remaining()];
            ioBuffer.get(chunk);
            bytes.writeBytes(chunk);
        }
        return bytes.toByteArray();
    }

    /**
     * The messages the session's decoder makes of the chunks, fed one after the other.
     */
    List<Object> decode(ProtocolCodecSession session, byte[]... chunks) throws Exception {
        for (byte[] chunk : chunks) {
            decoder.decode(session, IoBuffer.wrap(chunk), session.getDecoderOutput());
        }
        List<Object> messages = new ArrayList<>(session.getDecoderOutputQueue());
        session.getDecoderOutputQueue().clear();
        return messages;
    }

    /**
     * Encodes on one side and decodes on the other.
     */
    List<Object> send(ProtocolCodecSession from, ProtocolCodecSession to, Object message) throws Exception {
        return decode(to, encode(from, message));
    }
}
