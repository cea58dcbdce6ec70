/*
 * Callback for StatusEventManager, told when status events are added, updated or removed.
 */
package com.elsatia.container.config;

public interface StatusEventListener {
    
    public void addedEvent(StatusQueueEvent event, boolean singleton);

    public void updatedEvent(StatusQueueEvent event);
    
    public void removedEvent(StatusQueueEvent event);
    
}
