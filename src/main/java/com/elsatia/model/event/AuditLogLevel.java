package com.elsatia.model.event;

/** The level of an audit-log record. */
public enum AuditLogLevel {
    INFO,
    WARNING,
    ERROR
}
