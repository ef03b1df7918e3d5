/*
 * Drives S3PartitionStorage directly in the order configure, open, notifyKafkaOffset, write
 * through getOutputStream, then commit. configure creates the bucket, and open binds a topic
 * partition and file extension. A commit completes one object named
 * topic_partition_firstOffset.extension and runs the given callback. The tests check that nothing
 * is visible before a commit, that multi-part data arrives intact, and that an upload buffer below
 * FIVE_MEG is refused at configure.
 */
package com.wellerix.dim.kafka.connect.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;

class S3PartitionStorageTest {

    @Test
    void uploadsPartsAndCompletesOneObjectPerCommit() throws Exception {
        assertFalse(Files.exists(S3ProxyServer.store().resolve("storage")));
        S3PartitionStorage storage = new S3PartitionStorage();
        storage.configure(S3ProxyServer.config("storage"));
        assertTrue(Files.isDirectory(S3ProxyServer.store().resolve("storage")), "bucket created");

        storage.open(new TopicPartition("orders", 3), "bin");
        AtomicInteger commits = new AtomicInteger();
        // two full 5 MiB parts and a 1 MiB last part
        byte[] data = new byte[S3SinkConnectorConfig.FIVE_MEG * 2 + (1 << 20)];
        // A fixed seed makes the data reproducible, and random bytes make any misplaced or lost
        // part show up in the byte comparison.
        new Random(5).nextBytes(data);
        storage.notifyKafkaOffset(1200);
        // The data is written in two halves, which do not line up with part sizes, so part
        // boundaries fall inside a write.
        storage.getOutputStream().write(data, 0, data.length / 2);
        // A later offset within the same object leaves its name at 1200, the first offset seen
        // since the last commit.
        storage.notifyKafkaOffset(1201);
        storage.getOutputStream().write(data, data.length / 2, data.length - data.length / 2);
        assertFalse(Files.exists(S3ProxyServer.object("storage", "orders_3_1200.bin")), "not before the commit");
        storage.commit(1201, commits::incrementAndGet);
        assertEquals(1, commits.get());
        assertArrayEquals(data, Files.readAllBytes(S3ProxyServer.object("storage", "orders_3_1200.bin")));

        // the first offset after a commit names the next object
        storage.notifyKafkaOffset(1202);
        storage.getOutputStream().write("next".getBytes(StandardCharsets.UTF_8));
        storage.commit(1202, commits::incrementAndGet);
        assertEquals(2, commits.get());
        assertEquals("next", Files.readString(S3ProxyServer.object("storage", "orders_3_1202.bin")));
    }

    @Test
    void refusesPartsSmallerThanS3Allows() {
        S3PartitionStorage storage = new S3PartitionStorage();
        // A buffer one byte under FIVE_MEG is refused with IllegalStateException during configure,
        // before anything is opened.
        assertThrows(IllegalStateException.class, () -> storage.configure(S3ProxyServer.config("storage",
                S3SinkConnectorConfig.AWS_S3_UPLOAD_BUFFER_SIZE, String.valueOf(S3SinkConnectorConfig.FIVE_MEG - 1))));
    }
}
