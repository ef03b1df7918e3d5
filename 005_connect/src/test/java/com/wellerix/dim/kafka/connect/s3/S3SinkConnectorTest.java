/*
 * Checks that the S3 sink connector refuses to start without a bucket, and that otherwise it hands
 * each requested task a map equal to its own settings.
 */
package com.wellerix.dim.kafka.connect.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.junit.jupiter.api.Test;

class S3SinkConnectorTest {

    @Test
    void handsEachTaskTheConnectorSettings() {
        Map<String, String> config = S3ProxyServer.config("bucket");
        S3SinkConnector connector = new S3SinkConnector();
        connector.start(config);

        assertEquals(S3SinkTask.class, connector.taskClass());
        // For three tasks there are three maps equal to the input; assertEquals compares contents,
        // not identity.
        assertEquals(List.of(config, config, config), connector.taskConfigs(3));
        connector.stop();
    }

    @Test
    void refusesToStartWithoutABucket() {
        Map<String, String> config = S3ProxyServer.config("bucket");
        // S3ProxyServer.config returns a mutable HashMap, so the bucket can be removed.
        config.remove(S3SinkConnectorConfig.AWS_S3_BUCKET);

        assertThrows(ConfigException.class, () -> new S3SinkConnector().start(config));
    }
}
