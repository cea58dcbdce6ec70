package com.elsatia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file output stream that forces its content to the storage device when it is closed, so that a failed sync
 * is reported by {@link #close()}.
 */
public class SyncFileOutputStream extends FileOutputStream {

    private boolean _closed;

    /**
     * Opens the given file for writing, replacing its content.
     *
     * @param file the file to write
     * @throws FileNotFoundException if the file cannot be created or opened
     */
    public SyncFileOutputStream(File file) throws FileNotFoundException {
        super(file);
    }

    /**
     * Syncs the file to disk and closes it. A second call does nothing.
     *
     * @throws IOException if the sync or the close fails
     */
    @Override
    public void close() throws IOException {
        synchronized (this) {
            if (_closed) {
                return;
            }
            _closed = true;
        }
        try {
            flush();
            getFD().sync();
        } finally {
            super.close();
        }
    }
}
