/*
 * Stores and loads a run record as a JSON object in an S3 bucket, through an AmazonS3 client
 * supplied at construction. Writing serializes the record into a UTF-8 temporary file, uploads
 * that file and then deletes it. Reading streams the object's text, joins its lines and parses the
 * result back into a RunInfo, so a record written by putObjectToS3 can be read back with
 * getObjectFromS3 using the same bucket and key.
 */
package com.amazon.cloudauth.verification.cloudauthverificationtool.utils.storage;

import com.amazon.cloudauth.verification.cloudauthverificationtool.instrumentation.RunInfo;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.util.json.Jackson;

import lombok.AllArgsConstructor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Lombok generates a constructor taking the S3 client, because that is the only field.
 */
@AllArgsConstructor
public class S3Accessor {

    private final AmazonS3 s3Client;

    public final void putObjectToS3(final String bucketName, final String objectKey,
                                    final RunInfo testRunInfo) throws IOException {
        // With a null suffix and a null directory, the file gets the default .tmp suffix and is
        // placed in the system temporary directory.
        final File tempToolRunData = File.createTempFile("tempTestRunInfo", null, null);
        try (Writer fw = new OutputStreamWriter(new FileOutputStream(tempToolRunData), "UTF-8");
            BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(testRunInfo.serialize());
            }
        final PutObjectRequest putObjReq = new PutObjectRequest(bucketName, objectKey, tempToolRunData);
        // The canned ACL gives the bucket owner full control of the uploaded object.
        putObjReq.setCannedAcl(CannedAccessControlList.BucketOwnerFullControl);
        // The finally block removes the temporary file whether or not the upload succeeds.
        try {
            s3Client.putObject(putObjReq);
        } finally {
            tempToolRunData.delete();
        }
    }

    public final RunInfo getObjectFromS3(final String bucketName, final String objectKey)
            throws IOException {
        final S3Object s3Object = s3Client.getObject(bucketName, objectKey);
        final StringBuilder inputStringBuilder = new StringBuilder();
        try (InputStream in = s3Object.getObjectContent();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                // Line terminators are dropped while joining, which leaves JSON unchanged in
                // meaning because raw newlines can only appear between tokens.
                String line = bufferedReader.readLine();
                while (line != null) {
                    inputStringBuilder.append(line);
                    line = bufferedReader.readLine();
                }
            }
        // The joined text is mapped onto RunInfo by the SDK's Jackson helper.
        return Jackson.fromJsonString(inputStringBuilder.toString(), RunInfo.class);
    }
}
