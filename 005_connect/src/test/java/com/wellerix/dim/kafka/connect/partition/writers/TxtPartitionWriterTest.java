package com.wellerix.dim.kafka.connect.partition.writers;

import static com.wellerix.dim.kafka.connect.s3.S3ProxyServer.config;
import static com.wellerix.dim.kafka.connect.s3.S3ProxyServer.object;
import static com.wellerix.dim.kafka.connect.s3.S3ProxyServer.record;
import static com.wellerix.dim.kafka.connect.s3.S3ProxyServer.runTask;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.List;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.junit.jupiter.api.Test;

class TxtPartitionWriterTest {

    @Test
    void writesEachValueOnItsOwnLineOneFilePerCommit() throws Exception {
        Schema order = SchemaBuilder.struct().name("Order")
                .field("id", Schema.INT32_SCHEMA).field("item", Schema.STRING_SCHEMA).build();
        // config sets no writer here, yet the objects come out as .txt. Each value's text form is
        // written on its own line, and each list is one commit.
        runTask(config("txt"),
                List.of(record(5, order, new Struct(order).put("id", 1).put("item", "apple")),
                        record(6, Schema.STRING_SCHEMA, "plain"),
                        record(7, null, null)),
                List.of(record(8, Schema.STRING_SCHEMA, "later")));

        // A struct is written through its toString, and a string as it is. The tombstone at offset
        // 7 adds no line.
        assertEquals("Struct{id=1,item=apple}\nplain\n", Files.readString(object("txt", "orders_0_5.txt")));
        // The value after the commit at offset 8 goes to its own object named for that offset.
        assertEquals("later\n", Files.readString(object("txt", "orders_0_8.txt")));
    }
}
