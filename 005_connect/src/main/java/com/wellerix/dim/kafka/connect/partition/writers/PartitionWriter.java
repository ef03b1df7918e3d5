package com.wellerix.dim.kafka.connect.partition.writers;

import com.wellerix.dim.kafka.connect.storage.PartitionStorage;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.sink.SinkRecord;

/**
 * Used as configure, then open, then write; flush commits what has been written and close releases
 * the streams.
 */
public interface PartitionWriter extends Configurable, Flushable, Closeable {

    /**
     * Prepares the partition writer to begin writing data.  This opens underlying
     * streams, etc.
     */
    void open(TopicPartition topicPartition, PartitionStorage partitionStorage) throws Exception;

    /**
     * Writes a sink record of a certain type to the underlying file.
     * @param sinkRecord Data to be written
     */
    void write(SinkRecord sinkRecord) throws IOException;

    /**
     * The file extension to use for the file
     */
    String extension();

}
