/*
 * Keeps a status event as named fields of a tracked document. The constructor writes id, type,
 * level, account, container and recorded date under fixed keys, and each getter reads its value
 * back by the same key. The level round-trips through its enum name, so getLevel rebuilds it with
 * Level.valueOf. The effective container is the one field with its own setter and no constructor
 * argument.
 */
package com.elsatia.model.event;

import com.elsatia.track.TrackDocument;

import java.util.Date;
import java.util.UUID;

/**
 * A typed, levelled status event kept as tracked-document fields. Each new event gets a unique id;
 * the level is stored by its name.
 */
public abstract class StatusEvent extends TrackDocument {

    private static final long serialVersionUID = 20240101L;

    /**
     * The getters find a value only under the key it was written with, so changing one of these
     * names makes them miss values written under the old one.
     */
    private static final String FIELD_ID = "id";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_LEVEL = "level";
    private static final String FIELD_ACCOUNT = "account";
    private static final String FIELD_CONTAINER = "container";
    private static final String FIELD_EFFECTIVE_CONTAINER = "effectivecontainer";
    private static final String FIELD_RECORDED_DATE = "recordeddate";

    /** The severity of an event. */
    public enum Level {
        INFO,
        WARNING,
        ERROR
    }

    public StatusEvent(String type, Level level, String accountId, String containerId, Date recordedDate) {
        setField(FIELD_ID, UUID.randomUUID().toString());
        setField(FIELD_TYPE, type);
        // A null level is kept as null, since calling name() on it would throw
        // NullPointerException.
        setField(FIELD_LEVEL, (level == null) ? null : level.name());
        setField(FIELD_ACCOUNT, accountId);
        setField(FIELD_CONTAINER, containerId);
        setDateField(FIELD_RECORDED_DATE, recordedDate);
    }

    /** Copies all fields, the id included. */
    public StatusEvent(StatusEvent event) {
        super(event);
    }

    public String getId() {
        return getField(FIELD_ID);
    }

    public String getType() {
        return getField(FIELD_TYPE);
    }

    /** @return true if the type starts with the prefix, e.g. "atom.". */
    public boolean matchesType(String prefix) {
        String type = getType();
        // A null type gives false, and an empty prefix matches any non-null type.
        return type != null && type.startsWith(prefix);
    }

    public Level getLevel() {
        String level = getField(FIELD_LEVEL);
        // valueOf throws IllegalArgumentException for a stored string that is not exactly INFO,
        // WARNING or ERROR, such as "info".
        return (level == null) ? null : Level.valueOf(level);
    }

    public String getAccount() {
        return getField(FIELD_ACCOUNT);
    }

    public String getContainer() {
        return getField(FIELD_CONTAINER);
    }

    public String getEffectiveContainer() {
        return getField(FIELD_EFFECTIVE_CONTAINER);
    }

    public void setEffectiveContainer(String containerId) {
        setField(FIELD_EFFECTIVE_CONTAINER, containerId);
    }

    public Date getRecordedDate() {
        return getDateField(FIELD_RECORDED_DATE, null);
    }

    @Override
    public String toString() {
        return "Type: " + getType() + " Level: " + getLevel() + " Account: " + getAccount()
            + " Container: " + getContainer() + " Recorded: " + getRecordedDate();
    }
}
