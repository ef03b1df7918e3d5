/*
 * Builds AWS SDK v1 S3 clients from settings read out of the connector config. configure must be
 * called first: it stores the access key pair, an optional service endpoint and a signing region,
 * and getClient throws if the region is still null. Each getClient call returns a new client. It
 * uses static credentials only when both key parts are set, and otherwise leaves the builder's
 * default credential lookup in place.
 */
package com.wellerix.dim.kafka.connect.s3.aws;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.profile.internal.BasicProfile;
import com.amazonaws.auth.profile.internal.ProfileStaticCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.wellerix.dim.kafka.connect.s3.S3SinkConnectorConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A standard amazon s3 factory that uses the amazon s3 client builder. It can be configured through the
 * Kafka Connect configuration keys.
 */
@NotThreadSafe
public class StandardAmazonS3ClientFactory implements AmazonS3ClientFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(StandardAmazonS3ClientFactory.class);

    private String awsAccessKeyId;
    private String awsSecretAccessKey;
    private String serviceEndpoint;
    /**
     * Null until configure runs; getClient uses this null to detect a missing configure call.
     */
    private Regions signingRegion;

    @Override
    public void configure(final Map<String, ?> map) {
        S3SinkConnectorConfig config = new S3SinkConnectorConfig(map);

        // set all the instance variables
        this.awsAccessKeyId = config.getString("aws.access_key_id");
        this.awsSecretAccessKey = config.getString("aws.secret_access_key");
        this.serviceEndpoint = config.getString("aws.s3.service_endpoint");
        if (this.serviceEndpoint != null) {
            LOGGER.info("Using serviceEndpoint {}", this.serviceEndpoint);
        }
        String region = config.getString("aws.s3.signing_region");
        if (region != null) {
            // Regions.fromName throws IllegalArgumentException for a name it does not recognise,
            // so a bad region fails configure.
            this.signingRegion = Regions.fromName(region);
        } else {
            // With no region configured, the SDK's default region is used.
            this.signingRegion = Regions.DEFAULT_REGION;
        }
    }

    @Override
    public AmazonS3 getClient() {
        Objects.requireNonNull(signingRegion,
                "region is null because of a coding error. No code called configure().");

        AWSCredentialsProvider credProvider = null;
        // Both parts are required; if only one is set, no static provider is built and the
        // builder's default credential chain applies.
        if ( (awsAccessKeyId != null) && (awsSecretAccessKey != null) ) {
            Map<String, String> props = new HashMap<>();
            props.put("aws_access_key_id", awsAccessKeyId);
            props.put("aws_secret_access_key", awsSecretAccessKey);
            // The profile name only labels this in-memory profile; no profile file is read.
            BasicProfile basicProfile = new BasicProfile("KafkaConnectorProfile", props);
            credProvider = new ProfileStaticCredentialsProvider(basicProfile);
        }

        return getAmazonS3Client(credProvider);
    }

    private AmazonS3 getAmazonS3Client(@Nullable AWSCredentialsProvider credProvider) {
        AmazonS3ClientBuilder amazonS3ClientBuilder = getAmazonS3ClientBuilder();
        if (credProvider != null) {
            amazonS3ClientBuilder.withCredentials(credProvider);
        }
        return amazonS3ClientBuilder.build();
    }

    private AmazonS3ClientBuilder getAmazonS3ClientBuilder() {
        if (serviceEndpoint != null) {
            // A custom endpoint is paired with the region name as its signing region rather than
            // withRegion, because the builder rejects a region and an endpoint configuration set
            // together. Path-style access puts the bucket in the URL path instead of the host
            // name.
            return AmazonS3ClientBuilder
                .standard()
                .withEndpointConfiguration(
                    new AwsClientBuilder.EndpointConfiguration(serviceEndpoint, signingRegion.getName()))
                .enablePathStyleAccess();
        } else {
            return AmazonS3ClientBuilder
                .standard()
                .withRegion(signingRegion);
        }
    }
}
