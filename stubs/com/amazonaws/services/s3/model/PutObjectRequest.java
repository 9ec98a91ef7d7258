// Stand-in for the AWS SDK for Java (this code's maker's, so not taken from the registry): a request to store a file as an object.
package com.amazonaws.services.s3.model;

import java.io.File;

public class PutObjectRequest {

    private final String bucketName;
    private final String key;
    private final File file;
    private CannedAccessControlList cannedAcl;

    public PutObjectRequest(String bucketName, String key, File file) {
        this.bucketName = bucketName;
        this.key = key;
        this.file = file;
    }

    public String getBucketName() { return bucketName; }
    public String getKey() { return key; }
    public File getFile() { return file; }
    public void setCannedAcl(CannedAccessControlList cannedAcl) { this.cannedAcl = cannedAcl; }
}
