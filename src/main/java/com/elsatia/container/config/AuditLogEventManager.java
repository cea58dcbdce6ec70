package com.elsatia.container.config;

import com.elsatia.util.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Passes each audit event that an account fires to every listener. A failing listener is logged and never
 * stops other listeners or the caller.
 */
public class AuditLogEventManager {

    private final static Logger logger = Logger.getLogger("com.elsatia.container.config");

    private final List<Consumer<? super AuditLogEvent>> _listeners = new CopyOnWriteArrayList<>();

    public void fireEvent(AuditLogEvent event) {
        for (Consumer<? super AuditLogEvent> listener : _listeners) {
            try {
                listener.accept(event);
            } catch (Throwable t) {
                LogUtil.severe(logger, t, "Unable to notify audit log listener %s of event %s, fatal error.",
                               listener, event);
            }
        }
    }

    public void addListener(Consumer<? super AuditLogEvent> listener) {
        if (listener != null) {
            _listeners.add(listener);
        }
    }

    public void removeListener(Consumer<? super AuditLogEvent> listener) {
        _listeners.remove(listener);
    }
}
