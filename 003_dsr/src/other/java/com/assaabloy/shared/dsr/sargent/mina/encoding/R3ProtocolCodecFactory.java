/*
 * Gives Apache MINA the R3 encoder and decoder for a connection. One encoder and one decoder are
 * built when the factory is created. Every call returns that same pair whatever session is passed,
 * so all sessions using this factory share them.
 */
package com.assaabloy.shared.dsr.sargent.mina.encoding;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class R3ProtocolCodecFactory implements ProtocolCodecFactory {

	private Logger logger = LogManager.getLogger(R3ProtocolCodecFactory.class);
	
	private ProtocolEncoder encoder = new R3ProtocolEncoder();
	private ProtocolDecoder decoder = new R3ProtocolDecoder();

	@Override
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		logger.debug("get encoder");
		return this.encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		logger.debug("get decoder");
		return this.decoder;
	}

}
