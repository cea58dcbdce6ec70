/*
 * Tests VersionedResource.Util.supercedes: only a strictly higher version with the same name
 * supercedes, so equal versions or different names give false.
 */
package com.elsatia.container.config;

import static org.junit.Assert.*;

import org.junit.Test;

public class VersionedResourceTest {
    private static VersionedResource resource(String name, int version) {
        return new VersionedResource() {
            public Object getName() {
                return name;
            }
            public int getVersion() {
                return version;
            }
        };
    }

    /**
     * The case "b" version 2 against "a" version 1 shows that names are compared before versions.
     */
    @Test
    public void onlyAHigherVersionOfTheSameNameSupercedes() {
        assertTrue(VersionedResource.Util.supercedes(resource("a", 2), resource("a", 1)));
        assertFalse(VersionedResource.Util.supercedes(resource("a", 2), resource("a", 2)));
        assertFalse(VersionedResource.Util.supercedes(resource("b", 2), resource("a", 1)));
    }
}
