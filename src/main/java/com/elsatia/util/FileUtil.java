package com.elsatia.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File and path helpers.
 */
public final class FileUtil {

    /** The absolute working directory of the process. */
    public static final File WORKING_DIR = new File(System.getProperty("user.dir")).getAbsoluteFile();

    private static final FileFilter DIRECTORY_FILTER = new FileFilter() {
        @Override
        public boolean accept(File f) {
            return f.isDirectory();
        }
    };

    private FileUtil() {
    }

    /**
     * Returns a filter that accepts directories only.
     *
     * @return the directory filter
     */
    public static FileFilter directoryFilter() {
        return DIRECTORY_FILTER;
    }

    /**
     * Joins the parts with the file separator.
     *
     * @param parts the path segments
     * @return the joined path
     */
    public static String makePathString(String... parts) {
        return String.join(File.separator, parts);
    }

    /**
     * Returns the file at the given path below a base directory.
     *
     * @param base the base directory
     * @param parts the path segments below it
     * @return the file
     */
    public static File makePath(File base, String... parts) {
        return new File(base, makePathString(parts));
    }

    /**
     * Returns the file at the given path below the working directory.
     *
     * @param parts the path segments
     * @return the file
     */
    public static File makeWorkingPath(String... parts) {
        return makePath(WORKING_DIR, parts);
    }

    /**
     * Creates the directory and its missing parents.
     *
     * @param dir the directory
     * @throws FileNotFoundException if the directory does not exist afterwards
     */
    public static void ensureDir(File dir) throws FileNotFoundException {
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new FileNotFoundException("Could not create directory " + dir.getAbsolutePath());
        }
    }

    /**
     * Creates the parent directory of the file and its missing parents.
     *
     * @param file the file
     * @throws FileNotFoundException if the parent directory does not exist afterwards
     */
    public static void ensureParentDir(File file) throws FileNotFoundException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            ensureDir(parent);
        }
    }

    /**
     * Returns whether the file exists, is not a directory and can be read.
     *
     * @param f the file, may be null
     * @return whether it is a readable file
     */
    public static boolean isReadableFile(File f) {
        return (f != null) && f.isFile() && f.canRead();
    }

    /**
     * Returns whether the directory exists and can be read.
     *
     * @param dir the directory, may be null
     * @return whether it is a readable directory
     */
    public static boolean isReadableDirectory(File dir) {
        return (dir != null) && dir.isDirectory() && dir.canRead();
    }

    /**
     * Returns whether the file exists, is not a directory, and can be read and written.
     *
     * @param f the file, may be null
     * @return whether the file can be used
     */
    public static boolean isUseableFile(File f) {
        return isReadableFile(f) && f.canWrite();
    }

    /**
     * Returns whether the file lies on a Windows network share, named as in {@code \\server\share}.
     *
     * @param f the file
     * @return whether its absolute path is a UNC path
     */
    public static boolean isUNCPath(File f) {
        String path = f.getAbsolutePath();
        return path.startsWith("\\\\") || path.startsWith("//");
    }

    /**
     * Lists the entries of the directory that the filter accepts.
     *
     * @param dir the directory
     * @param filter the filter, or null for all entries
     * @return the entries, empty if the directory is missing or unreadable
     */
    public static List<File> listFiles(File dir, FilenameFilter filter) {
        File[] files = (dir != null) ? dir.listFiles(filter) : null;
        return (files != null) ? new ArrayList<>(Arrays.asList(files)) : new ArrayList<File>();
    }

    /**
     * Deletes the file, or the directory with all its content.
     *
     * @param f the file or directory
     * @return whether it no longer exists
     */
    public static boolean delete(File f) {
        // a link to a directory is deleted, not followed
        if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
            deleteDirectoryContents(f);
        }
        return f.delete() || !f.exists();
    }

    /**
     * Deletes each file or directory with all its content, skipping nulls and ignoring failures.
     *
     * @param files the files or directories
     */
    public static void deleteQuietly(File... files) {
        for (File f : files) {
            if (f != null) {
                try {
                    delete(f);
                } catch (SecurityException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Deletes everything inside the directory and keeps the directory itself. A missing directory is ignored.
     *
     * @param dir the directory
     * @return whether the directory is now empty
     */
    public static boolean deleteDirectoryContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        boolean deleted = true;
        for (File f : files) {
            deleted &= delete(f);
        }
        return deleted;
    }

    /**
     * Copies the file, replacing the target.
     *
     * @param from the source file
     * @param to the target file
     * @throws IOException if the copy fails
     */
    public static void copy(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
