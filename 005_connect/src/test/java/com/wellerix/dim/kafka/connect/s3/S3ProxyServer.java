package com.wellerix.dim.kafka.connect.s3;

import com.wellerix.dim.kafka.connect.storage.StorageConfigDef;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.sink.SinkRecord;

/**
 * Test helper: one S3Proxy for all tests, started on first use as its own process (its classpath,
 * target/s3proxy.classpath, is written by the build), with a file-system store under target/.
 */
public final class S3ProxyServer {

    public static final String ENDPOINT = "http://127.0.0.1:19081";
    public static final String IDENTITY = "test-identity";
    public static final String CREDENTIAL = "test-credential";
    private static Path store;

    private S3ProxyServer() {
    }

    /**
     * The folder that holds each bucket as a folder and each object as a file.
     */
    public static synchronized Path store() throws IOException, InterruptedException {
        if (store == null) {
            Path dir = Path.of("target", "s3proxy-test").toAbsolutePath();
            if (Files.exists(dir)) {
                // objects of an earlier run must not pass for this run's
                try (Stream<Path> old = Files.walk(dir)) {
                    old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
            Files.createDirectories(dir.resolve("store"));
            Path properties = Files.writeString(dir.resolve("s3proxy.properties"), String.join("\n",
                    "s3proxy.endpoint=" + ENDPOINT,
                    "s3proxy.authorization=aws-v2-or-v4",
                    "s3proxy.identity=" + IDENTITY,
                    "s3proxy.credential=" + CREDENTIAL,
                    "jclouds.provider=filesystem",
                    "jclouds.filesystem.basedir=" + dir.resolve("store")));
            Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Xmx256m", "-Dlogback.configurationFile=run/logback.xml",
                    "-cp", Files.readString(Path.of("target", "s3proxy.classpath")).trim(),
                    "org.gaul.s3proxy.Main", "--properties", properties.toString())
                    .redirectErrorStream(true).redirectOutput(dir.resolve("s3proxy.log").toFile()).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            for (int i = 0; ; i++) {
                try (Socket socket = new Socket("127.0.0.1", 19081)) {
                    break;
                } catch (IOException e) {
                    if (i == 120 || !process.isAlive()) {
                        throw new IllegalStateException("S3Proxy did not start, see " + dir.resolve("s3proxy.log"));
                    }
                    Thread.sleep(250);
                }
            }
            store = dir.resolve("store");
        }
        return store;
    }

    /**
     * Connector settings that write to the given bucket of this S3Proxy, plus the given pairs.
     */
    public static Map<String, String> config(String bucket, String... keyValues) {
        Map<String, String> config = new HashMap<>(Map.of(
                StorageConfigDef.OUTPUT_STORAGE_CONFIG, S3PartitionStorage.class.getName(),
                S3SinkConnectorConfig.AWS_ACCESS_KEY_ID, IDENTITY,
                S3SinkConnectorConfig.AWS_SECRET_ACCESS_KEY, CREDENTIAL,
                S3SinkConnectorConfig.AWS_S3_SERVICE_ENDPOINT, ENDPOINT,
                S3SinkConnectorConfig.AWS_S3_SIGNING_REGION, "us-east-1",
                S3SinkConnectorConfig.AWS_S3_BUCKET, bucket));
        for (int i = 0; i < keyValues.length; i += 2) {
            config.put(keyValues[i], keyValues[i + 1]);
        }
        return config;
    }

    /**
     * Runs a sink task as Connect does: each batch is put, then flushed (an offset commit).
     */
    @SafeVarargs
    public static void runTask(Map<String, String> config, List<SinkRecord>... batches) throws Exception {
        store();
        S3SinkTask task = new S3SinkTask();
        task.start(config);
        TopicPartition partition = new TopicPartition("orders", 0);
        task.open(List.of(partition));
        for (Collection<SinkRecord> batch : batches) {
            task.put(batch);
            task.flush(Map.of(partition, new OffsetAndMetadata(0)));
        }
        task.close(List.of(partition));
        task.stop();
    }

    /**
     * A record of partition 0 of the topic "orders".
     */
    public static SinkRecord record(long offset, Schema valueSchema, Object value) {
        return new SinkRecord("orders", 0, null, null, valueSchema, value, offset);
    }

    /**
     * The stored object's file.
     */
    public static Path object(String bucket, String key) throws Exception {
        return store().resolve(bucket).resolve(key);
    }
}
