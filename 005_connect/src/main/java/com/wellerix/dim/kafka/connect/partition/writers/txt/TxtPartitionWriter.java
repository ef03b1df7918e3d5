/*
 * Writes each non-null record value as one line of text, using its toString form followed by the
 * platform line separator.
 */
package com.wellerix.dim.kafka.connect.partition.writers.txt;

import com.wellerix.dim.kafka.connect.partition.writers.AbstractPartitionWriter;

import java.io.PrintStream;

import org.apache.kafka.connect.sink.SinkRecord;

public class TxtPartitionWriter extends AbstractPartitionWriter {

    private PrintStream printStream;

    @Override
    protected void postOpen() {
        // Wraps the stream opened by the base open(); doClose closes this wrapper, and closing it
        // closes the wrapped stream too.
        printStream = new PrintStream(outputStream);
    }

    @Override
    protected void doWrite(SinkRecord sinkRecord) {
        Object value = sinkRecord.value();
        // if the value is null, just don't output anything
        if (value != null) {
            printStream.println(value);
        }
    }

    @Override
    protected void postFlush() {
        // create the new PrintStream
        printStream = new PrintStream(outputStream);
    }

    @Override
    public String extension() {
        return "txt";
    }

    @Override
    protected void doClose() {
        if (printStream != null) {
            printStream.close();
        }
    }

}
