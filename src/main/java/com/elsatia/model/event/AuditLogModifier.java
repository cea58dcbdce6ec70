package com.elsatia.model.event;

/** The modifier of an audit-log record. */
public enum AuditLogModifier {
    SUCCESS,
    FAILURE
}
