package com.elsatia.track;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A tracked document: a store of named fields holding String or Date values. Field names are the
 * lowercase names of TrackDocumentFields. Setting a null value removes the field, so the store
 * never holds nulls.
 */
public class TrackDocument implements Serializable {

    private static final long serialVersionUID = 20240101L;

    private final Map<String, Object> _fields;

    protected TrackDocument() {
        _fields = new ConcurrentHashMap<String, Object>();
    }

    /** Copies the fields of the other document. */
    protected TrackDocument(TrackDocument other) {
        _fields = new ConcurrentHashMap<String, Object>(other._fields);
    }

    public void setField(String name, String value) {
        put(name, value);
    }

    /** @return the field as a String, or null if it is not set. */
    public String getField(String name) {
        Object value = _fields.get(name);
        return (value == null) ? null : value.toString();
    }

    public void setDateField(String name, Date value) {
        put(name, value);
    }

    /** @return the date field, or def if it is not set or not a date. */
    public Date getDateField(String name, Date def) {
        Object value = _fields.get(name);
        return (value instanceof Date) ? (Date) value : def;
    }

    /**
     * @return a fresh, mutable copy of the fields; the values are non-null Strings and Dates.
     */
    public Map<String, Object> getAsTypedValues() {
        return new HashMap<String, Object>(_fields);
    }

    private void put(String name, Object value) {
        if (value == null) {
            _fields.remove(name);
        } else {
            _fields.put(name, value);
        }
    }
}
