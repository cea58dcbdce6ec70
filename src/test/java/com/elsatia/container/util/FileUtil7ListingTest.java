/*
 * Checks FileUtil7 on a small tree of zero-filled files built before each test. It covers listing
 * a directory as a closable stream and the sum of file lengths with and without recursion and
 * block rounding. It also walks the tree with a visitor that skips one subtree.
 */
package com.elsatia.container.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.elsatia.util.FileVisitResult;
import com.elsatia.util.FileVisitor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtil7ListingTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private File _root;

    /**
     * The file holds size zero bytes, so its length equals size.
     */
    private File write(String path, int size) throws IOException {
        File f = new File(_root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    // root: a.txt(10) b.txt(5000) sub/c.txt(100) sub/deep/d.txt(1) skip/e.txt(7)
    @Before
    public void tree() throws IOException {
        _root = _tmp.newFolder("root");
        write("a.txt", 10);
        write("b.txt", 5000);
        write("sub/c.txt", 100);
        write("sub/deep/d.txt", 1);
        write("skip/e.txt", 7);
    }

    @Test
    public void testListIsClosableStreamAndMissingDirIsEmpty() {
        List<String> names = new ArrayList<>();
        // With a null filter every entry is listed, directories included, by name only. The order
        // is not fixed, so the names are sorted before comparing.
        try (QuietDirectoryStream<String> stream = FileUtil7.list(_root, null)) {
            // asking isEmpty first loses no entry
            assertFalse(stream.isEmpty());
            for (String name : stream) {
                names.add(name);
            }
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("a.txt", "b.txt", "skip", "sub"), names);
        // A missing directory gives an empty stream, not an exception.
        try (QuietDirectoryStream<File> stream = FileUtil7.listFiles(new File(_root, "missing"), null)) {
            assertTrue(stream.isEmpty());
        }
    }

    @Test
    public void testTotalLengthOfFilesAndTrees() {
        File sub = new File(_root, "sub");
        File a = new File(_root, "a.txt");
        // All five files counted through every subdirectory: 10 + 5000 + 100 + 1 + 7 = 5118.
        assertEquals(10 + 5000 + 100 + 1 + 7, FileUtil7.getTotalLength(_root));
        // The null and missing arguments add nothing, and sub adds its own files: 10 + 100 + 1 =
        // 111.
        assertEquals(10 + 100 + 1, FileUtil7.getTotalLength(a, sub, null, new File(_root, "missing")));
        // With false, sub adds nothing, so only a.txt's 10 bytes count.
        assertEquals(10, FileUtil7.getTotalLength(false, a, sub));
        // rounded up to whole blocks per file: 4096 + 8192 + 4096 + 4096 + 4096
        assertEquals(4 * 4096 + 8192, FileUtil7.getTotalLength(true, 4096, _root));
    }

    @Test
    public void testWalkVisitsTreeAndHonoursSkipSubtree() throws IOException {
        final List<String> seen = new ArrayList<>();
        FileVisitor<File> visitor = new FileVisitor<File>() {
            @Override
            public FileVisitResult preVisitDirectory(File dir) {
                seen.add("pre " + dir.getName());
                return dir.getName().equals("skip") ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(File file) {
                seen.add(file.getName());
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(File dir) {
                seen.add("post " + dir.getName());
                return FileVisitResult.CONTINUE;
            }
        };
        // walkFileTree returns the directory it started from.
        assertEquals(_root, FileUtil7.walkFileTree(_root, visitor, null));
        // The visit order is not fixed, so the log is sorted. "skip" has a pre entry but neither
        // e.txt nor a post entry, so SKIP_SUBTREE also leaves out its postVisitDirectory.
        Collections.sort(seen);
        assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt", "d.txt", "post deep", "post root", "post sub",
                "pre deep", "pre root", "pre skip", "pre sub"), seen);
    }
}
