/*
 * Checks TemplateUtil.formatTemplated. Braced names are filled from a map, backslash escapes give
 * literal braces and backslashes, and a name mapped to null expands to nothing. An unknown name,
 * an unclosed brace or a trailing backslash each throw an IOException whose message names the
 * problem.
 */
package com.elsatia.container.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TemplateUtilExpandTest {

    private static Map<String, String> values() {
        Map<String, String> values = new HashMap<>();
        values.put("world", "planet Earth");
        // The key exists with a null value, so "{empty}" expands to nothing rather than failing as
        // the unknown "moon" does.
        values.put("empty", null);
        return values;
    }

    @Test
    public void testNamesEscapesAndNullValuesExpand() throws IOException {
        // Trace: "\{world\}" gives "{world}", "\\" gives one backslash, a lone "}" is copied, and
        // "{empty}" gives "", so "!" follows the space.
        assertEquals("hello planet Earth, {world} \\ } !",
                TemplateUtil.formatTemplated("hello {world}, \\{world\\} \\\\ } {empty}!", values()));
    }

    @Test
    public void testUnknownNameAndBrokenTemplatesFail() {
        String[][] cases = { { "hi {moon}", "'moon' not found" }, { "hi {world", "unterminated" },
                { "hi \\", "ends with backslash" } };
        for (String[] c : cases) {
            try {
                TemplateUtil.formatTemplated(c[0], values());
                fail("no error for " + c[0]);
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }
}
