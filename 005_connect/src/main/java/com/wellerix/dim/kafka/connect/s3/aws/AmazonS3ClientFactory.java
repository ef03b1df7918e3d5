package com.wellerix.dim.kafka.connect.s3.aws;

import com.amazonaws.services.s3.AmazonS3;

import org.apache.kafka.common.Configurable;

/**
 * A factory that makes amazon s3 client objects.
 */
public interface AmazonS3ClientFactory extends Configurable {

    /**
     * Obtain a new client.
     *
     * @return the new client.
     */
    AmazonS3 getClient();

}
