package com.elsatia.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public final class IOUtil {

    private IOUtil() {
    }

    /**
     * Closes each given object, skipping nulls and ignoring any IOException.
     *
     * @param closeables the objects to close, any of which may be null
     */
    public static void closeQuietly(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }
}
