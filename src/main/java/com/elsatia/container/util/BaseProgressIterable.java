package com.elsatia.container.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * Simple base class for iterables which support displaying their current progress through their iteration. 
 * 
 * @param <T> the type of element in this iterable.
 */
public abstract class BaseProgressIterable<T> implements ProgressIterable<T> {

    /**
     * -1 means no element has been returned yet, so progress reads "0 of n" before the first
     * next().
     */
    private int _lastIdx = -1;

    
    /**
     * Increments the last index once, to output the progress ("last index" + 1 out of "approximate size").
     */
    protected void moveNext() {
        _lastIdx++;
    }

    @Override
    public int getLastIndex() {
        return _lastIdx;
    }

    @Override
    public int getApproximateSize() {
        // Never reports fewer than have already been returned. For example, if 5 elements were
        // returned and the collection shrank to 3, the size is reported as 5.
        return Math.max(getCurrentSize(), _lastIdx + 1);
    }

    @Override
    public String getProgress() {
        // With "files", an index of 2 and a size of 10, this yields "files 3 of 10".
        return getElementTypeName() + " " + (getLastIndex() + 1) + " of " + getApproximateSize();
    }

    /**
     * Create an iterator which counts each iteration.
     * This method is shared as a convenience for classes which extend {@link BaseProgressIterable}.
     * @param delegate {@link Iterator} the iterator being wrapped
     * @return {@link Iterator} an iterator which automatically updates the last index of this iterable.
     */
    protected Iterator<T> trackIterator(final Iterator<T> delegate) {
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return delegate.hasNext();
            }
    
            @Override
            public T next() {
                // The count is advanced only after the delegate returns. A NoSuchElementException
                // from the delegate leaves the index unchanged.
                T next = delegate.next();
                moveNext();
                return next;
            }
    
            @Override
            public void remove() {
                // Removal is rejected even when the delegate would allow it.
                throw new UnsupportedOperationException();
            }
        };
    }
    
    /**
     * @return the string name of this iterable element in plural form, for use in progress messages.
     * 
     *  e.g., "files" or "records" 
     */
    protected abstract String getElementTypeName();
    
    /**
     * @return the current size of the backing collection. Note that this may change as the 
     * iteration proceeds.
     */
    protected abstract int getCurrentSize();
    
    /**
     * A convenience method for wrapping up any collection in this iterable utility.
     * 
     * @param collection a collection of <T> to convert.
     * @param elementName {@link String} the name of each individual element in the collection,
     * for use in progress string construction.
     * 
     * e.g., "records" or "files"
     * 
     * @return the iterable (a wrapper, in fact) of the given collection.
     */
    public static <T> ProgressIterable<T> toProgressIterable(
            final Collection<T> collection, final String elementName) {
        return new BaseProgressIterable<T>() {
            @Override
            public Iterator<T> iterator() {
                // The index belongs to the iterable, not the iterator, so a second iteration keeps
                // counting from where the first stopped.
                return trackIterator(collection.iterator());
            }

            @Override
            protected String getElementTypeName() {
                return elementName;
            }

            @Override
            protected int getCurrentSize() {
                // The size is read live on every progress call.
                return collection.size();
            }
        };
    }
}
