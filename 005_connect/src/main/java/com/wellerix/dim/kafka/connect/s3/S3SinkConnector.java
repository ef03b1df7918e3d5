package com.wellerix.dim.kafka.connect.s3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.sink.SinkConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connector Kafka Connect loads: it checks the settings and hands the same settings to each
 * S3SinkTask.
 */
public class S3SinkConnector extends SinkConnector {

    private static final Logger LOG = LoggerFactory.getLogger(S3SinkConnector.class);
    // the connector configs, handed on to every task
    private Map<String, String> configProperties;

    @Override
    public String version() {
        return S3SinkConnectorConfig.getVersion();
    }

    @Override
    public void start(Map<String, String> map) {
        Objects.requireNonNull(map, "map is null");
        // Parsing throws a ConfigException for a missing or invalid key before any task starts.
        new S3SinkConnectorConfig(map, false);
        configProperties = new HashMap<>(map);
        LOG.info("S3 sink connector started");
    }

    @Override
    public Class<? extends Task> taskClass() {
        return S3SinkTask.class;
    }

    @Override
    public List<Map<String, String>> taskConfigs(int maxTasks) {
        // Every task gets the same settings; Connect spreads the topic partitions among them.
        List<Map<String, String>> taskConfigs = new ArrayList<>();
        for (int i = 0; i < maxTasks; i++) {
            taskConfigs.add(new HashMap<>(configProperties));
        }
        return taskConfigs;
    }

    @Override
    public void stop() {
        LOG.info("S3 sink connector stopped");
    }

    @Override
    public ConfigDef config() {
        return S3SinkConnectorConfig.getConfigDef();
    }
}
