/*
 * Runs a sink task configured with AvroPartitionWriter through the S3ProxyServer helpers, then
 * opens the stored objects as Avro data files. read returns the file's writer schema followed by
 * each datum as text. The tests cover Avro values passed through unchanged, Connect structs
 * translated when passthrough is off, and tombstones skipped. In each case a schema change starts
 * a new object, named after the first offset it holds.
 */
package com.wellerix.dim.kafka.connect.partition.writers;

import static com.wellerix.dim.kafka.connect.s3.S3ProxyServer.config;
import static com.wellerix.dim.kafka.connect.s3.S3ProxyServer.object;
import static com.wellerix.dim.kafka.connect.s3.S3ProxyServer.record;
import static com.wellerix.dim.kafka.connect.s3.S3ProxyServer.runTask;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellerix.dim.kafka.connect.partition.writers.avro.AvroPartitionWriter;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.junit.jupiter.api.Test;

class AvroPartitionWriterTest {

    /**
     * The fully qualified class name is the value given to the output writer setting.
     */
    private static final String WRITER = AvroPartitionWriter.class.getName();

    /**
     * The file's schema, then each datum.
     */
    private static List<String> read(String bucket, String key) throws Exception {
        List<String> contents = new ArrayList<>();
        // A GenericDatumReader without a schema reads with the writer schema stored in the file
        // header, so each file shows its own schema.
        try (DataFileReader<Object> reader = new DataFileReader<>(object(bucket, key).toFile(), new GenericDatumReader<>())) {
            contents.add(reader.getSchema().toString());
            reader.forEach(datum -> contents.add(GenericData.get().toString(datum)));
        }
        return contents;
    }

    @Test
    void passesAvroDataThroughAndRollsTheFileWhenTheSchemaChanges() throws Exception {
        org.apache.avro.Schema order = org.apache.avro.SchemaBuilder.record("Order").fields().requiredInt("id").endRecord();
        GenericRecord first = new GenericData.Record(order);
        first.put("id", 1);
        GenericRecord second = new GenericData.Record(order);
        second.put("id", 2);
        // With only the writer set, passthrough is in force, so Avro records, a String and a byte
        // array are written as they are.
        runTask(config("avro-pass", PartitionWriterConfigDef.OUTPUT_WRITER_CONFIG, WRITER),
                List.of(record(0, null, first), record(1, null, second), record(2, null, "text"), record(3, null, new byte[] {65})));

        // Both records share one schema, so they share one file. The string at offset 2 and the
        // bytes at offset 3 each change the schema, so each opens a new object named after its own
        // offset.
        assertEquals(List.of(order.toString(), "{\"id\": 1}", "{\"id\": 2}"), read("avro-pass", "orders_0_0.avro"));
        assertEquals(List.of("\"string\"", "\"text\""), read("avro-pass", "orders_0_2.avro"));
        assertEquals(List.of("\"bytes\"", "\"A\""), read("avro-pass", "orders_0_3.avro"));
    }

    @Test
    void translatesConnectDataAndStartsEachFileWithItsOwnSchema() throws Exception {
        Schema order = SchemaBuilder.struct().name("Order").field("id", Schema.INT32_SCHEMA).build();
        Schema priced = SchemaBuilder.struct().name("Order")
                .field("id", Schema.INT32_SCHEMA).field("price", Schema.OPTIONAL_FLOAT64_SCHEMA).build();
        // Passthrough is off, so Connect structs are translated. As the inline comment marks, the
        // second list follows a commit and brings a new schema.
        runTask(config("avro-connect", PartitionWriterConfigDef.OUTPUT_WRITER_CONFIG, WRITER,
                        PartitionWriterConfigDef.OUTPUT_AVRO_PASSTHROUGH_CONFIG, "false"),
                List.of(record(0, order, new Struct(order).put("id", 1)), record(1, order, new Struct(order).put("id", 2))),
                // a new schema right after a commit
                List.of(record(2, priced, new Struct(priced).put("id", 3).put("price", 1.5))));

        assertEquals(List.of("{\"type\":\"record\",\"name\":\"Order\",\"fields\":[{\"name\":\"id\",\"type\":\"int\"}]}",
                "{\"id\": 1}", "{\"id\": 2}"), read("avro-connect", "orders_0_0.avro"));
        // The second file starts with the wider schema, in which the optional price is a
        // null-first union with a null default.
        assertEquals(List.of("{\"type\":\"record\",\"name\":\"Order\",\"fields\":[{\"name\":\"id\",\"type\":\"int\"},"
                        + "{\"name\":\"price\",\"type\":[\"null\",\"double\"],\"default\":null}]}", "{\"id\": 3, \"price\": 1.5}"),
                read("avro-connect", "orders_0_2.avro"));
    }

    @Test
    void writesNothingForTombstones() throws Exception {
        org.apache.avro.Schema order = org.apache.avro.SchemaBuilder.record("Order").fields().requiredInt("id").endRecord();
        GenericRecord first = new GenericData.Record(order);
        first.put("id", 1);
        Schema connectOrder = SchemaBuilder.struct().name("Order").field("id", Schema.INT32_SCHEMA).build();
        // The tombstone at offset 1 sits between two records with the same schema. It adds nothing
        // and starts no new file, so both datums land in the object named for offset 0.
        runTask(config("avro-tombstone-pass", PartitionWriterConfigDef.OUTPUT_WRITER_CONFIG, WRITER),
                List.of(record(0, null, first), record(1, null, null), record(2, null, first)));
        runTask(config("avro-tombstone-connect", PartitionWriterConfigDef.OUTPUT_WRITER_CONFIG, WRITER,
                        PartitionWriterConfigDef.OUTPUT_AVRO_PASSTHROUGH_CONFIG, "false"),
                List.of(record(0, connectOrder, new Struct(connectOrder).put("id", 1)), record(1, null, null)));

        assertEquals(List.of(order.toString(), "{\"id\": 1}", "{\"id\": 1}"), read("avro-tombstone-pass", "orders_0_0.avro"));
        // In the translating mode the trailing tombstone likewise adds no datum.
        assertEquals(List.of(order.toString(), "{\"id\": 1}"), read("avro-tombstone-connect", "orders_0_0.avro"));
    }
}
