/*
 * Checks the S3 sink's settings in two ways. The connector's validate reports an error per setting
 * without throwing, and its results are collected into a map keyed by setting name. Building
 * S3SinkConnectorConfig directly throws when a required value is missing. The tests cover which
 * settings are required, which defaults apply, and which writer options are shown for each writer
 * class.
 */
package com.wellerix.dim.kafka.connect.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellerix.dim.kafka.connect.partition.writers.PartitionWriterConfigDef;
import com.wellerix.dim.kafka.connect.partition.writers.avro.AvroPartitionWriter;
import com.wellerix.dim.kafka.connect.partition.writers.json.JsonPartitionWriter;
import com.wellerix.dim.kafka.connect.partition.writers.txt.TxtPartitionWriter;
import com.wellerix.dim.kafka.connect.s3.aws.StandardAmazonS3ClientFactory;
import com.wellerix.dim.kafka.connect.storage.StorageConfigDef;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.ConfigValue;
import org.junit.jupiter.api.Test;

class S3SinkConnectorConfigTest {

    /**
     * Collectors.toMap throws on a duplicate key, so a setting reported twice would fail the test
     * here.
     */
    private static Map<String, ConfigValue> validate(Map<String, String> config) {
        return new S3SinkConnector().validate(config).configValues().stream()
                .collect(Collectors.toMap(ConfigValue::name, Function.identity()));
    }

    @Test
    void requiresStorageAndBucketAndDefaultsTheRest() {
        // The definition declares exactly these three groups, in this order.
        assertEquals(List.of("Output", "Storage", "S3"), S3SinkConnectorConfig.getConfigDef().groups());

        // With an empty map, the storage class and the bucket each carry an error. The writer
        // setting has none because it has a default, TxtPartitionWriter, which is checked below.
        Map<String, ConfigValue> values = validate(Map.of());
        assertFalse(values.get(StorageConfigDef.OUTPUT_STORAGE_CONFIG).errorMessages().isEmpty());
        assertFalse(values.get(S3SinkConnectorConfig.AWS_S3_BUCKET).errorMessages().isEmpty());
        assertTrue(values.get(PartitionWriterConfigDef.OUTPUT_WRITER_CONFIG).errorMessages().isEmpty());
        // Validation only reports, but the constructor throws, and its message must name the
        // missing bucket setting.
        ConfigException missingBucket = assertThrows(ConfigException.class, () -> new S3SinkConnectorConfig(
                Map.of(StorageConfigDef.OUTPUT_STORAGE_CONFIG, S3PartitionStorage.class.getName())));
        assertTrue(missingBucket.getMessage().contains(S3SinkConnectorConfig.AWS_S3_BUCKET));

        // S3ProxyServer.config supplies the storage class, keys, endpoint, region and bucket but
        // no writer, buffer size or client factory, so the three values asserted next are
        // defaults.
        S3SinkConnectorConfig config = new S3SinkConnectorConfig(S3ProxyServer.config("bucket"));
        assertEquals(TxtPartitionWriter.class, config.getClass(PartitionWriterConfigDef.OUTPUT_WRITER_CONFIG));
        assertEquals(S3SinkConnectorConfig.FIVE_MEG, config.getInt(S3SinkConnectorConfig.AWS_S3_UPLOAD_BUFFER_SIZE));
        assertEquals(StandardAmazonS3ClientFactory.class,
                config.getClass(S3SinkConnectorConfig.AWS_S3_CLIENT_FACTORY_CONFIG));
    }

    @Test
    void showsOnlyTheChosenWritersOptions() {
        String json = PartitionWriterConfigDef.OUTPUT_JSON_INCLUDE_SCHEMA_CONFIG;
        String avro = PartitionWriterConfigDef.OUTPUT_AVRO_PASSTHROUGH_CONFIG;
        // Only the writer class is set for each case. The JSON include-schema option must be
        // visible just for the JSON writer, and the Avro passthrough option just for the Avro
        // writer, so the text writer shows neither.
        for (Class<?> writer : List.of(TxtPartitionWriter.class, JsonPartitionWriter.class, AvroPartitionWriter.class)) {
            Map<String, ConfigValue> values = validate(Map.of(PartitionWriterConfigDef.OUTPUT_WRITER_CONFIG, writer.getName()));
            assertEquals(writer == JsonPartitionWriter.class, values.get(json).visible(), writer + " " + json);
            assertEquals(writer == AvroPartitionWriter.class, values.get(avro).visible(), writer + " " + avro);
        }
    }
}
