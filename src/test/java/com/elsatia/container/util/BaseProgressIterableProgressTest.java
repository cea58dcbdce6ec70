/*
 * Checks a ProgressIterable's text: label, elements delivered so far and collection size, with the
 * total never reported below the delivered count.
 */
package com.elsatia.container.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class BaseProgressIterableProgressTest {

    @Test
    public void testProgressCountsDeliveredElementsAndNeverShrinksBelowThem() {
        List<String> files = new ArrayList<>(Arrays.asList("a", "b", "c"));
        // The wrapped list stays live, so the size is read again on each getProgress call.
        ProgressIterable<String> iterable = BaseProgressIterable.toProgressIterable(files, "files");
        assertEquals("files 0 of 3", iterable.getProgress());
        Iterator<String> it = iterable.iterator();
        it.next();
        it.next();
        assertEquals("files 2 of 3", iterable.getProgress());
        // the collection shrinks below what was already delivered
        files.clear();
        // Size is now 0, but two elements were delivered, so the total is max(2, 0) = 2.
        assertEquals("files 2 of 2", iterable.getProgress());
    }
}
