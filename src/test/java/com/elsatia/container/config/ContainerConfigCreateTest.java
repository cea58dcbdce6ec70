/*
 * Checks that a test config built over a temporary base directory returns a property it was given
 * and reports that directory as its base.
 */
package com.elsatia.container.config;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContainerConfigCreateTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void testConfigReadsBackPropertyOverTemporaryDirectory() throws Exception {
        File baseDir = _tmp.newFolder("atom");
        Properties props = new Properties();
        props.setProperty("com.elsatia.container.test.value", "hello");
        ContainerConfig config = ContainerConfig.createTest(null, props, baseDir);
        assertEquals("hello", config.getContainerProperty("com.elsatia.container.test.value"));
        // Both sides are made absolute so a relative form held by the config still compares equal.
        assertEquals(baseDir.getAbsoluteFile(), config.getBaseDirectory().getAbsoluteFile());
    }
}
