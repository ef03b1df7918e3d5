/*
 * Runs a TCP server on an Apache MINA NIO acceptor. The constructor takes the session handler and
 * codec factory, and setters tune the port, address, idle timeout and optional keep-alive. start()
 * then builds the filter chain in order (logger, codec, then keep-alive if set) and binds. stop()
 * relies on the acceptor that start() created.
 */
package com.assaabloy.shared.dsr.modules.mina;

import java.io.IOException;
import java.net.InetSocketAddress;

import lombok.Getter;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class MinaRunner {

  private static final Logger LOGGER = LogManager.getLogger(MinaRunner.class);
  @Getter
  @Setter
  private int port = 26000;
  /** The address to listen on; all addresses when null. */
  @Setter
  private String address;
  public IoHandler handler;
  public ProtocolCodecFactory protocolCodecFactory;
  SocketAcceptor ioAcceptor;
  /**
   * Seconds with neither reads nor writes before MINA reports the session as BOTH_IDLE to the
   * handler.
   */
  @Getter
  @Setter
  private int timeOutTimeInSeconds = 15;
  @Setter
  private KeepAliveMessageFactory keepAliveMessageFactory;
  /**
   * Interval and timeout, in seconds, are applied only when a keep-alive message factory is set
   * before start().
   */
  @Setter
  private int keepAliveRequestInterval = 60;
  @Setter
  private int keepAliveRequestTimeout = 30;

  public MinaRunner(final IoHandler channelHandler,
      final ProtocolCodecFactory protocolCodecFactory) {

    this.handler = channelHandler;
    this.protocolCodecFactory = protocolCodecFactory;
  }

  public void start() {
    ioAcceptor = new NioSocketAcceptor();
    ioAcceptor.getSessionConfig().setKeepAlive(true);
    ioAcceptor.setCloseOnDeactivation(true);

    ioAcceptor.getFilterChain().addLast("logger", new LoggingFilter());
    LOGGER.debug("Using protocolCodecFactory: " + protocolCodecFactory.getClass()
        .getCanonicalName());

    ioAcceptor.getFilterChain().addLast("codec",
        new ProtocolCodecFilter(protocolCodecFactory));

    if (keepAliveMessageFactory != null) {
      // Keep-alive requests fire after the session has written nothing for the interval.
      // Forwarding the idle event lets the handler still receive it.
      KeepAliveFilter filter = new KeepAliveFilter(keepAliveMessageFactory, IdleStatus.WRITER_IDLE);
      filter.setRequestInterval(keepAliveRequestInterval);
      filter.setRequestTimeout(keepAliveRequestTimeout);
      filter.setForwardEvent(true);
      ioAcceptor.getFilterChain().addLast("keepAlive", filter);

    }

    LOGGER.debug("Using handler: " + handler.getClass().getCanonicalName());

    ioAcceptor.setHandler(handler);

    // Sets the initial read buffer to 2048 bytes per session.
    ioAcceptor.getSessionConfig().setReadBufferSize(2048);
    ioAcceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, timeOutTimeInSeconds);

    // The port is taken again while the sessions of a stopped listener still linger on it.
    ioAcceptor.setReuseAddress(true);
    try {
      // A null address binds the wildcard address, so the defaults listen on port 26000 on every
      // interface.
      ioAcceptor.bind(address == null ? new InetSocketAddress(port) : new InetSocketAddress(address, port));
    } catch (IOException e) {
      // A bind failure is logged and rethrown, so callers see that nothing is listening on the
      // port.
      LOGGER.error(e.getMessage(), e);
      throw new IllegalStateException("Could not bind MinaRunner to port " + port, e);
    }
  }

  public void stop() {
    // start() must have run first, because ioAcceptor is only assigned there.
    ioAcceptor.unbind();
    ioAcceptor.dispose();

    try {
      // Blocks the caller for two seconds after disposal. On interrupt, the flag is restored so
      // callers can still see it.
      Thread.sleep(2000);
    } catch (InterruptedException e) {
      LOGGER.error("Could not sleep while stopping MinaRunner");
      Thread.currentThread().interrupt();
    }
  }

}
