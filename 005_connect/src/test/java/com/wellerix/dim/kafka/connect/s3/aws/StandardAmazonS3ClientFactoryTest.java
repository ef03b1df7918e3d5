/*
 * Checks that StandardAmazonS3ClientFactory builds an AmazonS3 client from connector settings.
 * With the shared S3Proxy's keys the client creates a bucket and stores an object, which then
 * appears as a file in the store. With a wrong secret, S3Proxy refuses the request.
 */
package com.wellerix.dim.kafka.connect.s3.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.wellerix.dim.kafka.connect.s3.S3ProxyServer;
import com.wellerix.dim.kafka.connect.s3.S3SinkConnectorConfig;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StandardAmazonS3ClientFactoryTest {

    /**
     * configure runs before getClient, so the client is built from the given endpoint, keys and
     * region.
     */
    private static AmazonS3 client(Map<String, String> config) {
        StandardAmazonS3ClientFactory factory = new StandardAmazonS3ClientFactory();
        factory.configure(config);
        return factory.getClient();
    }

    @Test
    void talksToTheConfiguredEndpointWithTheConfiguredKeys() throws Exception {
        AmazonS3 s3 = client(S3ProxyServer.config("factory"));
        s3.createBucket("factory");
        s3.putObject("factory", "hello.txt", "hello");

        // S3ProxyServer.object starts the server if needed and maps the bucket and key to the
        // object's file in the store.
        assertEquals("hello", Files.readString(S3ProxyServer.object("factory", "hello.txt")));
    }

    @Test
    void signsWithTheConfiguredSecret() throws Exception {
        // Starts S3Proxy first, since this test may run before the other and neither the factory
        // nor the client starts it.
        S3ProxyServer.store();
        AmazonS3 s3 = client(S3ProxyServer.config("factory",
                S3SinkConnectorConfig.AWS_SECRET_ACCESS_KEY, "wrong-credential"));

        AmazonS3Exception refused = assertThrows(AmazonS3Exception.class, () -> s3.createBucket("refused"));
        // A 403 shows the request reached the server and its signature was refused, not that the
        // connection failed.
        assertEquals(403, refused.getStatusCode());
    }
}
