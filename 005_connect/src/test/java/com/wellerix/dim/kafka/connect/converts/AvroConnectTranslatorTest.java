/*
 * Checks AvroConnectTranslator against one struct that uses each supported kind: int16, an
 * optional string, decimal, date, time, timestamp, an array, string- and int-keyed maps, an
 * optional unnamed nested struct, and bytes. One test compares the schema to a hand-written Avro
 * schema and checks that repeat translations are equal. Another writes translated data with Avro's
 * binary writer and reads it back with the same schema. The last checks that data without a schema
 * is refused.
 */
package com.wellerix.dim.kafka.connect.converts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.avro.Conversions;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.kafka.connect.data.Date;
import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Time;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.errors.DataException;
import org.junit.jupiter.api.Test;

class AvroConnectTranslatorTest {

    /**
     * The nested struct is unnamed and optional, so it should get the path name Order_address
     * inside a null-first union with a null default.
     */
    private static final Schema ADDRESS = SchemaBuilder.struct().field("city", Schema.STRING_SCHEMA).optional().build();

    /**
     * A fresh, equal schema is built on each call, so comparisons cover separate schema objects
     * rather than one reused instance.
     */
    private static Schema order() {
        return SchemaBuilder.struct().name("shop.Order")
                .field("id", Schema.INT16_SCHEMA)
                .field("note", Schema.OPTIONAL_STRING_SCHEMA)
                .field("price", Decimal.schema(2))
                .field("day", Date.SCHEMA)
                .field("at", Time.SCHEMA)
                .field("stamp", Timestamp.SCHEMA)
                .field("tags", SchemaBuilder.array(Schema.STRING_SCHEMA).build())
                .field("counts", SchemaBuilder.map(Schema.STRING_SCHEMA, Schema.INT64_SCHEMA).build())
                .field("names", SchemaBuilder.map(Schema.INT32_SCHEMA, Schema.STRING_SCHEMA).build())
                .field("address", ADDRESS)
                .field("raw", Schema.BYTES_SCHEMA)
                .build();
    }

    @Test
    void translatesEqualSchemasToEqualAvroSchemas() {
        AvroConnectTranslator translator = new AvroConnectTranslator();
        // The expected schema shows each rule at work: int16 becomes int, decimal precision is 38
        // by default, the int-keyed map becomes an array of Order_names_entry records, and the
        // nested records inherit the namespace shop.
        org.apache.avro.Schema expected = new org.apache.avro.Schema.Parser().parse("{\"type\":\"record\","
                + "\"name\":\"Order\",\"namespace\":\"shop\",\"fields\":["
                + "{\"name\":\"id\",\"type\":\"int\"},"
                + "{\"name\":\"note\",\"type\":[\"null\",\"string\"],\"default\":null},"
                + "{\"name\":\"price\",\"type\":{\"type\":\"bytes\",\"logicalType\":\"decimal\",\"precision\":38,\"scale\":2}},"
                + "{\"name\":\"day\",\"type\":{\"type\":\"int\",\"logicalType\":\"date\"}},"
                + "{\"name\":\"at\",\"type\":{\"type\":\"int\",\"logicalType\":\"time-millis\"}},"
                + "{\"name\":\"stamp\",\"type\":{\"type\":\"long\",\"logicalType\":\"timestamp-millis\"}},"
                + "{\"name\":\"tags\",\"type\":{\"type\":\"array\",\"items\":\"string\"}},"
                + "{\"name\":\"counts\",\"type\":{\"type\":\"map\",\"values\":\"long\"}},"
                + "{\"name\":\"names\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"Order_names_entry\","
                + "\"fields\":[{\"name\":\"key\",\"type\":\"int\"},{\"name\":\"value\",\"type\":\"string\"}]}}},"
                + "{\"name\":\"address\",\"type\":[\"null\",{\"type\":\"record\",\"name\":\"Order_address\","
                + "\"fields\":[{\"name\":\"city\",\"type\":\"string\"}]}],\"default\":null},"
                + "{\"name\":\"raw\",\"type\":\"bytes\"}]}");

        assertEquals(expected, translator.fromConnectSchema(order()));
        // Translating two separately built but equal schemas gives equal results, showing the
        // derived names are deterministic.
        assertEquals(translator.fromConnectSchema(order()), translator.fromConnectSchema(order()));
    }

    @Test
    void translatesDataThatAvroWritesAndReadsBack() throws Exception {
        // note is left unset, so the optional-null path is exercised, and the read-back below
        // expects null.
        Struct value = new Struct(order())
                .put("id", (short) 7)
                .put("price", new BigDecimal("12.34"))
                .put("day", new java.util.Date(3 * 86_400_000L))
                .put("at", new java.util.Date(1_000L))
                .put("stamp", new java.util.Date(1_234_567L))
                .put("tags", List.of("a", "b"))
                .put("counts", Map.of("x", 2L))
                .put("names", Map.of(1, "one"))
                .put("address", new Struct(ADDRESS).put("city", "Oslo"))
                .put("raw", new byte[] {1, 2});
        AvroConnectTranslator translator = new AvroConnectTranslator();
        org.apache.avro.Schema schema = translator.fromConnectSchema(value.schema());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(bytes, null);
        // Encoding with GenericDatumWriter and decoding with the same schema shows the translated
        // datum conforms to the schema, not merely that it can be built.
        new GenericDatumWriter<>(schema).write(translator.fromConnectData(value.schema(), value), encoder);
        encoder.flush();
        GenericRecord read = new GenericDatumReader<GenericRecord>(schema)
                .read(null, DecoderFactory.get().binaryDecoder(bytes.toByteArray(), null));

        assertEquals(7, read.get("id"));
        assertNull(read.get("note"));
        org.apache.avro.Schema price = schema.getField("price").schema();
        // The decimal comes back as bytes. Decoding them with the field's decimal logical type
        // turns the unscaled 1234 at scale 2 back into 12.34.
        assertEquals(new BigDecimal("12.34"),
                new Conversions.DecimalConversion().fromBytes((ByteBuffer) read.get("price"), price, price.getLogicalType()));
        // 3 × 86,400,000 ms is day 3, the time stays 1,000 ms into the day, and the timestamp
        // stays 1,234,567 epoch milliseconds as a long.
        assertEquals(3, read.get("day"));
        assertEquals(1_000, read.get("at"));
        assertEquals(1_234_567L, read.get("stamp"));
        assertEquals("[a, b]", read.get("tags").toString());
        assertEquals("{x=2}", read.get("counts").toString());
        // The int-keyed map comes back as an array of key/value records rather than as an Avro
        // map.
        assertEquals("[{\"key\": 1, \"value\": \"one\"}]", read.get("names").toString());
        assertEquals("{\"city\": \"Oslo\"}", read.get("address").toString());
        assertEquals(ByteBuffer.wrap(new byte[] {1, 2}), read.get("raw"));
    }

    @Test
    void refusesDataWithoutASchema() {
        // A null schema throws DataException before the value is looked at.
        assertThrows(DataException.class, () -> new AvroConnectTranslator().fromConnectData(null, "schemaless"));
    }
}
