package com.wellerix.dim.kafka.connect.storage;

import org.apache.kafka.common.config.ConfigDef;

/**
 * Utility class containing the exact definitions of the Storage config entries.
 */
public final class StorageConfigDef {

    // the output storage class name config (FQCN of a subclass of PartitionStorage)
    public static final String OUTPUT_STORAGE_CONFIG = "output.storage";

    // the CONFIG_DEF that defines all the storage config properties.
    public static final ConfigDef CONFIG_DEF;

    static {
        // Built once at class load. The CLASS type makes parsing resolve the value to a Class, and
        // since no default is given, the key is required.
        CONFIG_DEF = new ConfigDef();
        final String group = "Storage";
        // The group, order 1, width and display name only affect how the setting is documented and
        // displayed.
        CONFIG_DEF
                .define(OUTPUT_STORAGE_CONFIG,
                        ConfigDef.Type.CLASS,
                        ConfigDef.Importance.HIGH,
                        "the output storage which determines the type of underlying storage."
                                + "The value of this property should be the FQCN of a class "
                                + "that implements the PartitionStorage interface.",
                        group,
                        1,
                        ConfigDef.Width.MEDIUM,
                        "Output Storage Class");
    }

}
