package com.elsatia.util;

import com.elsatia.util.retry.RetryException;
import com.elsatia.util.retry.RetryStrategy;
import com.elsatia.util.retry.Retryable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * An output stream that replaces a file atomically. The content is written to a temporary file beside the target,
 * and {@link #closeComplete()} renames it over the target. A plain {@link #close()} before that throws the temporary
 * file away and leaves the target untouched, so a failed write never leaves a partial file.
 */
public class AtomicFileOutputStream extends OutputStream {

    private final File _file;
    private final File _tempFile;
    private final boolean _sync;
    private final RetryStrategy _retryStrategy;
    private final FileOutputStream _out;
    private boolean _closed;

    /**
     * Opens a stream that will replace the given file, without syncing it to disk.
     *
     * @param file the file to replace
     * @throws IOException if the temporary file cannot be created, for example when the directory is missing
     */
    public AtomicFileOutputStream(File file) throws IOException {
        this(file, false);
    }

    /**
     * Opens a stream that will replace the given file.
     *
     * @param file the file to replace
     * @param sync whether the content is forced to disk before the rename
     * @throws IOException if the temporary file cannot be created, for example when the directory is missing
     */
    public AtomicFileOutputStream(File file, boolean sync) throws IOException {
        this(file, sync, null);
    }

    /**
     * Opens a stream that will replace the given file, retrying the rename according to the given strategy.
     *
     * @param file the file to replace
     * @param sync whether the content is forced to disk before the rename
     * @param retryStrategy the strategy for retrying a failed rename, or null for a single attempt
     * @throws IOException if the temporary file cannot be created, for example when the directory is missing
     */
    public AtomicFileOutputStream(File file, boolean sync, RetryStrategy retryStrategy) throws IOException {
        _file = file.getAbsoluteFile();
        _sync = sync;
        _retryStrategy = retryStrategy;
        // the temporary file lies in the same directory, so the rename stays on one file system
        _tempFile = File.createTempFile("." + _file.getName() + ".", ".tmp", _file.getParentFile());
        try {
            _out = new FileOutputStream(_tempFile);
        } catch (IOException | RuntimeException e) {
            _tempFile.delete();
            throw e;
        }
    }

    @Override
    public void write(int b) throws IOException {
        ensureOpen();
        _out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        ensureOpen();
        _out.write(b, off, len);
    }

    @Override
    public synchronized void flush() throws IOException {
        if (!_closed) {
            _out.flush();
        }
    }

    /**
     * Finishes the write: flushes and closes the temporary file, syncs it if requested, and renames it over the
     * target. A later {@link #close()} does nothing.
     *
     * @throws IOException if the stream was already closed or the content could not be written or renamed; the
     *             target is then unchanged
     */
    public synchronized void closeComplete() throws IOException {
        ensureOpen();
        _closed = true;
        try {
            try {
                _out.flush();
                if (_sync) {
                    _out.getFD().sync();
                }
            } finally {
                _out.close();
            }
            rename();
        } catch (IOException | RuntimeException | Error e) {
            _tempFile.delete();
            throw e;
        }
    }

    /**
     * Closes the stream. If {@link #closeComplete()} was not called, the temporary file is deleted and the target is
     * left as it was.
     */
    @Override
    public synchronized void close() throws IOException {
        if (_closed) {
            return;
        }
        _closed = true;
        try {
            _out.close();
        } finally {
            _tempFile.delete();
        }
    }

    private synchronized void ensureOpen() throws IOException {
        if (_closed) {
            throw new IOException("Stream closed for " + _file);
        }
    }

    private void rename() throws IOException {
        if (_retryStrategy == null) {
            move();
            return;
        }
        try {
            new Retryable<Void>(_retryStrategy) {
                @Override
                protected Void execute() throws IOException {
                    move();
                    return null;
                }

                @Override
                public String toString() {
                    return "Replace " + _file;
                }
            }.call();
        } catch (RetryException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IOException("Failed replacing " + _file, cause);
        }
    }

    private void move() throws IOException {
        Files.move(_tempFile.toPath(), _file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }
}
