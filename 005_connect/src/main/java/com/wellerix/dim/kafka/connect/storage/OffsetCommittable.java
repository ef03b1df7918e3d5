package com.wellerix.dim.kafka.connect.storage;

import java.io.IOException;

/**
 * The base interface for partitions that can be commit offsets.
 */
public interface OffsetCommittable {

    /**
     * The callback object that gets notified whenever a commit completes successfully.
     */
    public interface CommitCallback {

        /**
         * Triggered whenever a commit completes successfully.
         *
         * @throws IOException when this callback fails.
         */
        void commitCompleted() throws IOException;
    }

    /**
     * Commit the file for the latest file.
     *
     * @param offset the kafka offset.
     * @param commitCallback an optional callback that will be called when success.
     * @throws Exception when errors.
     */
    void commit(long offset, CommitCallback commitCallback) throws Exception;

    /**
     * Get the last committed offset.
     *
     * @return the last committed offset.
     */
    Long lastCommittedOffset();
}
