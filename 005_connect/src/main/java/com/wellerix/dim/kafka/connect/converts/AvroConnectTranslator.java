/*
 * Maps Connect schemas and values to Avro schemas and generic data by walking both recursively in
 * the same shape. fromConnectData first rebuilds the Avro schema from the Connect schema, then
 * walks the value alongside it, so the datum's layout always follows the schema. Logical types are
 * recognised by schema name before the plain type switch. Optional schemas become a union with
 * null first. Required string-keyed maps become Avro maps, and any other map becomes an array of
 * key/value records. Nested record names are built from the parent record name plus the field
 * path, and no state is kept between calls.
 */
package com.wellerix.dim.kafka.connect.converts;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.JsonProperties;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.kafka.connect.data.Date;
import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Time;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.errors.DataException;

/**
 * Translates Connect schemas and data into Avro schemas and generic data, for the Avro writer when
 * it is handed Connect data rather than Avro data. The translation is fixed by the Connect schema
 * alone, so equal Connect schemas give equal Avro schemas.
 */
public class AvroConnectTranslator {

    /**
     * Record name of a struct whose Connect schema has no name; nested records append their path.
     */
    private static final String DEFAULT_RECORD_NAME = "ConnectDefault";
    /**
     * Connect decimals carry only a scale, while Avro decimals also need a precision.
     */
    private static final int DEFAULT_DECIMAL_PRECISION = 38;

    /**
     * The Avro schema for a Connect schema: structs become records, optional schemas a union of
     * null and the value's type.
     */
    public Schema fromConnectSchema(org.apache.kafka.connect.data.Schema schema) {
        // A null schema means schemaless Connect data, which has no Avro form, so it is refused
        // rather than guessed.
        if (schema == null) {
            throw new DataException("the Avro writer needs a value schema to translate Connect data");
        }
        // The default name is used only if the top-level struct has no name of its own. Nested
        // names get suffixes appended to whichever name is in use.
        return toAvroSchema(schema, DEFAULT_RECORD_NAME);
    }

    /**
     * The Avro generic datum for a Connect value, matching fromConnectSchema(schema).
     */
    public Object fromConnectData(org.apache.kafka.connect.data.Schema schema, Object value) {
        // The schema is rebuilt on every call. Because it depends only on the Connect schema, it
        // equals what fromConnectSchema returned for an equal schema, and the datum fits it.
        return toAvroData(schema, fromConnectSchema(schema), value);
    }

    /**
     * Every nesting level passes through here, so fields, array items, map keys and map values
     * that are optional all get the same null-first union.
     */
    private Schema toAvroSchema(org.apache.kafka.connect.data.Schema schema, String defaultName) {
        Schema avroSchema = toRequiredAvroSchema(schema, defaultName);
        if (schema.isOptional()) {
            // null comes first, so a null field default fits the union
            return Schema.createUnion(Schema.create(Schema.Type.NULL), avroSchema);
        }
        return avroSchema;
    }

    private Schema toRequiredAvroSchema(org.apache.kafka.connect.data.Schema schema, String defaultName) {
        String logicalName = schema.name();
        // Logical types must be checked before the switch, because their underlying Connect types
        // (bytes, int32, int64) would otherwise become plain Avro types and lose their meaning.
        if (Decimal.LOGICAL_NAME.equals(logicalName)) {
            // Integer.parseInt throws NumberFormatException if the scale parameter is missing or
            // not a number.
            int scale = Integer.parseInt(schema.parameters().get(Decimal.SCALE_FIELD));
            // Avro requires scale ≤ precision, so precision is the larger of 38 and the scale. For
            // example, scale 2 gives decimal(38,2) and scale 40 gives decimal(40,40).
            return LogicalTypes.decimal(Math.max(DEFAULT_DECIMAL_PRECISION, scale), scale)
                    .addToSchema(Schema.create(Schema.Type.BYTES));
        } else if (Date.LOGICAL_NAME.equals(logicalName)) {
            return LogicalTypes.date().addToSchema(Schema.create(Schema.Type.INT));
        } else if (Time.LOGICAL_NAME.equals(logicalName)) {
            return LogicalTypes.timeMillis().addToSchema(Schema.create(Schema.Type.INT));
        } else if (Timestamp.LOGICAL_NAME.equals(logicalName)) {
            return LogicalTypes.timestampMillis().addToSchema(Schema.create(Schema.Type.LONG));
        }

        switch (schema.type()) {
            // Avro has no 8- or 16-bit integers, so these widen to int. toAvroData converts the
            // Byte or Short values to Integer to match.
            case INT8:
            case INT16:
            case INT32:
                return Schema.create(Schema.Type.INT);
            case INT64:
                return Schema.create(Schema.Type.LONG);
            case FLOAT32:
                return Schema.create(Schema.Type.FLOAT);
            case FLOAT64:
                return Schema.create(Schema.Type.DOUBLE);
            case BOOLEAN:
                return Schema.create(Schema.Type.BOOLEAN);
            case STRING:
                return Schema.create(Schema.Type.STRING);
            case BYTES:
                return Schema.create(Schema.Type.BYTES);
            case ARRAY:
                return Schema.createArray(toAvroSchema(schema.valueSchema(), defaultName + "_item"));
            case MAP:
                Schema valueSchema = toAvroSchema(schema.valueSchema(), defaultName + "_value");
                // An optional string key cannot be an Avro map key either, so it also takes the
                // entry-array route below.
                if (schema.keySchema().type() == org.apache.kafka.connect.data.Schema.Type.STRING
                        && !schema.keySchema().isOptional()) {
                    return Schema.createMap(valueSchema);
                }
                // Avro map keys are strings, so other keys become an array of key/value records
                Schema entrySchema = Schema.createRecord(defaultName + "_entry", null, null, false, Arrays.asList(
                        new Schema.Field("key", toAvroSchema(schema.keySchema(), defaultName + "_key")),
                        new Schema.Field("value", valueSchema)));
                // Entry record names extend the path. For example, the field names in shop.Order
                // yields an entry record named Order_names_entry in namespace shop.
                return Schema.createArray(entrySchema);
            case STRUCT:
                // A dotted Connect name splits into Avro namespace and name, so "shop.Order" gives
                // namespace shop. An unnamed nested struct takes its path name, for example
                // "shop.Order_address".
                String recordName = schema.name() != null ? schema.name() : defaultName;
                List<Schema.Field> fields = new ArrayList<>();
                for (Field field : schema.fields()) {
                    // Optional fields default to JSON null, which the null-first union accepts. A
                    // null here means a required field gets no default.
                    Object defaultValue = field.schema().isOptional() ? JsonProperties.NULL_VALUE : null;
                    fields.add(new Schema.Field(field.name(),
                            toAvroSchema(field.schema(), recordName + "_" + field.name()),
                            field.schema().doc(), defaultValue));
                }
                return Schema.createRecord(recordName, schema.doc(), null, false, fields);
            default:
                throw new DataException("no Avro schema for the Connect type " + schema.type());
        }
    }

    private Object toAvroData(org.apache.kafka.connect.data.Schema schema, Schema avroSchema, Object value) {
        if (value == null) {
            // the Avro writer rejects a null where the schema is not optional
            return null;
        }
        if (avroSchema.getType() == Schema.Type.UNION) {
            // an optional value is written through the union's non-null branch
            avroSchema = avroSchema.getTypes().get(1);
        }

        String logicalName = schema.name();
        if (Decimal.LOGICAL_NAME.equals(logicalName)) {
            // Decimal.fromLogical gives the unscaled big-endian two's-complement bytes that Avro's
            // decimal-on-bytes expects. For example, 12.34 at scale 2 becomes the bytes of 1234.
            // The bytes are wrapped because Avro's generic bytes are ByteBuffers.
            return ByteBuffer.wrap(Decimal.fromLogical(schema, (BigDecimal) value));
        } else if (Date.LOGICAL_NAME.equals(logicalName)) {
            // Date becomes whole days since the epoch as an int, so 3 × 86,400,000 ms gives 3.
            // Time becomes milliseconds of the day as an int, and Timestamp becomes epoch
            // milliseconds as a long.
            return Date.fromLogical(schema, (java.util.Date) value);
        } else if (Time.LOGICAL_NAME.equals(logicalName)) {
            return Time.fromLogical(schema, (java.util.Date) value);
        } else if (Timestamp.LOGICAL_NAME.equals(logicalName)) {
            return Timestamp.fromLogical(schema, (java.util.Date) value);
        }

        switch (schema.type()) {
            case INT8:
            case INT16:
                // Byte and Short are widened to Integer to match the Avro int chosen for these
                // types; for example, (short) 7 becomes 7.
                return ((Number) value).intValue();
            case BYTES:
                // A byte array is wrapped as a ByteBuffer for Avro bytes, and a value that is
                // already a ByteBuffer passes through unchanged.
                return value instanceof byte[] ? ByteBuffer.wrap((byte[]) value) : value;
            case ARRAY:
                Collection<?> elements = (Collection<?>) value;
                // avroSchema here is the array schema, already taken out of any union, so items
                // are translated against its element type.
                GenericData.Array<Object> array = new GenericData.Array<>(elements.size(), avroSchema);
                for (Object element : elements) {
                    array.add(toAvroData(schema.valueSchema(), avroSchema.getElementType(), element));
                }
                return array;
            case MAP:
                Map<?, ?> map = (Map<?, ?>) value;
                // The branch follows the Avro schema built for this map, so data obeys the same
                // required-string-key rule as toRequiredAvroSchema.
                if (avroSchema.getType() == Schema.Type.MAP) {
                    Map<String, Object> avroMap = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> entry : map.entrySet()) {
                        // The String cast holds only because this branch is reached for required
                        // string keys.
                        avroMap.put((String) entry.getKey(),
                                toAvroData(schema.valueSchema(), avroSchema.getValueType(), entry.getValue()));
                    }
                    return avroMap;
                }
                Schema entrySchema = avroSchema.getElementType();
                // Each entry becomes one key/value record, in the Connect map's iteration order,
                // with key and value translated against the record's field schemas.
                GenericData.Array<Object> entries = new GenericData.Array<>(map.size(), avroSchema);
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    GenericData.Record record = new GenericData.Record(entrySchema);
                    record.put("key", toAvroData(schema.keySchema(), entrySchema.getField("key").schema(), entry.getKey()));
                    record.put("value", toAvroData(schema.valueSchema(), entrySchema.getField("value").schema(), entry.getValue()));
                    entries.add(record);
                }
                return entries;
            case STRUCT:
                Struct struct = (Struct) value;
                GenericData.Record record = new GenericData.Record(avroSchema);
                for (Field field : schema.fields()) {
                    // Field schemas are looked up by name in the record built from this same
                    // Connect schema, so every Connect field has a matching Avro field. An absent
                    // optional value reaches the null check at the top and stays null.
                    record.put(field.name(),
                            toAvroData(field.schema(), avroSchema.getField(field.name()).schema(), struct.get(field)));
                }
                return record;
            default:
                // INT32, INT64, FLOAT32, FLOAT64, BOOLEAN and STRING values are Avro's as they are
                return value;
        }
    }
}
