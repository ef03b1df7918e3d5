/*
 * Declares the output settings shared by the partition writers: which writer class to use, whether
 * JSON output wraps schema and value together, and whether Avro runs in passthrough mode. The two
 * boolean settings carry recommenders that report them as visible only when output.writer names
 * the matching writer class. The writers' configure methods read their values through this
 * definition, and the S3 connector config copies its keys and groups into its own.
 */
package com.wellerix.dim.kafka.connect.partition.writers;

import com.wellerix.dim.kafka.connect.partition.writers.avro.AvroPartitionWriter;
import com.wellerix.dim.kafka.connect.partition.writers.json.JsonPartitionWriter;
import com.wellerix.dim.kafka.connect.partition.writers.txt.TxtPartitionWriter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

public class PartitionWriterConfigDef {

    /**
     * Typed as CLASS, so the parsed value is a Class object that can be compared against writer
     * classes directly; it defaults to the text writer.
     */
    public static final String OUTPUT_WRITER_CONFIG = "output.writer";
    /**
     * Default true; JsonPartitionWriter passes it on as the schemas-enabled setting of its
     * JsonConverter.
     */
    public static final String OUTPUT_JSON_INCLUDE_SCHEMA_CONFIG = "output.json.schema.included";
    /**
     * Default true; AvroPartitionWriter uses it to choose between taking record values as Avro
     * data and translating them from Connect data.
     */
    public static final String OUTPUT_AVRO_PASSTHROUGH_CONFIG = "output.avro.passthrough.enabled";

    /**
     * Filled once by the static block below; S3SinkConnectorConfig copies its keys and groups when
     * that class loads.
     */
    public static final ConfigDef CONFIG_DEF = new ConfigDef();

    static {
        // All three keys share this group, with orders 0, 2 and 3 within it.
        String group = "Output";
        CONFIG_DEF
                .define(OUTPUT_WRITER_CONFIG,
                        ConfigDef.Type.CLASS,
                        TxtPartitionWriter.class,
                        ConfigDef.Importance.HIGH,
                        "the output file writer which determines the type of file to be written to HDFS cluster. " +
                                "The value of this property should be the FQCN of a class that implements the PartitionWriter interface.",
                        group,
                        0, ConfigDef.Width.MEDIUM,
                        "Output Writer Class")
                .define(OUTPUT_JSON_INCLUDE_SCHEMA_CONFIG,
                        ConfigDef.Type.BOOLEAN,
                        true,
                        ConfigDef.Importance.MEDIUM,
                        "wrap the JSON representation of both the schema and value in an envelope if " +
                                "true; otherwise, only output the JSON representation of the value",
                        group,
                        2, ConfigDef.Width.SHORT,
                        "JSON Writer Schema Included",
                        Collections.singletonList(OUTPUT_WRITER_CONFIG),
                        new ConfigDef.Recommender() {
                            @Override
                            public List<Object> validValues(String name, Map<String, Object> parsedConfig) {
                                // Both boolean values are offered as choices, whichever writer is
                                // configured.
                                return Arrays.asList(true, false);
                            }

                            @Override
                            public boolean visible(String name, Map<String, Object> parsedConfig) {
                                // Reference comparison of Class objects: the setting is visible
                                // only when output.writer parsed to exactly JsonPartitionWriter,
                                // so a subclass of that writer gets false here.
                                return parsedConfig.get(OUTPUT_WRITER_CONFIG) == JsonPartitionWriter.class;
                            }
                        })
                .define(OUTPUT_AVRO_PASSTHROUGH_CONFIG,
                        ConfigDef.Type.BOOLEAN,
                        true,
                        ConfigDef.Importance.HIGH,
                        "this property has to be set same as the passthrough mode of the Avro converter in use to " +
                                "consume from the source Kafka topic",
                        group,
                        3, ConfigDef.Width.SHORT,
                        "Avro Writer Passthrough Mode",
                        Collections.singletonList(OUTPUT_WRITER_CONFIG),
                        new ConfigDef.Recommender() {
                            @Override
                            public List<Object> validValues(String name, Map<String, Object> parsedConfig) {
                                return Arrays.asList(true, false);
                            }

                            @Override
                            public boolean visible(String name, Map<String, Object> parsedConfig) {
                                // Same exact-class test, for the Avro writer.
                                return parsedConfig.get(OUTPUT_WRITER_CONFIG) == AvroPartitionWriter.class;
                            }
		        });
    }
}
