package com.elsatia.container.util;

import java.nio.file.DirectoryStream;

/**
 * {@code DirectoryStream} whose {@code close} method does not throw checked exceptions.
 *
 * @param <T>
 *            the type of element returned by this stream's {@code iterator}
 */
@Deprecated
public interface QuietDirectoryStream<T> extends DirectoryStream<T> {

	/**
	 * Returns whether the stream has no values remaining.
	 * 
	 * @return whether the stream has no values remaining
	 */
	boolean isEmpty();

	/**
	 * This narrows DirectoryStream.close(), which declares IOException, so callers can close the
	 * stream without handling a checked exception.
	 */
	@Override
	void close();
}
