package com.elsatia.util;

import java.io.IOException;

/**
 * A visitor of the files of a tree, the counterpart of {@link java.nio.file.FileVisitor} for other file types.
 *
 * @param <T> the type of the visited files
 */
public interface FileVisitor<T> {

    /**
     * Called for a directory before its entries are visited.
     *
     * @param dir the directory
     * @return how the walk goes on
     * @throws IOException if the visit fails
     */
    FileVisitResult preVisitDirectory(T dir) throws IOException;

    /**
     * Called for a file that is not a directory.
     *
     * @param file the file
     * @return how the walk goes on
     * @throws IOException if the visit fails
     */
    FileVisitResult visitFile(T file) throws IOException;

    /**
     * Called for a directory after all its entries were visited.
     *
     * @param dir the directory
     * @return how the walk goes on
     * @throws IOException if the visit fails
     */
    FileVisitResult postVisitDirectory(T dir) throws IOException;
}
