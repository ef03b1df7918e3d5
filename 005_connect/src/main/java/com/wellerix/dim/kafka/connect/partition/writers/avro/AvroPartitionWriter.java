package com.wellerix.dim.kafka.connect.partition.writers.avro;

import com.wellerix.dim.kafka.connect.converts.AvroConnectTranslator;
import com.wellerix.dim.kafka.connect.partition.writers.AbstractPartitionWriter;
import com.wellerix.dim.kafka.connect.partition.writers.PartitionWriterConfigDef;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.connect.sink.SinkRecord;

/**
 * Writes Avro container files in which every record shares one schema; a schema change after data
 * has been written commits the file and starts another.
 */
public class AvroPartitionWriter extends AbstractPartitionWriter {

    /**
     * True means values arrive already as Avro data (a GenericContainer, byte[] or String); false
     * means they are translated from Connect data.
     */
    private boolean isAvroPassThrough;
    // all records in the current file share this Avro schema
    private Schema avroSchema;
    private DataFileWriter<Object> dataFileWriter;
    private AvroConnectTranslator avroConnectTranslator;

    @Override
    public void configure(Map<String, ?> configs) {
        super.configure(configs);
        AbstractConfig avroConf = new AbstractConfig(PartitionWriterConfigDef.CONFIG_DEF, configs);
        // Defaults to true when the key is absent.
        isAvroPassThrough = avroConf.getBoolean(PartitionWriterConfigDef.OUTPUT_AVRO_PASSTHROUGH_CONFIG);
        avroConnectTranslator = new AvroConnectTranslator();
    }

    @Override
    public String extension() {
        return "avro";
    }

    @Override
    protected void postOpen() {
        // do nothing
    }

    @Override
    protected void doWrite(SinkRecord sinkRecord) throws IOException {
        if (sinkRecord.value() == null && (isAvroPassThrough || sinkRecord.valueSchema() == null)) {
            // a tombstone (a null value, in passthrough or without a schema) has no Avro datum;
            // like the other writers, write nothing for it
            return;
        }
        Schema incomingSchema = extractAvroSchema(sinkRecord);
        if (avroSchema != null && !incomingSchema.equals(avroSchema)) {
            // schema has changed after data was written: this forces a commit, which closes the
            // current file; its callback clears the schema, so the next file opens below.
            flush();
        }
        if (avroSchema == null) {
            // first record of a file: set up the writer with its schema
            avroSchema = incomingSchema;
            this.dataFileWriter = new DataFileWriter<>(new GenericDatumWriter<>(avroSchema));
            // create() writes the container header with the schema; appends are only valid after
            // it.
            dataFileWriter.create(avroSchema, super.outputStream);
        }

        dataFileWriter.append(extractAvroValue(sinkRecord));
    }

    @Override
    protected void postFlush() {
        // The next record's schema starts the next file, so a file never holds a header without
        // data, nor two headers.
        avroSchema = null;
    }

    @Override
    protected void doClose() throws IOException {
        // Null until the first record sets a schema, so closing an untouched writer does nothing.
        if (dataFileWriter != null) {
            dataFileWriter.close();
        }
    }

    private Schema extractAvroSchema(SinkRecord sinkRecord) {
        if (isAvroPassThrough) {
            // In passthrough, byte[] maps to the Avro bytes schema and String to the string
            // schema; any other value is cast to GenericContainer.
            if (sinkRecord.value() instanceof byte[]) {
                return SchemaBuilder.builder().bytesType();
            }

            if (sinkRecord.value() instanceof String) {
                return SchemaBuilder.builder().stringType();
            }

            GenericContainer genericContainer = (GenericContainer) sinkRecord.value();
            return genericContainer.getSchema();
        } else {
            return avroConnectTranslator.fromConnectSchema(sinkRecord.valueSchema());
        }
    }

    private Object extractAvroValue(SinkRecord sinkRecord) {
        if (isAvroPassThrough) {
            if (sinkRecord.value() instanceof byte[]) {
                // The generic Avro writer expects a ByteBuffer for the bytes type; wrap() shares
                // the array.
                return ByteBuffer.wrap((byte[]) sinkRecord.value());
            }
            return sinkRecord.value();
        } else {
            return avroConnectTranslator.fromConnectData(sinkRecord.valueSchema(), sinkRecord.value());
        }
    }
}
