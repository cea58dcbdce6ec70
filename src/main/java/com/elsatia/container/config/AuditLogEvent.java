/*
 * Holds one audit record of an action on an account, which AuditLogEventManager passes to each of
 * its listeners. Every field is final and set once in the constructor, then only read through the
 * getters. The properties map cannot be changed through the record.
 */
package com.elsatia.container.config;

import com.elsatia.model.event.AuditLogAction;
import com.elsatia.model.event.AuditLogLevel;
import com.elsatia.model.event.AuditLogModifier;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An audit record of an action on an account.
 */
public class AuditLogEvent {

    private final AccountConfig _accountConfig;
    private final String _message;
    private final AuditLogLevel _level;
    private final String _type;
    private final AuditLogAction _action;
    private final AuditLogModifier _modifier;
    private final Map<String, String> _properties;

    /**
     * @param properties extra values of the record, copied; may be null
     */
    public AuditLogEvent(AccountConfig accountConfig, String message, AuditLogLevel level, String type,
                         AuditLogAction action, AuditLogModifier modifier, Map<String, String> properties) {
        _accountConfig = accountConfig;
        _message = message;
        _level = level;
        _type = type;
        _action = action;
        _modifier = modifier;
        // A null map becomes the shared empty map, so getProperties never returns null. A given
        // map is copied before it is wrapped, so a key the caller adds to its own map later does
        // not show in the record.
        _properties = properties == null ? Collections.<String, String>emptyMap()
                                         : Collections.unmodifiableMap(new HashMap<>(properties));
    }

    public AccountConfig getAccountConfig() {
        return _accountConfig;
    }

    public String getMessage() {
        return _message;
    }

    public AuditLogLevel getLevel() {
        return _level;
    }

    public String getType() {
        return _type;
    }

    public AuditLogAction getAction() {
        return _action;
    }

    public AuditLogModifier getModifier() {
        return _modifier;
    }

    public Map<String, String> getProperties() {
        return _properties;
    }

    @Override
    public String toString() {
        // Leaves out the modifier and the properties. A null account prints as account=null.
        return "AuditLogEvent[account=" + (_accountConfig == null ? null : _accountConfig.getAccountId())
               + ", type=" + _type + ", action=" + _action + ", level=" + _level + ", message=" + _message + "]";
    }
}
