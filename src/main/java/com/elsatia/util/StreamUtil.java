package com.elsatia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copying helpers.
 */
public final class StreamUtil {

    private static final int BUFFER_SIZE = 8192;

    private StreamUtil() {
    }

    /**
     * Copies all remaining bytes of the input to the output. Neither stream is closed.
     *
     * @param in the stream to read until its end
     * @param out the stream to write to
     * @throws IOException if reading or writing fails
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
