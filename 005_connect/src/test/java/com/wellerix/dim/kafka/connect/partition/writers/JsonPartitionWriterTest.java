/*
 * Runs a sink task configured with JsonPartitionWriter and reads the stored objects as text. Each
 * value takes its own line: the bare JSON value when schema inclusion is off, or a schema/payload
 * envelope otherwise. Tombstones add no line, and each object is named after the first offset it
 * holds.
 */
package com.wellerix.dim.kafka.connect.partition.writers;

import static com.wellerix.dim.kafka.connect.s3.S3ProxyServer.config;
import static com.wellerix.dim.kafka.connect.s3.S3ProxyServer.object;
import static com.wellerix.dim.kafka.connect.s3.S3ProxyServer.record;
import static com.wellerix.dim.kafka.connect.s3.S3ProxyServer.runTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellerix.dim.kafka.connect.partition.writers.json.JsonPartitionWriter;

import java.nio.file.Files;
import java.util.List;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.junit.jupiter.api.Test;

class JsonPartitionWriterTest {

    @Test
    void writesOneJsonValuePerLineWithOrWithoutTheSchema() throws Exception {
        Schema order = SchemaBuilder.struct().name("Order")
                .field("id", Schema.INT32_SCHEMA).field("item", Schema.STRING_SCHEMA).build();
        List<org.apache.kafka.connect.sink.SinkRecord> records = List.of(
                record(0, order, new Struct(order).put("id", 1).put("item", "apple")),
                record(1, order, new Struct(order).put("id", 2).put("item", "pear")));
        String writer = JsonPartitionWriter.class.getName();
        runTask(config("json-plain", PartitionWriterConfigDef.OUTPUT_WRITER_CONFIG, writer,
                PartitionWriterConfigDef.OUTPUT_JSON_INCLUDE_SCHEMA_CONFIG, "false"), records);
        // Without the include-schema setting, each line carries the schema envelope, as the
        // assertions below expect.
        runTask(config("json-schema", PartitionWriterConfigDef.OUTPUT_WRITER_CONFIG, writer), records);

        assertEquals("{\"id\":1,\"item\":\"apple\"}\n{\"id\":2,\"item\":\"pear\"}\n",
                Files.readString(object("json-plain", "orders_0_0.json")));
        List<String> lines = Files.readAllLines(object("json-schema", "orders_0_0.json"));
        assertEquals(2, lines.size());
        // The second line is checked at both ends: it opens with the struct schema and closes with
        // the schema name followed by the payload.
        assertTrue(lines.get(1).startsWith("{\"schema\":{\"type\":\"struct\""), lines.get(1));
        assertTrue(lines.get(1).endsWith("\"name\":\"Order\"},\"payload\":{\"id\":2,\"item\":\"pear\"}}"), lines.get(1));
    }

    @Test
    void writesNothingForTombstones() throws Exception {
        runTask(config("json-tombstone", PartitionWriterConfigDef.OUTPUT_WRITER_CONFIG, JsonPartitionWriter.class.getName(),
                        PartitionWriterConfigDef.OUTPUT_JSON_INCLUDE_SCHEMA_CONFIG, "false"),
                List.of(record(0, Schema.STRING_SCHEMA, "a"), record(1, null, null)),
                // a commit that saw only a tombstone
                List.of(record(2, null, null)),
                List.of(record(3, Schema.STRING_SCHEMA, "b")));

        // The tombstone at offset 1 adds nothing. The batch at offset 2 holds only a tombstone, so
        // "b" at offset 3 names the next object.
        assertEquals("\"a\"\n", Files.readString(object("json-tombstone", "orders_0_0.json")));
        assertEquals("\"b\"\n", Files.readString(object("json-tombstone", "orders_0_3.json")));
    }
}
