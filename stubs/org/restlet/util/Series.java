// Stand-in for Restlet 1.1 (org.restlet.util.Series), which is not served here; written from its callers.
package org.restlet.util;

import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.data.Parameter;

/**
 * An ordered list of named values, where a name may occur more than once.
 *
 * @param <E> the entry type
 */
public abstract class Series<E extends Parameter> extends CopyOnWriteArrayList<E> {

    private static final long serialVersionUID = 1L;

    /**
     * @return a new entry with the given name and value
     */
    protected abstract E createEntry(String name, String value);

    /**
     * Appends an entry.
     */
    public boolean add(String name, String value) {
        return add(createEntry(name, value));
    }

    /**
     * Replaces the first entry with the given name and removes the others, or appends one if there is none.
     *
     * @return the entry set
     */
    public synchronized E set(String name, String value, boolean ignoreCase) {
        E entry = createEntry(name, value);
        int first = -1;
        for (int i = size() - 1; i >= 0; i--) {
            if (matches(get(i).getName(), name, ignoreCase)) {
                if (first >= 0) {
                    remove(first);
                }
                first = i;
            }
        }
        if (first >= 0) {
            set(first, entry);
        } else {
            add(entry);
        }
        return entry;
    }

    /**
     * @return the value of the first entry with the given name (case-sensitive), or null
     */
    public String getFirstValue(String name) {
        for (E entry : this) {
            if (matches(entry.getName(), name, false)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static boolean matches(String entryName, String name, boolean ignoreCase) {
        return ignoreCase ? entryName.equalsIgnoreCase(name) : entryName.equals(name);
    }
}
