package com.wellerix.dim.kafka.connect.storage;

import java.io.Closeable;
import java.io.Flushable;
import java.io.OutputStream;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.TopicPartition;

/**
 * The base interface for physical storage on a writable partition.
 */
public interface PartitionStorage extends Configurable, Closeable, Flushable, OffsetCommittable {

    /**
     * Initialize the storage for the given partition and pattern.
     *
     * @param partition  the kafka topic partition.
     * @param pattern  the storage pattern, which could be a file name pattern mostly.
     * @throws Exception when it fails to open the storage.
     */
    void open(final TopicPartition partition, final String pattern) throws Exception;

    /**
     * Get the output stream for writing to the underlying storage system.
     *
     * @return the output stream of bytes.
     */
    OutputStream getOutputStream();
}
