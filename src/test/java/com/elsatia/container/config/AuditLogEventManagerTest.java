/*
 * Checks that an audit log entry added on the container's own account reaches a listener on the
 * container's audit log event manager by the time the call returns, carrying the same account
 * config and every field the entry was given.
 */
package com.elsatia.container.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.elsatia.model.event.AuditLogAction;
import com.elsatia.model.event.AuditLogLevel;
import com.elsatia.model.event.AuditLogModifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuditLogEventManagerTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void testAccountAuditLogReachesContainerListener() throws Exception {
        ContainerConfig config = ContainerConfig.createTest(null, new Properties(), _tmp.newFolder("atom"));
        AccountConfig ac = config.getAccountConfig(config.getContainerAccountId());
        List<AuditLogEvent> events = new ArrayList<>();
        // The listener is a method reference that collects each event into the list.
        config.getAuditLogEventManager().addListener(events::add);

        ac.addAuditLog("Property changed", AuditLogLevel.INFO, "property", AuditLogAction.UPDATE,
            AuditLogModifier.SUCCESS, Collections.singletonMap("name", "x"));
        // Checked right after addAuditLog returns, so the event must already have been delivered.
        assertEquals(1, events.size());
        AuditLogEvent event = events.get(0);
        // The event carries the very account config instance the entry was added on.
        assertSame(ac, event.getAccountConfig());
        assertEquals("Property changed", event.getMessage());
        assertEquals(AuditLogLevel.INFO, event.getLevel());
        assertEquals("property", event.getType());
        assertEquals(AuditLogAction.UPDATE, event.getAction());
        assertEquals(AuditLogModifier.SUCCESS, event.getModifier());
        assertEquals("x", event.getProperties().get("name"));
    }
}
