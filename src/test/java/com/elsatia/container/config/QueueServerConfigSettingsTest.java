/*
 * Checks that QueueServerConfig.toProperties writes each field of a queue server update to its
 * key, and that the durability guarantee read through a test ContainerConfig defaults to HIGHEST
 * and follows the property when it is set.
 */
package com.elsatia.container.config;

import static com.elsatia.container.config.HTTPServerConfigSettingsTest.bean;
import static com.elsatia.container.config.HTTPServerConfigSettingsTest.vals;
import static com.elsatia.container.config.QueueServerConfig.*;
import static org.junit.Assert.assertEquals;

import com.elsatia.model.message.update.QueueServerConfigurationUpdate;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueueServerConfigSettingsTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void testUpdateWrittenAndDurabilityReadBack() throws Exception {
        Properties props = QueueServerConfig.toProperties(bean(QueueServerConfigurationUpdate.class,
                "<queueServerConfigurationUpdate><port>61718</port><maxTaskThreads>5</maxTaskThreads>"
                + "<memoryUsagePercent>30.5</memoryUsagePercent><queueMemoryUsagePercent>2</queueMemoryUsagePercent>"
                + "<diskUsage>1073741824</diskUsage></queueServerConfigurationUpdate>"), new Properties());
        // The queue memory percent given as 2 is written as "2.0", so it is held as a
        // floating-point value, and wait-for-space is written empty since the update omits it.
        assertEquals("61718|5|30.5|2.0|1073741824|", vals(props, KEY_PORT, KEY_MAX_TASK_TPOOL_SIZE, KEY_MEM_USAGE_PCT,
                KEY_QUEUE_MEM_USAGE_PCT, KEY_DISK_USAGE, KEY_WAIT_FOR_SPACE));
        // No durability key has been written, so the guarantee read back is HIGHEST.
        assertEquals(DurabilityGuarantee.HIGHEST,
                QueueServerConfig.getDurabiltyGuarantee(ContainerConfig.createTest(null, props, _tmp.newFolder())));
        props.setProperty(KEY_DURABILITY_GUARANTEE, "high");
        // The lower-case value "high" is read as HIGH.
        assertEquals(DurabilityGuarantee.HIGH,
                QueueServerConfig.getDurabiltyGuarantee(ContainerConfig.createTest(null, props, _tmp.newFolder())));
    }
}
