package com.elsatia.container.util;

import com.elsatia.container.config.ContainerConfig;
import com.elsatia.restlet.retry.StatusRetry;
import com.elsatia.util.retry.RetryStrategy;

import org.restlet.data.Status;

/**
 * A strategy that retries requests when it receives a 503 response.
 */
public class PlatformUnavailableRetry extends StatusRetry {

	/**
	 * Constructs a new instance using the medium retry strategy.
	 */
	public PlatformUnavailableRetry() {
		// 503 Service Unavailable is the only status listed as retryable. The delays come from the
		// container's medium retry strategy.
		super(ContainerConfig.MEDIUM_RETRY, new Status[] { Status.SERVER_ERROR_SERVICE_UNAVAILABLE });
	}

	/**
	 * Constructs a new instance to delegate to the specified strategy.
	 * 
	 * @param delegate
	 *            the delegate strategy to use
	 */
	public PlatformUnavailableRetry(RetryStrategy delegate) {
		super(delegate, new Status[] { Status.SERVER_ERROR_SERVICE_UNAVAILABLE });
	}
}
