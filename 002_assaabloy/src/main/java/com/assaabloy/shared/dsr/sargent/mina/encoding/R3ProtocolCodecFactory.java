/*
 * Supplies MINA's codec filter with the R3 encoder and decoder. Both are built once in the
 * constructor, and the same two instances are returned for every session. Per-connection state
 * therefore has to live in session attributes rather than in these objects. Each lookup is logged
 * at debug level with the session id.
 */
package com.assaabloy.shared.dsr.sargent.mina.encoding;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * The encoder and decoder factory
 *
 */
public class R3ProtocolCodecFactory implements ProtocolCodecFactory {
	private Logger logger = LogManager.getLogger(R3ProtocolCodecFactory.class);
	private static final String FOR_SESSION_ID = "for session id: {}"; 
	private ProtocolEncoder encoder;
	private ProtocolDecoder decoder;

	/**
	 * One encoder and one decoder are shared by all sessions that use this factory.
	 */
	public R3ProtocolCodecFactory() {
		encoder = new R3ProtocolEncoder();
		decoder = new R3ProtocolDecoder();
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		logger.debug("GET Encoder for session id: {}", session.getId());
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		logger.debug("Get Decoder for session id: {}", session.getId());
		return decoder;
	}

}
