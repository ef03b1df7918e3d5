/*
 * Defines and parses the connector's settings: the output-writer and storage definitions are
 * copied in first, then the S3 keys for credentials, endpoint, signing region, bucket, upload
 * buffer size and client factory are added. S3PartitionStorage builds one from the raw config map
 * to read the buffer size, client factory and bucket.
 */
package com.wellerix.dim.kafka.connect.s3;

import com.amazonaws.regions.Regions;
import com.wellerix.dim.kafka.connect.partition.writers.PartitionWriterConfigDef;
import com.wellerix.dim.kafka.connect.s3.aws.StandardAmazonS3ClientFactory;
import com.wellerix.dim.kafka.connect.storage.StorageConfigDef;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class S3SinkConnectorConfig extends AbstractConfig {

    /**
     * Defaults to null, so leaving it out does not fail parsing.
     */
    public static final String AWS_ACCESS_KEY_ID = "aws.access_key_id";
    /**
     * Also defaults to null, so leaving it out does not fail parsing.
     */
    public static final String AWS_SECRET_ACCESS_KEY = "aws.secret_access_key";
    /**
     * An alternate service endpoint to use instead of the default one.
     */
    public static final String AWS_S3_SERVICE_ENDPOINT = "aws.s3.service_endpoint";
    /**
     * Defaults to the SDK's default region name, which is also written into the key's
     * documentation.
     */
    public static final String AWS_S3_SIGNING_REGION = "aws.s3.signing_region";

    /**
     * Defined without a default, so parsing a map that lacks it throws a ConfigException;
     * package-private, and read by S3PartitionStorage.
     */
    static final String AWS_S3_BUCKET = "aws.s3.bucket";
    /**
     * S3PartitionStorage uses this value as the exact size of each non-final part and rejects
     * values below FIVE_MEG.
     */
    static final String AWS_S3_UPLOAD_BUFFER_SIZE = "aws.s3.upload_buffer_size";
    /**
     * Parsed as a class; S3PartitionStorage instantiates it through getConfiguredInstance and
     * takes its client.
     */
    static final String AWS_S3_CLIENT_FACTORY_CONFIG = "aws.s3.client.factory";
    /**
     * 2^20 × 5 = 5,242,880 bytes, which is both the default and the lower bound of the upload
     * buffer size.
     */
    static final int FIVE_MEG = (int) (Math.pow(2, 20) * 5);

    /**
     * The current version.
     */
    private static final String VERSION = "0.0.1-SNAPSHOT";
    /**
     * The Kafka Connect configuration definition for this connector.
     */
    private static final ConfigDef CONFIG_DEF = new ConfigDef();
    static {
        // configKeys() and groups() return the ConfigDef's own collections, so writing into them
        // adds the writer keys without calling define(); if a copied key were defined again below,
        // define() would throw because the key is defined twice.
        CONFIG_DEF.configKeys().putAll(PartitionWriterConfigDef.CONFIG_DEF.configKeys());
        CONFIG_DEF.groups().addAll(PartitionWriterConfigDef.CONFIG_DEF.groups());

        // The storage keys and groups join in the same way, after the writer keys.
        CONFIG_DEF.configKeys().putAll(StorageConfigDef.CONFIG_DEF.configKeys());
        CONFIG_DEF.groups().addAll(StorageConfigDef.CONFIG_DEF.groups());


        // The S3 keys form their own group, added after the copied groups.
        String group = "S3";
        CONFIG_DEF
                .define(AWS_ACCESS_KEY_ID,
                        ConfigDef.Type.STRING,
                        null,
                        ConfigDef.Importance.HIGH,
                        "the AWS access key ID used to obtain an S3Client.",
                        group,
                        0, ConfigDef.Width.SHORT,
                        "AWS Access Key ID")
                .define(AWS_SECRET_ACCESS_KEY,
                        ConfigDef.Type.STRING,
                        null,
                        ConfigDef.Importance.HIGH,
                        "the AWS secret access key used to obtain an S3Client",
                        group,
                        1, ConfigDef.Width.SHORT,
                        "AWS Secret Access Key")
                .define(AWS_S3_SERVICE_ENDPOINT,
                        ConfigDef.Type.STRING,
                        null,
                        ConfigDef.Importance.MEDIUM,
                        "an alternate service endpoint to use over the default.",
                        group,
                        2, ConfigDef.Width.MEDIUM,
                        "AWS Local S3 Implementation Host")
                .define(AWS_S3_SIGNING_REGION,
                        ConfigDef.Type.STRING,
                        Regions.DEFAULT_REGION.getName(),
                        ConfigDef.Importance.MEDIUM,
                        "the AWS region where we'll write our data. " +
                                "Default is " + Regions.DEFAULT_REGION.getName(),
                        group,
                        3, ConfigDef.Width.SHORT,
                        "AWS S3 Region")
                .define(AWS_S3_BUCKET,
                        ConfigDef.Type.STRING,
                        ConfigDef.Importance.HIGH,
                        "the AWS S3 bucket where we'll write our data. Required.",
                        group,
                        4, ConfigDef.Width.SHORT,
                        "AWS S3 Bucket")
                .define(AWS_S3_UPLOAD_BUFFER_SIZE,
                        ConfigDef.Type.INT,
                        FIVE_MEG,
                        ConfigDef.Importance.MEDIUM,
                        "the size of the upload buffer for each part file. Default is " + FIVE_MEG,
                        group,
                        4, ConfigDef.Width.SHORT,
                        "AWS S3 Bucket")
                .define(AWS_S3_CLIENT_FACTORY_CONFIG,
                        ConfigDef.Type.CLASS,
                        StandardAmazonS3ClientFactory.class,
                        ConfigDef.Importance.HIGH,
                        "the factory class used to create the underlying AmazonS3 client",
                        group,
                        5, ConfigDef.Width.SHORT,
                        "AWS S3 Client Factory class");
    }

    /**
     * doLog chooses whether AbstractConfig logs the parsed values.
     */
    public S3SinkConnectorConfig(Map<?, ?> originals, boolean doLog) {
        super(CONFIG_DEF, originals, doLog);
    }

    /**
     * Logs the parsed values, which is AbstractConfig's default.
     */
    public S3SinkConnectorConfig(Map<?, ?> originals) {
        super(CONFIG_DEF, originals);
    }

    /**
     * Static, so the version can be read without parsing a config.
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * Gives package-private access to the whole merged definition, copied writer and storage keys
     * included.
     */
    static ConfigDef getConfigDef() {
        return CONFIG_DEF;
    }
}
