/*
 * Log4j 2 plugin appender that formats each event with its layout and writes the bytes to standard
 * output while holding a read lock. The plugin factory builds instances from configuration and
 * supplies the default pattern layout when none is given. A static DsrAppendable shared by all
 * instances takes the minimum level set through the static setters and can be swapped out with
 * setDsrTableAppender.
 */
package com.assaabloy.shared.dsr.util;

import java.io.Serializable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.AppenderLoggingException;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Log4j 2.x appender that writes the layout output of each event to standard output.
 */
@Plugin(name = "DsrTableAppender", category = "Core", elementType = "appender", printObject = true)
public class DsrTableAppender extends AbstractAppender {

    /**
     * Only the read lock is taken in this class, so concurrent appends do not exclude each other.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = rwLock.readLock();
    
    /**
     * Static, so every appender instance and every level setter works on the same object; it
     * starts as a NotLoggingTableModel until replaced.
     */
    private static DsrAppendable<LogEvent> appendable = new NotLoggingTableModel();

    protected DsrTableAppender(String name, Filter filter, Layout<? extends Serializable> layout,
	    boolean ignoreExceptions) {
	super(name, filter, layout, ignoreExceptions);
    }

    /**
     * Creates the appender from a log4j configuration element; without a layout it uses the
     * default pattern layout.
     */
    @PluginFactory
    public static DsrTableAppender createAppender(@PluginAttribute("name") String name,
	    @PluginElement("Filter") Filter filter, @PluginElement("Layout") Layout<? extends Serializable> layout) {
	// ignoreExceptions is always true here, so failures inside append are dropped for appenders
	// built from configuration.
	return new DsrTableAppender(name, filter, layout == null ? PatternLayout.createDefaultLayout() : layout, true);
    }

    /**
     * Sets the shared appendable.
     * 
     * @param appendable
     */
    public static void setDsrTableAppender(DsrAppendable<LogEvent> appendable) {
	// The replacement does not inherit a level set earlier, so level setters must be called after
	// this.
	DsrTableAppender.appendable = appendable;
    }

    @Override
    public void append(LogEvent event) {
	readLock.lock();
	try {
	    // The layout turns the event into the bytes written below.
	    byte[] bytes = getLayout().toByteArray(event);
	    System.out.write(bytes);
	} catch (final Exception ex) {
	    // When exceptions are ignored, the failed event is dropped without further notice.
	    if (!ignoreExceptions()) {
		throw new AppenderLoggingException(ex);
	    }
	} finally {
	    readLock.unlock();
	}
    }

    public boolean requiresLayout() {
	return false;
    }

    public void close() {

    }

    /**
     * Forwards to whatever appendable is current at the time of the call.
     */
    public static void setMinimumLevel(Level level) {
	appendable.setMinimumLevel(level);
    }

    public static void setDebug() {
	setMinimumLevel(Level.DEBUG);
    }

    public static void setInfo() {
	setMinimumLevel(Level.INFO);
    }

    public static void setWarn() {
	setMinimumLevel(Level.WARN);
    }

    public static void setError() {
	setMinimumLevel(Level.ERROR);
    }

    public static void setFatal() {
	setMinimumLevel(Level.FATAL);
    }

}
