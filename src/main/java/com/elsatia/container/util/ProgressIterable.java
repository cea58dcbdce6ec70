package com.elsatia.container.util;

/**
 * Exposes the current progress for an iterable.
 * 
 * @param <T>
 *            the type of element returned by this iterable's iterator
 */
public interface ProgressIterable<T> extends Iterable<T> {

	/**
	 * Returns the index of the most recently delivered element from the iterable.
	 * 
	 * @return the iterator index of the most recently delivered element
	 */
	int getLastIndex();

	/**
	 * Returns the approximate size of the underlying data for the iterable. This may be an estimate or actual size
	 * depending on implementation.
	 * 
	 * @return the approximate size of the underlying data for the iterable
	 */
	int getApproximateSize();

	/**
	 * Returns a message indicating the current progress of the iterable.
	 * 
	 * @return a message indicating the current progress of the iterable
	 */
	String getProgress();
}
