/*
 * Tests StatusEventManager through one shared manager: events are added, updated and removed by
 * key, and each step reaches its listeners in order. A listener that joins late gets the events
 * already held, and the same events show up in the JMX Events table. A tray message raised while
 * account work runs posts a singleton AtomEvent. The second test checks that a listener failing on
 * update is logged with the new event, while the update itself still takes effect.
 */
package com.elsatia.container.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elsatia.container.config.management.ManagementUtil;
import com.elsatia.execution.ExecutionManager;
import com.elsatia.execution.ExecutionTask;
import com.elsatia.model.event.StatusEvent;

import java.awt.TrayIcon;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StatusEventManagerTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /** Records each call as "added:status:singleton", "updated:status" or "removed:status". */
    private static class Recorder implements StatusEventListener {
        /**
         * _calls keeps every call in order, while _events keeps only added events, so indexes into
         * the two lists differ once updates or removals happen.
         */
        final List<String> _calls = new ArrayList<>();
        final List<StatusQueueEvent> _events = new ArrayList<>();

        @Override
        public void addedEvent(StatusQueueEvent event, boolean singleton) {
            _calls.add("added:" + event.getStatus() + ":" + singleton);
            _events.add(event);
        }

        @Override
        public void updatedEvent(StatusQueueEvent event) {
            _calls.add("updated:" + event.getStatus());
        }

        @Override
        public void removedEvent(StatusQueueEvent event) {
            _calls.add("removed:" + event.getStatus());
        }
    }

    /**
     * Builds an INFO event of type "atom.test" at the given millisecond time, with a fixed title
     * and a message equal to its status, so a formatted event can be told apart by status alone.
     */
    private static StatusQueueEvent event(AccountConfig ac, long time, String status) {
        return new StatusQueueEvent(ac, "atom.test", StatusEvent.Level.INFO, new Date(time), null, status) {
            @Override
            public String formatDefaultTitle() {
                return "title";
            }

            @Override
            public String formatDefaultMessage() {
                return getStatus();
            }
        };
    }

    @Test
    public void testEventsAddUpdateRemoveListenShowOverJmxAndBeacon() throws Exception {
        ContainerConfig config = ContainerConfig.createTest(null, new Properties(), _tmp.newFolder("atom"));
        AccountConfig ac = config.getAccountConfig(config.getContainerAccountId());
        StatusEventManager sem = config.getStatusEventManager();
        Recorder early = new Recorder();
        sem.addListener(early);

        // "late" is added before "early" but has the later time, which lets the sorted check below
        // show that getEventList orders by time and not by insertion.
        String late = sem.addEvent(event(ac, 3000, "late"));
        String first = sem.addEvent(event(ac, 1000, "early"));
        // A singleton add reaches listeners as "added:once:true" but returns no key and is not
        // kept, so "once" is missing from the list below.
        assertNull(sem.addEvent(event(ac, 2000, "once"), true));
        sem.updateEvent(late, event(ac, 3000, "later"));
        // An unknown key changes nothing and notifies no listener; the expected call list has no
        // "updated:unknown".
        sem.updateEvent("99", event(ac, 4000, "unknown"));
        assertEquals("later", sem.getEvent(late).getStatus());
        List<String> sorted = new ArrayList<>();
        for (StatusQueueEvent e : sem.getEventList()) {
            sorted.add(e.getStatus());
        }
        assertEquals(Arrays.asList("early", "later"), sorted);
        // The new listener is sent an add for each held event, in list order and with singleton
        // false, but none of the earlier updates or removals.
        Recorder joining = new Recorder();
        sem.addListener(joining);
        assertEquals(Arrays.asList("added:early:false", "added:later:false"), joining._calls);

        String name = config.getManagementServiceName("StatusEventManager");
        ManagementUtil.registerContainerService(name, sem);
        // The Events table is keyed by event key, and each row holds status, level name, account
        // id and recorded date.
        TabularData events = (TabularData) ManagementUtil.getMBeanServer().getAttribute(new ObjectName(name), "Events");
        assertEquals(2, events.size());
        CompositeData row = (CompositeData) events.get(new Object[] {late}).get("value");
        assertEquals("later", row.get("status"));
        assertEquals("INFO", row.get("level"));
        assertEquals(ac.getAccountId(), row.get("account"));
        assertEquals(new Date(3000), row.get("recordedDate"));

        sem.removeEvent(first);
        assertNull(sem.getEvent(first));
        assertEquals(Arrays.asList("added:late:false", "added:early:false", "added:once:true", "updated:later",
            "removed:early"), early._calls);

        // a tray message from account work posts a singleton AtomEvent
        ExecutionManager.execute(new ExecutionTask(ac, "work"), () -> {
            ContainerConfig.beaconTrayMessage("Caption", "Disk is filling", TrayIcon.MessageType.WARNING);
            return null;
        });
        // Index 5 follows the five calls recorded so far: three adds, one update and one removal.
        assertEquals("added:Disk is filling:true", early._calls.get(5));
        // Index 3 in _events, because only the three earlier adds were stored there.
        StatusQueueEvent atom = early._events.get(3);
        assertTrue(atom instanceof AtomEvent);
        assertEquals("atom.user.message", atom.getType());
        assertEquals(StatusEvent.Level.WARNING, atom.getLevel());
        assertEquals("Caption", atom.formatDefaultTitle());
        assertEquals(ac.getAccountId(), atom.getAccount());
        // Only "later" is left: "early" was removed, and singleton events are not kept.
        assertEquals(1, sem.getEventList().size());
    }

    @Test
    public void testListenerFailingOnUpdateIsLoggedWithTheNewEvent() {
        // A bare manager is enough here, and its events carry no account.
        StatusEventManager sem = new StatusEventManager();
        sem.addListener(new Recorder() {
            @Override
            public void updatedEvent(StatusQueueEvent event) {
                throw new IllegalStateException("listener broken");
            }
        });
        final List<String> logged = new ArrayList<>();
        // The handler captures messages from the package logger, and parent handlers are switched
        // off so the expected failure stays off the console; the finally block undoes both.
        Logger logger = Logger.getLogger("com.elsatia.container.config");
        Handler handler = new StreamHandler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }
        };
        logger.addHandler(handler);
        logger.setUseParentHandlers(false);
        try {
            String key = sem.addEvent(event(null, 1000, "old"));
            sem.updateEvent(key, event(null, 1000, "new"));
            // The listener threw during the update, yet the stored event is still the new one.
            assertEquals("new", sem.getEvent(key).getStatus());
        } finally {
            logger.removeHandler(handler);
            logger.setUseParentHandlers(true);
        }
        assertEquals(1, logged.size());
        // The log entry must describe the replacement event ("Status: new"), not the one it
        // replaced.
        assertTrue(logged.get(0), logged.get(0).contains("of updated event") && logged.get(0).endsWith("Status: new, fatal error."));
    }
}
