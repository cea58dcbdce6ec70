package com.elsatia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A file input stream that supports {@link #mark(int)} and {@link #reset()} by moving the position of the file
 * channel. The read limit is ignored, since any earlier position of the file can be returned to.
 */
public class MarkableFileInputStream extends FileInputStream {

    // file position saved by mark(), or -1 if there is none
    private long _mark = -1;

    /**
     * Opens the given file for reading.
     *
     * @param file the file to read
     * @throws FileNotFoundException if the file does not exist, is a directory or cannot be opened
     */
    public MarkableFileInputStream(File file) throws FileNotFoundException {
        super(file);
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readlimit) {
        try {
            _mark = getChannel().position();
        } catch (IOException e) {
            // a later reset() reports the missing mark
            _mark = -1;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        if (_mark < 0) {
            throw new IOException("Stream has not been marked");
        }
        getChannel().position(_mark);
    }
}
