package com.wellerix.dim.kafka.connect.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

/**
 * The README's start: run/start.sh brings up S3Proxy, a KRaft broker and Connect standalone with the
 * plug-in and the three sample connectors; records produced to "orders" land in S3Proxy's store.
 */
class S3SinkConnectIT {

    /**
     * Root of the store: bucket folders such as s3-txt hold the objects as plain files, so the
     * results are read with file calls.
     */
    private static final Path S3 = Path.of("target", "run", "s3");

    /**
     * Polls every 500 ms until the condition holds. Each round first asserts that the script is
     * still alive and the deadline is not past, so a dead script fails at once instead of after
     * the whole timeout. The condition is checked before the first sleep, so one that already
     * holds returns without waiting.
     */
    private static void await(Duration timeout, Process start, Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + timeout.toNanos();
        while (!condition.call()) {
            assertTrue(start.isAlive(), "start.sh ended, see target/start.log and target/run/*.log");
            assertTrue(System.nanoTime() < end, "timed out, see target/start.log and target/run/*.log");
            Thread.sleep(500);
        }
    }

    /**
     * Reads each datum of the Avro container file with a generic reader and returns their toString
     * forms in file order, which is the spaced JSON form the last assertion expects.
     */
    private static List<String> avro(Path file) throws Exception {
        List<String> data = new ArrayList<>();
        try (DataFileReader<Object> reader = new DataFileReader<>(file.toFile(), new GenericDatumReader<>())) {
            reader.forEach(datum -> data.add(datum.toString()));
        }
        return data;
    }

    @Test
    void copiesProducedRecordsIntoS3ProxyAsTextJsonAndAvro() throws Exception {
        Path log = Path.of("target", "start.log");
        Process start = new ProcessBuilder("bash", "run/start.sh").redirectErrorStream(true)
                .redirectOutput(log.toFile()).start();
        try {
            // The log file is read again on every poll, and three minutes cover the start-up of
            // the broker and Connect.
            await(Duration.ofMinutes(3), start, () -> Files.readString(log).contains("ready"));

            // max.block.ms limits how long send waits for broker metadata to 10 s. Closing the
            // producer at the end of the try waits for the sends to finish, so all records are out
            // before the polling starts.
            try (KafkaProducer<String, String> producer = new KafkaProducer<>(
                    Map.of("bootstrap.servers", "127.0.0.1:19092", "max.block.ms", 10_000), new StringSerializer(), new StringSerializer())) {
                for (String order : Files.readAllLines(Path.of("run", "orders.json"))) {
                    producer.send(new ProducerRecord<>("orders", order));
                }
            }

            // Each sample connector writes to its own bucket, and the first object for partition 0
            // of orders is expected under the key orders_0_0 with the format's extension.
            Path txt = S3.resolve("s3-txt/orders_0_0.txt");
            Path json = S3.resolve("s3-json/orders_0_0.json");
            Path avro = S3.resolve("s3-avro/orders_0_0.avro");
            await(Duration.ofMinutes(1), start, () -> Files.exists(txt) && Files.exists(json) && Files.exists(avro));
            // Order 2 has no price: the text output leaves the field out, while the JSON and Avro
            // outputs hold it as null.
            assertEquals(List.of("Struct{id=1,item=apple,price=0.5}", "Struct{id=2,item=pear}",
                    "Struct{id=3,item=plum,price=1.25}"), Files.readAllLines(txt));
            assertEquals(List.of("{\"id\":1,\"item\":\"apple\",\"price\":0.5}", "{\"id\":2,\"item\":\"pear\",\"price\":null}",
                    "{\"id\":3,\"item\":\"plum\",\"price\":1.25}"), Files.readAllLines(json));
            assertEquals(List.of("{\"id\": 1, \"item\": \"apple\", \"price\": 0.5}", "{\"id\": 2, \"item\": \"pear\", \"price\": null}",
                    "{\"id\": 3, \"item\": \"plum\", \"price\": 1.25}"), avro(avro));
        } finally {
            // Only the children are destroyed here, not bash alone, because killing bash would
            // leave the processes it started still running. waitFor then keeps the test from
            // ending before the script has exited.
            start.descendants().forEach(ProcessHandle::destroy);
            start.destroy();
            start.waitFor();
        }
    }
}
