/*
 * Serves as the output stream the partition writers write into, buffering bytes in memory and
 * sending them to S3 as parts of a multipart upload, one upload per committed file. open() records
 * the topic partition and file extension; notifyKafkaOffset then starts an upload named after the
 * file's first offset; write() uploads a part each time the buffer fills; commit() sends the
 * remainder, completes or aborts the upload, runs the callback and clears the upload so that the
 * next notification starts a new file. Parts are sent under the current upload id, so
 * notifyKafkaOffset must come before the first byte of each file.
 */
package com.wellerix.dim.kafka.connect.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.wellerix.dim.kafka.connect.s3.aws.AmazonS3ClientFactory;
import com.wellerix.dim.kafka.connect.storage.OffsetCommittable;
import com.wellerix.dim.kafka.connect.storage.PartitionStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class S3PartitionStorage extends OutputStream implements PartitionStorage, KafkaOffsetListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(S3PartitionStorage.class);
    /**
     * Holds the bytes of the part being built; it is reset after every uploaded part.
     */
    private ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    private int maxBufferSize;
    /**
     * Bytes already uploaded for the current file, logged at commit.
     */
    private long filePosition;
    /**
     * Number of the last uploaded part; parts are numbered 1, 2, 3 and so on.
     */
    private int partNumber;
    private String bucketName;
    private String keyName;
    /**
     * ETags of the uploaded parts in part order, passed along to complete the upload.
     */
    private List<PartETag> partETags = new ArrayList<>();
    /**
     * Non-null while a file's upload is open, null between files.
     */
    private InitiateMultipartUploadResult initResponse;
    private AmazonS3 s3Client;
    private TopicPartition topicPartition;
    private String fileExtension;
    /**
     * Offset of the record being written, as last notified.
     */
    private long lastKafkaOffset = -1;

    public void configure(Map<String, ?> configs) {
        S3SinkConnectorConfig s3SinkConnectorConfig = new S3SinkConnectorConfig(configs);
        this.maxBufferSize = s3SinkConnectorConfig.getInt(S3SinkConnectorConfig.AWS_S3_UPLOAD_BUFFER_SIZE);
        // S3 wants at least 5,242,880 bytes in every part but the last.
        if (this.maxBufferSize < S3SinkConnectorConfig.FIVE_MEG) {
            throw new IllegalStateException(S3SinkConnectorConfig.AWS_S3_UPLOAD_BUFFER_SIZE + " must be at least " + S3SinkConnectorConfig.FIVE_MEG + ", not " + this.maxBufferSize);
        }

        // The client comes from the configured factory class; the bucket is created at configure
        // time if the existence check says it is missing.
        this.s3Client = s3SinkConnectorConfig.getConfiguredInstance(S3SinkConnectorConfig.AWS_S3_CLIENT_FACTORY_CONFIG, AmazonS3ClientFactory.class).getClient();
        this.bucketName = s3SinkConnectorConfig.getString(S3SinkConnectorConfig.AWS_S3_BUCKET);
        if (!bucketExists(this.s3Client, this.bucketName)) {
            createBucket(this.s3Client, this.bucketName);
        }
    }

    @Override
    public void notifyKafkaOffset(long kafkaOffset) {
        this.lastKafkaOffset = kafkaOffset;
        // Only the first notification of a file starts an upload; later offsets in the same file
        // just update lastKafkaOffset.
        if (this.initResponse == null) {
            // reset some things
            this.partETags.clear();
            this.filePosition = 0;
            this.partNumber = 0;
            // Needs open() to have run first; for example topic orders, partition 3, offset 42 and
            // extension avro give the key orders_3_42.avro.
            this.keyName = String.format("%s_%d_%d.%s",
                    this.topicPartition.topic(),
                    this.topicPartition.partition(),
                    kafkaOffset,
                    fileExtension);
            InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(this.bucketName, this.keyName);

            this.initResponse = initiateMultipartUpload(this.s3Client, initRequest);
            LOGGER.debug("Started upload: uploadId {} S3 bucket {}, key {}",
                    this.initResponse.getUploadId(),
                    this.bucketName,
                    this.keyName);
        }
    }

    @Override
    public void open(TopicPartition topicPartition, String fileExtension) {
        Objects.requireNonNull(topicPartition, "topicPartition is null");
        Objects.requireNonNull(fileExtension, "fileExtension is null");

        LOGGER.debug("Opening topic {}, partition {}, fileExtension {}",
                topicPartition.topic(),
                topicPartition.partition(),
                fileExtension);

        // Stored only to name later uploads; open itself starts no upload.
        this.topicPartition = topicPartition;
        this.fileExtension = fileExtension;
    }

    @Override
    public OutputStream getOutputStream() {
        // The writers write straight into this object, so every byte they write goes through
        // write(int).
        return this;
    }

    @Override
    public void write(int b) {
        byteArrayOutputStream.write(b);
        // Checked after each byte, so every part but a file's last is exactly maxBufferSize bytes;
        // with the 5,242,880-byte default, the 5,242,880th byte sends a part and the buffer starts
        // empty again.
        if (byteArrayOutputStream.size() == maxBufferSize) {
            uploadPart();
        }
    }

    private void uploadPart() {
        // The pre-increment numbers the first part 1; the part body is a copy of the buffer, and
        // its size is the buffer length.
        UploadPartRequest uploadRequest = new UploadPartRequest()
                .withBucketName(bucketName)
                .withKey(keyName)
                .withUploadId(initResponse.getUploadId())
                .withPartNumber(++this.partNumber)
                .withInputStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()))
                .withPartSize(byteArrayOutputStream.size());

        LOGGER.debug("Uploading part: uploadId {} S3 bucket {}, key {}, part length {}",
                this.initResponse.getUploadId(),
                this.bucketName,
                this.keyName,
                byteArrayOutputStream.size());

        UploadPartResult uploadResult = uploadPart(s3Client, uploadRequest);
        this.partETags.add(uploadResult.getPartETag());
        // For example, two full default parts bring this to 10,485,760.
        this.filePosition += byteArrayOutputStream.size();

        byteArrayOutputStream.reset();
    }

    private UploadPartResult uploadPart(AmazonS3 s3Client, UploadPartRequest req) {
        return s3Client.uploadPart(req);
    }

    @Override
    public void commit(long offset, OffsetCommittable.CommitCallback commitCallback) throws Exception {
        Objects.requireNonNull(commitCallback, "commitCallback is null");

        // For example, two full parts plus 100 buffered bytes send a 100-byte last part, for a
        // total of 10,485,860; S3 lets the last part be smaller than the minimum.
        if (byteArrayOutputStream.size() > 0) {
            uploadPart();
        }

        LOGGER.debug("Committing: uploadId {} S3 bucket {}, key {}, total message length {} ",
                this.initResponse.getUploadId(),
                this.bucketName,
                this.keyName,
                this.filePosition);

        CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(
                this.bucketName,
                this.keyName,
                this.initResponse.getUploadId(),
                this.partETags);

        if (this.partETags.isEmpty()) {
            // Only null values were written (the writers skip them): S3 completes no upload
            // without parts, so it is aborted and no object is stored.
            this.s3Client.abortMultipartUpload(new AbortMultipartUploadRequest(this.bucketName, this.keyName, this.initResponse.getUploadId()));
        } else {
            completeMultipartUpload(this.s3Client, compRequest);
        }
        // Reached only after the upload was completed or aborted; an exception from S3 skips the
        // callback and leaves initResponse set.
        commitCallback.commitCompleted();

        // Clearing the upload lets the next notification start a new file.
        this.initResponse = null;
        // A writer may commit before writing the record already notified (an Avro schema change);
        // that record starts the next file.
        if (this.lastKafkaOffset > offset) {
            // For example, commit(41) after offset 42 was notified starts orders_3_42.avro right
            // away, so the bytes of record 42 have an upload to go to.
            notifyKafkaOffset(this.lastKafkaOffset);
        }
    }

    @Override
    public Long lastCommittedOffset() {
        throw new UnsupportedOperationException();
    }

    private void createBucket(AmazonS3 s3Client, String bucket) {
        LOGGER.info("Creating bucket {}", bucket);
        s3Client.createBucket(bucket);
    }

    private boolean bucketExists(AmazonS3 s3Client, String bucket) {
        return s3Client.doesBucketExistV2(bucket);
    }

    private InitiateMultipartUploadResult initiateMultipartUpload(AmazonS3 s3Client, InitiateMultipartUploadRequest req) {
        return s3Client.initiateMultipartUpload(req);
    }

    private void completeMultipartUpload(AmazonS3 s3Client, CompleteMultipartUploadRequest req) {
        s3Client.completeMultipartUpload(req);
    }
}
