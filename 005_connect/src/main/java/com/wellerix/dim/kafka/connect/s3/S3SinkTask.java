/*
 * Kafka Connect sink task that gives each assigned topic partition its own writer and storage,
 * both built from configured classes, and routes every incoming record to the writer of its
 * partition. It shares two maps keyed by topic partition: start must run before open, because
 * start creates the maps and the config that open fills from. Before a record is written, its
 * offset is passed to that partition's storage when the storage implements KafkaOffsetListener. On
 * flush, close and stop the task flushes or closes the writers it holds.
 */
package com.wellerix.dim.kafka.connect.s3;

import com.wellerix.dim.kafka.connect.partition.writers.PartitionWriter;
import com.wellerix.dim.kafka.connect.storage.PartitionStorage;
import com.wellerix.dim.kafka.connect.storage.StorageConfigDef;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.RetriableException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.apache.kafka.connect.sink.SinkTaskContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a Sink Task implementation for S3 Connector.
 */
public class S3SinkTask extends SinkTask {

    private static final Logger LOG = LoggerFactory.getLogger(S3SinkTask.class);
    // the connector configs
    private S3SinkConnectorConfig s3SinkConnectorConfig;
    // the partition writers
    private Map<TopicPartition, PartitionWriter> partitionWriterMap;
    // the partition storage instances
    private Map<TopicPartition, PartitionStorage> partitionStorageMap;

    @Override
    public void initialize(SinkTaskContext context) {
        super.initialize(context);
    }

    @Override
    public String version() {
        return S3SinkConnectorConfig.getVersion();
    }

    @Override
    public void start(Map<String, String> map) {
        Objects.requireNonNull(map, "map is null");
        // Fresh maps here mean a restarted task does not keep writers from an earlier run.
        partitionWriterMap = new HashMap<>();
        partitionStorageMap = new HashMap<>();

        // build the config
        s3SinkConnectorConfig = buildConfig(map);
    }

    @Override
    public void open(Collection<TopicPartition> partitions) {
        super.open(partitions);

        LOG.info("partitions {} are assigned", partitions);

        // for each partition, we build a writer and a storage
        try {
            for (TopicPartition partition : partitions) {
                // Each partition gets its own writer and storage instance, so no state is shared
                // between partitions.
                PartitionWriter partitionWriter = s3SinkConnectorConfig.getConfiguredInstance(
                        "output.writer", PartitionWriter.class);
                PartitionStorage partitionStorage = s3SinkConnectorConfig.getConfiguredInstance(
                        StorageConfigDef.OUTPUT_STORAGE_CONFIG, PartitionStorage.class);
                // The writer is opened with its partition's storage, so later writes reach that
                // storage through the writer.
                partitionWriter.open(partition, partitionStorage);

                // add them to the maps
                partitionWriterMap.put(partition, partitionWriter);
                partitionStorageMap.put(partition, partitionStorage);
            }
        } catch (Exception e) {
            LOG.error("failed to open the writer", e);
            // If a later partition fails, the partitions already set up stay in both maps.
            throw new ConnectException(e);
        }
    }

    @Override
    public void put(Collection<SinkRecord> collection) {
        Objects.requireNonNull(collection, "collection is null");

        try {
            for (SinkRecord record : collection) {
                // partition this record belongs to
                TopicPartition partition = new TopicPartition(record.topic(),
                        record.kafkaPartition());

                PartitionStorage partitionStorage = partitionStorageMap.get(partition);
                // instanceof is false for null, so a partition with no storage entry skips the
                // offset notice.
                if (partitionStorage instanceof KafkaOffsetListener) {
                    // notify the storage of this offset
                    KafkaOffsetListener sinkRecordOffsetListener =
                            (KafkaOffsetListener) partitionStorage;
                    // The offset is passed before the write, so the storage knows the offset of
                    // the record it is about to receive.
                    sinkRecordOffsetListener.notifyKafkaOffset(record.kafkaOffset());
                }

                // write the sink record into it
                PartitionWriter partitionWriter = partitionWriterMap.get(partition);
                partitionWriter.write(record);
            }
        } catch (IOException e) {
            // an IO exception could mean many things
            LOG.error("failed to write record, retry", e);
            // Only IOException is turned into RetriableException, which the Connect framework
            // treats as a retriable failure; other exceptions pass through unchanged.
            throw new RetriableException(e);
        }
    }

    @Override
    public void flush(Map<TopicPartition, OffsetAndMetadata> currentOffsets) {
        super.flush(currentOffsets);
        Objects.requireNonNull(currentOffsets, "currentOffsets is null");

        try {
            // Only partitions named in currentOffsets are flushed, and those with no writer are
            // skipped.
            for (TopicPartition partition : currentOffsets.keySet()) {
                PartitionWriter partitionWriter = partitionWriterMap.get(partition);
                if (partitionWriter != null) {
                    partitionWriter.flush();
                }
            }
        } catch (IOException e) {
            LOG.error("failed to flush", e);
            // The first failing writer stops the loop, so writers after it are not flushed in this
            // call.
            throw new ConnectException(e);
        }
    }

    @Override
    public void close(Collection<TopicPartition> partitions) {
        super.close(partitions);
        Objects.requireNonNull(partitions, "partitions is null");

        LOG.info("partitions {} are revoked", partitions);

        try {
            for (TopicPartition partition : partitions) {
                LOG.info("close writer for partition {}", partition);
                // remove ensures a later stop does not close this writer a second time.
                PartitionWriter partitionWriter = partitionWriterMap.remove(partition);
                if (partitionWriter != null) {
                    partitionWriter.close();
                }
            }
        } catch (IOException e) {
            // The error is only logged, and the loop ends at the first failure, so the remaining
            // partitions keep their writers in the map.
            LOG.warn("writer was not closed successfully", e);
        }
    }

    @Override
    public void stop() {
        LOG.info("shutdown task and close all writers");

        try {
            for (PartitionWriter partitionWriter : partitionWriterMap.values()) {
                partitionWriter.close();
            }
            // Reached only if every close succeeds; after a failure the map keeps all its writers.
            partitionWriterMap.clear();
        } catch (IOException e) {
            LOG.warn("writer was not closed successfully", e);
        }
    }

    /**
     * start gets its config through this method, so overriding it within the package changes how
     * the config is built.
     */
    S3SinkConnectorConfig buildConfig(Map<String, String> map) {
        return new S3SinkConnectorConfig(map);
    }
}
