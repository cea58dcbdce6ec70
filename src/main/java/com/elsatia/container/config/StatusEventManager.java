/*
 * Keeps the current status events in a concurrent map under keys drawn from a counter, and tells
 * registered listeners about each add, update and removal. A Throwable from a listener is logged
 * and swallowed, so one listener cannot stop the others or fail the caller. Singleton events are
 * only broadcast, never stored. A new listener is first sent every stored event, oldest recorded
 * date first, so it starts with the same view as listeners registered earlier.
 */
package com.elsatia.container.config;

import com.elsatia.container.config.management.StatusEventManagerMXBean;
import com.elsatia.container.config.management.StatusQueueEventBean;
import com.elsatia.util.LogUtil;
import com.elsatia.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class StatusEventManager implements StatusEventManagerMXBean {
    
    private final static Logger logger = Logger.getLogger("com.elsatia.container.config");
 
    protected final static Comparator<StatusQueueEvent> DATE_COMPARATOR = new Comparator<StatusQueueEvent>(){
        @Override
        public int compare(StatusQueueEvent o1, StatusQueueEvent o2) {
            return o1.getRecordedDate().compareTo(o2.getRecordedDate());
        }
    };
    
    /**
     * Instance field that orders map entries by the recorded date of their event; getEntryList
     * uses it to sort the replay.
     */
    Comparator<Map.Entry<String, StatusQueueEvent>> MAP_DATE_COMPARATOR = new Comparator<Map.Entry<String, StatusQueueEvent>>() {
        @Override
        public int compare(Entry<String, StatusQueueEvent> o1,
                Entry<String, StatusQueueEvent> o2) {
            return o1.getValue().getRecordedDate()
                    .compareTo(o2.getValue().getRecordedDate());
        }
    };

    private final ConcurrentMap<String, StatusQueueEvent> events = new ConcurrentHashMap<String, StatusQueueEvent>();
   
    /**
     * Produces keys "1", "2" and so on; only stored events use a number.
     */
    private final AtomicInteger eventKeyCounter = new AtomicInteger();
    
    /**
     * Copy-on-write lets notification loops iterate a snapshot while listeners are added or
     * removed concurrently.
     */
    private final List<StatusEventListener> _listeners = new CopyOnWriteArrayList<StatusEventListener>();
    
    @Override
    public Map<String, StatusQueueEventBean> getEvents() {
        // Read-only view backed by the live map, so it shows later changes. It can be typed with
        // StatusQueueEventBean values because StatusQueueEvent implements that interface.
        return Collections.unmodifiableMap(events);
    }
    
    public String addEvent(StatusQueueEvent se) {
        return addEvent(se,false);
    }
    
    /**
     * For a singleton event the key stays null, nothing is stored, and listeners get
     * singleton=true. For example, add, singleton add, add yields keys "1", null, "2".
     */
    public String addEvent(StatusQueueEvent se, boolean singleton) {
        String eventKey = null;
        if (!singleton) {
            eventKey = String.valueOf(eventKeyCounter.incrementAndGet());
            
            events.put(eventKey,se);
        }
        
        // Catching Throwable keeps a failing listener from stopping delivery to the rest or from
        // hiding the returned key.
        for (StatusEventListener listener: _listeners) {
            try {
                listener.addedEvent(se,singleton);
            } catch(Throwable t) {
                LogUtil.severe(logger,t,"Unable to notify event listener %s of new event %s, fatal error.",listener,se.toString());
            }
        }
        
        return eventKey;
    }
    
    public StatusQueueEvent getEvent(String eventKey) {
        // A blank key returns null without a lookup; this also keeps null away from
        // ConcurrentHashMap.get, which rejects it.
        if (!StringUtil.isBlank(eventKey)) {
            return events.get(eventKey);
        }
        return null;
    }
    
    public void updateEvent(String eventKey, StatusQueueEvent newEvent) {
        if (!StringUtil.isBlank(eventKey)) {
            StatusQueueEvent event = events.get(eventKey);
            // Unknown keys are ignored, and no listener hears about them. Listeners receive the
            // new event, not the one it replaced.
            if (event != null) {
                events.replace(eventKey, newEvent);
                
                for (StatusEventListener listener: _listeners) {
                    try {
                        listener.updatedEvent(newEvent);
                    } catch(Throwable t) {
                        LogUtil.severe(logger,t,"Unable to notify event listener %s of updated event %s, fatal error.",listener,newEvent.toString());
                    }
                }
            }
        }
    }    
    
    /**
     * Removes the specified event from the list as long as the event key is not blank.
     * Listeners are notified only if an event was actually removed.
     * @param eventKey
     */
    public void removeEvent(String eventKey) {
        if (!StringUtil.isBlank(eventKey)) {
            // remove returns null when the key is absent, which is what limits notification to
            // real removals.
            StatusQueueEvent oldEvent = events.remove(eventKey);
            if (oldEvent != null) {
                for (StatusEventListener listener: _listeners) {
                    try {
                        listener.removedEvent(oldEvent);
                    } catch(Throwable t) {
                        LogUtil.severe(logger,t,"Unable to notify event listener %s of removed event %s, fatal error.",listener,oldEvent.toString());
                    }
                }
            }
        }
    }
        
    public List<StatusQueueEvent> getEventList() {
        return getEventList(DATE_COMPARATOR);
    }
    
    public List<StatusQueueEvent> getEventList(Comparator<? super StatusQueueEvent> c) {
        // Copies the values so sorting never touches the map; the result is a snapshot the caller
        // may change freely.
        List<StatusQueueEvent> listcopy = new ArrayList<StatusQueueEvent>(events.values());
        Collections.sort(listcopy, c);
        return listcopy;
    }

    /**
     * Returns the list of status update entries that are held by this object,
     * sorted by recorded date.
     * 
     * @return a list of event entries.
     */
    public List<Entry<String, StatusQueueEvent>> getEntryList() {
        // Entries come from the live entry set, so getValue reflects the event held at copy time;
        // they are sorted oldest first.
        List<Entry<String, StatusQueueEvent>> listcopy = new ArrayList<Entry<String, StatusQueueEvent>>(
                events.entrySet());
        Collections.sort(listcopy, MAP_DATE_COMPARATOR);
        return listcopy;
    }
    
    public void addListener(StatusEventListener listener) {
        if (listener != null) {
            // The listener is registered before the replay, so it also hears about events arriving
            // afterwards.
            _listeners.add(listener);
            
            List<Entry<String, StatusQueueEvent>> entryList = getEntryList();
            for (Entry<String, StatusQueueEvent> entry : entryList) {
                StatusQueueEvent curEvent = entry.getValue();
                try {
                    // Replayed events are always reported as non-singleton, since only stored
                    // events are replayed.
                    listener.addedEvent(curEvent, false);
                } catch (Throwable t) {
                    LogUtil.severe(
                            logger,
                            t,
                            "Unable to notify event listener %s of current event %s, fatal error.",
                            listener, curEvent.toString());
                }
            }
        }
    }
    
    /**
     * Removes by equals; a listener that is not registered is ignored.
     */
    public void removeListener(StatusEventListener listener) {
        _listeners.remove(listener);
    }   
    
}
