/*
 * Checks the DSR table appender in two ways. Loaded from the log4j2.xml on the test class path
 * into a private LoggerContext, it must print a warning to standard output and drop an info
 * message. Its static level setters must pass each level on to the table model installed last.
 */
package com.assaabloy.shared.dsr.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.Test;

/**
 * The appender as the shipped log4j2.xml sets it up.
 */
class DsrTableAppenderTest {

	@Test
	void configuredAppenderWritesEventsAtTheRootLevelToStandardOutput() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		LoggerContext context = new LoggerContext("dsr-table-test");
		try {
			context.setConfigLocation(getClass().getResource("/log4j2.xml").toURI());
			// Standard output is swapped only after the configuration has loaded, so the test
			// passes only if the appender looks up System.out when it writes.
			System.setOut(new PrintStream(printed, true));
			context.getLogger("door.test").warn("lock went offline");
			context.getLogger("door.test").info("not shown");
		} finally {
			System.setOut(out);
			context.stop();
		}
		// The expected line shows the logger "door.test" as "[test]", the part after its last dot,
		// and holds no "not shown" line because info lies below the configured level.
		assertTrue(printed.toString().matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} WARN  \\[test\\] lock went offline\\R"), printed.toString());
	}

	@Test
	void levelSettersReachTheTableModel() {
		List<Level> levels = new ArrayList<>();
		DsrTableAppender.setDsrTableAppender(new DsrAppendable<LogEvent>() {
			@Override
			public void setMinimumLevel(Level level) {
				levels.add(level);
			}
		});
		try {
			DsrTableAppender.setDebug();
			DsrTableAppender.setFatal();
		} finally {
			// Putting a NotLoggingTableModel back keeps the recording model from staying installed
			// for later tests.
			DsrTableAppender.setDsrTableAppender(new NotLoggingTableModel());
		}
		assertEquals(List.of(Level.DEBUG, Level.FATAL), levels);
	}
}
