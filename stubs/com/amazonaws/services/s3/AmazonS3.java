// Stand-in for the AWS SDK for Java (this code's maker's, so not taken from the registry): the S3 client, here storing objects on this machine.
package com.amazonaws.services.s3;

import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

public interface AmazonS3 {
    void putObject(PutObjectRequest request);

    S3Object getObject(String bucketName, String key);
}
