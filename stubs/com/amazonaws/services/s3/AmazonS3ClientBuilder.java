// Stand-in for the AWS SDK for Java (this code's maker's, so not taken from the registry): the S3 client builder. The client keeps each object as the file
// <dir>/<bucket>/<key>, the folder given by the system property s3.local.dir (by default
// <java.io.tmpdir>/s3-stand-in).
package com.amazonaws.services.s3;

import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class AmazonS3ClientBuilder {

    public static AmazonS3ClientBuilder standard() {
        return new AmazonS3ClientBuilder();
    }

    public AmazonS3ClientBuilder withRegion(Regions region) {
        return this;
    }

    public AmazonS3ClientBuilder withForceGlobalBucketAccessEnabled(Boolean enabled) {
        return this;
    }

    public AmazonS3 build() {
        return new AmazonS3() {
            private Path file(String bucket, String key) {
                return Paths.get(System.getProperty("s3.local.dir", System.getProperty("java.io.tmpdir") + "/s3-stand-in"),
                        bucket, key);
            }

            public void putObject(PutObjectRequest request) {
                try {
                    Path target = file(request.getBucketName(), request.getKey());
                    Files.createDirectories(target.getParent());
                    Files.copy(request.getFile().toPath(), target, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            public S3Object getObject(String bucketName, String key) {
                return new S3Object(file(bucketName, key));
            }
        };
    }
}
