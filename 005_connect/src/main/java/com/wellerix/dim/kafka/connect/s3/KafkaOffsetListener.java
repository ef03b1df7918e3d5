package com.wellerix.dim.kafka.connect.s3;

/**
 * S3PartitionStorage uses the first offset it receives after each commit to name and start a new
 * upload.
 */
public interface KafkaOffsetListener {

    /**
     * Notify the underlying storage system of the Kafka offset.
     */
    void notifyKafkaOffset(long kafkaOffset);

}
