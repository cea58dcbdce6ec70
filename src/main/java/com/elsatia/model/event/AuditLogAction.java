package com.elsatia.model.event;

/** The action of an audit-log record. */
public enum AuditLogAction {
    CREATE,
    UPDATE,
    DELETE
}
