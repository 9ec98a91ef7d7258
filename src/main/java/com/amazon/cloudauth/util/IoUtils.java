package com.amazon.cloudauth.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class IoUtils {

    /**
     * The number of bytes fetched by the stream copy.
     */
    private static final int BLOCK_SIZE = 256;

    /**
     * Read an input stream into a byte array.
     * <p>
     * The content of the stream is read and returned as a {@code byte[]}.
     *
     * @param in The input stream.
     * @return The contents of the input stream.
     * @throws IOException In case of I/O error.
     */
    public static byte[] toByteArray(final InputStream in) throws IOException {
        // Copies until read returns -1 (end of stream). A short read writes only the bytes
        // received, so every byte is kept in order. The caller still owns the stream, which is not
        // closed here.
        final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        final byte[] buf = new byte[BLOCK_SIZE];
        int bytes;
        while ((bytes = in.read(buf)) != -1) {
            outStream.write(buf, 0, bytes);
        }
        return outStream.toByteArray();
    }

    /**
     * Read the reader into a string.
     * <p>
     * The content of the reader is read and returned as a {@code String}.
     *
     * @param reader the reader.
     * @return The contents of the reader.
     * @throws IOException In case of I/O error.
     */
    public static String toString(final Reader reader) throws IOException {
        // Same loop as toByteArray, but for characters. The reader is not closed here.
        final StringBuilder out = new StringBuilder();
        final char[] buf = new char[BLOCK_SIZE];
        int chars;
        while ((chars = reader.read(buf)) != -1) {
            out.append(buf, 0, chars);
        }
        return out.toString();
    }

}
