package com.elsatia.util;

/**
 * The result of a {@link FileVisitor} call. The constants are declared in the same order as those of
 * {@link java.nio.file.FileVisitResult}, which is how they are mapped.
 */
public enum FileVisitResult {
    /** Continue the walk. */
    CONTINUE,
    /** Stop the walk. */
    TERMINATE,
    /** Continue without visiting the entries of this directory. */
    SKIP_SUBTREE,
    /** Continue without visiting the remaining siblings of this file or directory. */
    SKIP_SIBLINGS
}
