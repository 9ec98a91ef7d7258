// Stand-in for the AWS SDK for Java (this code's maker's, so not taken from the registry): a stored object, read from its file.
package com.amazonaws.services.s3.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class S3Object {

    private final Path file;

    public S3Object(Path file) {
        this.file = file;
    }

    public InputStream getObjectContent() {
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
