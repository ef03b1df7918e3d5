package com.wellerix.dim.kafka.connect.partition.writers.json;

import com.wellerix.dim.kafka.connect.partition.writers.AbstractPartitionWriter;
import com.wellerix.dim.kafka.connect.partition.writers.PartitionWriterConfigDef;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.json.JsonConverterConfig;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.storage.ConverterConfig;
import org.apache.kafka.connect.storage.ConverterType;

/**
 * Writes one JSON document per record value, each followed by the platform line separator.
 */
public class JsonPartitionWriter extends AbstractPartitionWriter {

    private JsonConverter jsonConverter;

    public JsonPartitionWriter() {
        super();
        // Built once here so configure() only has to set its options.
        this.jsonConverter = new JsonConverter();
    }

    @Override
    public void configure(Map<String, ?> configs) {
        super.configure(configs);

        AbstractConfig jsonConf = new AbstractConfig(PartitionWriterConfigDef.CONFIG_DEF, configs);
        boolean jsonIsWithSchema = jsonConf.getBoolean(PartitionWriterConfigDef.OUTPUT_JSON_INCLUDE_SCHEMA_CONFIG);

        Map<String, Object> jsonConfigMap = new HashMap<>();
        // Configured as a value converter; schemas.enable follows output.json.schema.included, so
        // true wraps schema and payload in an envelope.
        jsonConfigMap.put(ConverterConfig.TYPE_CONFIG, ConverterType.VALUE.getName());
        jsonConfigMap.put(JsonConverterConfig.SCHEMAS_ENABLE_CONFIG, jsonIsWithSchema);

        jsonConverter.configure(jsonConfigMap);
    }

    @Override
    public String extension() {
        return "json";
    }

    @Override
    protected void postOpen() {
        // do nothing
    }

    @Override
    protected void doWrite(SinkRecord sinkRecord) throws IOException {
        // Only the value is written; the topic is passed because the converter takes it.
        byte[] valueBytes = jsonConverter.fromConnectData(sinkRecord.topic(), sinkRecord.valueSchema(), sinkRecord.value());
        if (valueBytes == null) {
            // A null value without a schema (e.g. a tombstone) has no JSON document to write.
            return;
        }
        outputStream.write(valueBytes);
        // this will automatically write the newline character according to the
        // system where this code is run (e.g. \r\n for Windows, \n for Linux/MacOS)
        outputStream.write(System.lineSeparator().getBytes());
    }

    @Override
    protected void postFlush() {
        // do nothing
    }

    @Override
    protected void doClose() {
        // do nothing
    }
}
