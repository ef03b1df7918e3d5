package com.wellerix.dim.kafka.connect.partition.writers;

import com.wellerix.dim.kafka.connect.storage.PartitionStorage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.sink.SinkRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of various methods that can be shared across
 * various underlying storage technologies, e.g. HDFS, S3, etc.
 */
public abstract class AbstractPartitionWriter implements PartitionWriter {
    /**
     * Offsets are logged at debug per record and at info per commit.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AbstractPartitionWriter.class);

    protected OutputStream outputStream;
    /**
     * -1 means nothing has been written since the last commit; flush() skips the commit while it
     * is -1, and only the commit callback sets it back.
     */
    protected long currentConsumerPosition = -1;
    protected PartitionStorage partitionStorage;

    @Override
    public void configure(Map<String, ?> configs) {
    }

    @Override
    public void open(TopicPartition topicPartition, PartitionStorage partitionStorage) throws Exception {
        this.partitionStorage = partitionStorage;
        // The storage must be opened with this writer's extension before its stream is fetched,
        // and postOpen() runs last so subclasses see that stream.
        partitionStorage.open(topicPartition, extension());
        this.outputStream = partitionStorage.getOutputStream();

        postOpen();
    }

    /**
     * A hook that subclasses can use to hook into the open() process, e.g. set
     * up output streams, etc.
     */
    protected abstract void postOpen();

    @Override
    public void write(SinkRecord sinkRecord) throws IOException {
        LOG.debug("writing record {}", sinkRecord);
        doWrite(sinkRecord);
        // The position moves only after doWrite() returns, so a record that fails to write is
        // never committed.
        currentConsumerPosition = sinkRecord.kafkaOffset();
    }

    /**
     * Hook to allow writing out a particular record.  Used by subclasses.
     */
    protected abstract void doWrite(SinkRecord sinkRecord) throws IOException;

    @Override
    public void flush() throws IOException {
        if (currentConsumerPosition == -1) {
            // if nothing was written, there's nothing to flush -- just return
            return;
        }

        // close the output stream before committing
        close();

        LOG.info("commit current offset {} to underlying storage", currentConsumerPosition);
        try {
            // commit the offsets; the callback resets the position and calls postFlush()
            // once the offsets have been committed
            partitionStorage.commit(currentConsumerPosition, () -> {
                currentConsumerPosition = -1;
                postFlush();
            });
        } catch (Exception e) {
            // Checked failures from commit, including an IOException from postFlush() in the
            // callback, surface as IOException to match Flushable.
            throw new IOException(e);
        }
    }

    protected abstract void postFlush() throws IOException;

    @Override
    public void close() throws IOException {
        doClose();
        // Subclass streams close first so their buffered bytes reach the storage before it closes.
        partitionStorage.close();
    }

    protected abstract void doClose() throws IOException;

}
