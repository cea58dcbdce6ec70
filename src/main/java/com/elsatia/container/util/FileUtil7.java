/*
 * Adapts java.nio directory listing, size totalling and tree walking to java.io.File-based
 * callers. The listing methods open a DirectoryStream, map each entry Path to a name or a File,
 * and on any IOException return one shared empty stream instead of throwing; they log a warning
 * only when a logger is given and the failure is something other than a missing or non-directory
 * path. getTotalLength runs file arrays and directory listings through one recursive summing loop
 * that skips entries it cannot read. walkFileTree wraps the project FileVisitor<File> in an nio
 * visitor and converts its results by ordinal. A returned stream holds an open directory handle
 * until it is closed.
 */
package com.elsatia.container.util;

import com.elsatia.util.CollectionUtil;
import com.elsatia.util.FileVisitor;
import com.elsatia.util.IOUtil;
import com.elsatia.util.LogUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemLoopException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * A placeholder class for FileUtil methods that require Java 7.
 */
@Deprecated
public class FileUtil7 {

    /**
     * Shared stream returned on every listing failure: it is always empty, and close does nothing,
     * so it can be closed any number of times. It never yields an element, so casting it to any
     * element type is harmless.
     */
    private static final QuietDirectoryStream<?> EMPTY_DIR_STREAM = new QuietDirectoryStream<Object>() {
        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public Iterator<Object> iterator() {
            return Collections.emptyList().iterator();
        }

        @Override
        public void close() {
            //do nothing
        }
    };

    private static final CollectionUtil.Function<Path, File> FILE_FUNC = new CollectionUtil.Function<Path, File>() {
        @Override
        public File apply(Path p) {
            return p.toFile();
        }
    };

    /**
     * Keeps only the last name component, e.g. a path ending in "logs/app.txt" gives "app.txt".
     */
    private static final CollectionUtil.Function<Path, String> FILE_NAME_FUNC = new CollectionUtil.Function<Path, String>() {
        @Override
        public String apply(Path p) {
            return p.getFileName().toString();
        }
    };


    /**
     * With no LinkOption this follows symbolic links, so a link reports the attributes of its
     * target.
     */
    public static BasicFileAttributes readAttributes(File f) throws IOException {
        return Files.readAttributes(f.toPath(), BasicFileAttributes.class);
    }


    /**
     * Check whether a directory is empty
     * @param dir the directory - it can be a file
     * @return true if the directory does not exist, the given file is not a directory, or the directory is empty, false otherwise
     */
    public static boolean isDirectoryEmpty(File dir) {
        // Reads at most the first entry rather than listing the whole directory.
        try {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir.toPath())) {
                return !stream.iterator().hasNext();
            }
        } catch (NoSuchFileException | NotDirectoryException ne) {
            //don't spew warnings over common error cases
            return true;
        } catch (IOException ne) {
            // Other failures, such as denied access, report the directory as not empty, so callers
            // never treat an unreadable directory as empty.
            return false;
        }
    }

    /**
     * Returns entry names only; the caller must close the result to release the directory handle.
     */
    public static QuietDirectoryStream<String> list(File dir, Logger log) {
        try {
            return convertStream(Files.newDirectoryStream(dir.toPath()), FILE_NAME_FUNC);
        } catch (IOException e) {
            // A missing path or a plain file is an expected case and is not logged; a null logger
            // turns off all warnings.
            if (!missingDirectory(e) && log != null) {
                LogUtil.warning(log, "Failed listing contents of directory " + dir.getAbsolutePath(), e);
            }

            return (QuietDirectoryStream<String>) EMPTY_DIR_STREAM;
        }
    }

    public static QuietDirectoryStream<String> list(File dir, final FilenameFilter filter, Logger log) {
        try {
            // The filter is applied by nio as entries are read, so rejected entries never reach
            // the name mapping.
            return convertStream(Files.newDirectoryStream(dir.toPath(), toPathFilter(filter)), FILE_NAME_FUNC);
        } catch (IOException e) {
            if (!missingDirectory(e) && log != null) {
                LogUtil.warning(log, "Failed listing contents of directory " + dir.getAbsolutePath(), e);
            }
            return (QuietDirectoryStream<String>) EMPTY_DIR_STREAM;
        }
    }

    public static QuietDirectoryStream<File> listFiles(File dir, Logger log) {
        try {
            return convertStream(Files.newDirectoryStream(dir.toPath()), FILE_FUNC);
        } catch (IOException e) {
            if (!missingDirectory(e) && log != null) {
                LogUtil.warning(log, "Failed listing contents of directory " + dir.getAbsolutePath(), e);
            }
            return (QuietDirectoryStream<File>) EMPTY_DIR_STREAM;
        }
    }

    public static QuietDirectoryStream<File> listFiles(File dir, final FilenameFilter filter, Logger log) {
        try {
            return convertStream(Files.newDirectoryStream(dir.toPath(), toPathFilter(filter)), FILE_FUNC);
        } catch (IOException e) {
            if (!missingDirectory(e) && log != null) {
                LogUtil.warning(log, "Failed listing contents of directory " + dir.getAbsolutePath(), e);
            }
            return (QuietDirectoryStream<File>) EMPTY_DIR_STREAM;
        }
    }

    public static QuietDirectoryStream<File> listFiles(File dir, final FileFilter filter, Logger log) {
        try {
            return convertStream(Files.newDirectoryStream(dir.toPath(), toPathFilter(filter)), FILE_FUNC);
        } catch (IOException e) {
            if (!missingDirectory(e) && log != null) {
                LogUtil.warning(log, "Failed listing contents of directory " + dir.getAbsolutePath(), e);
            }
            return (QuietDirectoryStream<File>) EMPTY_DIR_STREAM;
        }
    }

    /**
     * Only these two exception types count as a missing directory; every other IOException is
     * logged.
     */
    private static final boolean missingDirectory(IOException e) {
        return e instanceof NoSuchFileException || e instanceof NotDirectoryException;
    }

    /**
     * Splits each Path into parent directory and name to match the FilenameFilter contract.
     */
    private static DirectoryStream.Filter<Path> toPathFilter(final FilenameFilter filter) {
        return new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path p) {
                File f = p.toFile();
                return filter.accept(f.getParentFile(), f.getName());
            }
        };
    }

    private static DirectoryStream.Filter<Path> toPathFilter(final FileFilter filter) {
        return new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path p) {
                return filter.accept(p.toFile());
            }
        };
    }

    /**
     * A DirectoryStream allows iterator() to be called only once, so the mapped iterator is built
     * on first use and cached. isEmpty and later iteration then share it, and hasNext in isEmpty
     * does not use up the first entry.
     */
    private static <T> QuietDirectoryStream<T> convertStream(final DirectoryStream<Path> pathStream, final CollectionUtil.Function<Path, T> function) {
        return new QuietDirectoryStream<T>() {

            private Iterator<T> _iter;

            @Override
            public boolean isEmpty() {
                return !iterator().hasNext();
            }

            @Override
            public Iterator<T> iterator() {
                if (_iter == null) {
                    _iter = CollectionUtil.apply(pathStream, function).iterator();
                }
                return _iter;

            }

            @Override
            public void close() {
                // Closing releases the underlying directory handle, and any error from close is
                // ignored.
                IOUtil.closeQuietly(pathStream);
            }
        };
    }

    /**
     * Wraps an array as a DirectoryStream so that arrays and directory listings go through the
     * same summing loop; a null array becomes the empty stream.
     */
    private static <T> DirectoryStream<T> toStream(final T[] elements) {

        if (elements == null) {
            return (DirectoryStream<T>) EMPTY_DIR_STREAM;
        }

        return new DirectoryStream<T>() {
            @Override
            public Iterator<T> iterator() {
                return Arrays.asList(elements).iterator();
            }

            @Override
            public void close() throws IOException {
            }
        };
    }

    /**
     * Defaults to recursing into directories with no block-size rounding.
     */
    public static long getTotalLength(File... files) {
        return getTotalLength(true, files);
    }

    public static long getTotalLength(boolean recurse, File... files) {
        return getTotalLength(recurse, 0, files);
    }

    public static long getTotalLength(boolean recurse, long minBlockSize, File... files) {
        return getTotalLength(recurse, minBlockSize, toStream(files));
    }

    private static long getTotalLength(boolean recurse, long minBlockSize, DirectoryStream<File> files) {
        long size = 0;
        for (File f : files) {
            if (f == null) {
                continue;
            }

            try {
                BasicFileAttributes attrs = readAttributes(f);
                // A directory adds nothing itself; only its contents count, and with recurse false
                // it contributes 0.
                if (attrs.isDirectory()) {
                    if (recurse) {
                        //if the directory doesn't exist, just skip it
                        try (DirectoryStream<File> dirFiles = listFiles(f, null)) {
                            size += getTotalLength(recurse, minBlockSize, dirFiles);
                        }
                    }
                } else {
                    long fsize = attrs.size();
                    if (minBlockSize > 0) {
                        // Rounds the size up to a whole number of blocks: 5000 bytes with a
                        // 4096-byte block gives (5000 + 4095) / 4096 = 2 blocks, so 8192. A
                        // zero-length file stays 0.
                        fsize = ((fsize + minBlockSize - 1) / minBlockSize) * minBlockSize;
                    }

                    size += fsize;
                }
                //just move to the next file if we fail to read a file
            } catch (SecurityException | IOException e) {
                //do nothing
            }
        }

        return size;
    }


    public static File walkFileTree(File path, final FileVisitor<File> visitor, Logger log) throws IOException {
        return walkFileTree(path, visitor, Integer.MAX_VALUE, log);
    }

    public static File walkFileTree(File path, final FileVisitor<File> visitor, int maxDepth, Logger log) throws IOException {

        // A maxDepth of 0 means unlimited here; passed to nio unchanged, it would visit only the
        // start path itself.
        if (maxDepth == 0) {
            maxDepth = Integer.MAX_VALUE;
        }

        // The empty option set means symbolic links are not followed during the walk.
        Files.walkFileTree(path.toPath(), Collections.<FileVisitOption>emptySet(), maxDepth, new FileVisitorAdapter(visitor, log));
        return path;
    }


    private static final class FileVisitorAdapter implements java.nio.file.FileVisitor<Path> {

        private final FileVisitor<File> _delegate;
        private final Logger _log;
        private static final FileVisitResult[] RESULTS = FileVisitResult.values();

        private FileVisitorAdapter(FileVisitor<File> delegate, Logger log) {
            _delegate = delegate;
            _log = log;
        }

        /**
         * A non-null exception means the directory's entries could not be fully read; it is
         * logged, but the delegate is still asked how to continue.
         */
        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
            File f = dir.toFile();
            if (e != null && _log != null) {
                LogUtil.warning(_log, "Failed visiting directory " + f.getAbsolutePath(), e);
            }

            return toResult(_delegate.postVisitDirectory(f));
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            return toResult(_delegate.preVisitDirectory(dir.toFile()));
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            return toResult(_delegate.visitFile(file.toFile()));
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException e) throws IOException {
            // Entries that vanished mid-walk are not logged, and every failure continues the walk
            // instead of aborting it.
            if (e != null && _log != null && !(e instanceof NoSuchFileException) && !(e instanceof FileSystemLoopException)) {
                LogUtil.warning(_log, "Failed visiting file " + file.toAbsolutePath(), e);
            }

            return FileVisitResult.CONTINUE;
        }

        /**
         * Maps by position, so the project FileVisitResult must declare its constants in the same
         * order as java.nio.file.FileVisitResult; reordering either one silently changes the
         * mapping.
         */
        private static FileVisitResult toResult(com.elsatia.util.FileVisitResult result) {
            return RESULTS[result.ordinal()];
        }
    }
}
