package com.elsatia.container.util;

import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.RequestUtil;
import com.elsatia.restlet.client.ClientUtil;
import com.elsatia.restlet.client.RequestFactory;
import com.elsatia.util.retry.PhasedRetry;
import com.elsatia.util.retry.RetryStrategy;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.restlet.data.Method;
import org.restlet.data.Response;

/**
 * Enables the synchronous execution of a retryable Restlet request, wrapped in a <code>Future</code> that can
 * immediately respond to a cancellation request.
 * 
 * @param <T>
 *            the result of executing the request
 */
public abstract class InterruptibleRetryingRequest<T> implements Future<T> {

	// HTTP client that can immediately respond to a cancellation request
	private final InterruptibleHttpClient _clientHttp = new InterruptibleHttpClient();
	private final RequestFactory _requestFactory;
	private final int _maxRetries;
	private final int[] _delays;
	// whether the request has completed successfully
	private volatile boolean _complete;
	// whether the request has been cancelled
	private volatile boolean _cancelled;
	// thread that is currently executing the request
	private volatile Thread _executor;
	// the converted response of the request
	private T _result;

	/**
	 * Constructs a new instance with the specified request details, using the default scheduled delays between retries.
	 * 
	 * @param config
	 *            the parent container configuration for the request
	 * @param method
	 *            the HTTP method of the request
	 * @param url
	 *            the target URL of the request
	 * @param maxRetries
	 *            the maximum number of retries for the request
	 */
	public InterruptibleRetryingRequest(ContainerConfig config, Method method, String url, int maxRetries) {
		this(config, method, url, maxRetries, PhasedRetry.DEFAULT_DELAYS);
	}

	/**
	 * Constructs a new instance with the specified request details.
	 * 
	 * @param config
	 *            the parent container configuration for the request
	 * @param method
	 *            the HTTP method of the request
	 * @param url
	 *            the target URL of the request
	 * @param maxRetries
	 *            the maximum number of retries for the request
	 * @param delays
	 *            the scheduled delays between retries
	 */
	public InterruptibleRetryingRequest(ContainerConfig config, Method method, String url, int maxRetries,
			int... delays) {
		_requestFactory = RequestUtil.formatRetryableRequest(method, url, null, config);
		_maxRetries = maxRetries;
		_delays = delays;
	}

	/**
	 * Converts the response from the server to a result value.
	 * 
	 * @param response
	 *            the response from the server
	 * @return the result of processing the response
	 * @throws IOException
	 *             if there is a network error reading the response
	 */
	protected abstract T convert(Response response) throws IOException;

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// A second call, or a call after success, returns false and does nothing, so the stop and
		// interrupt happen at most once.
		if (_complete || _cancelled) {
			return false;
		}
		_cancelled = true;
		if (mayInterruptIfRunning) {
			try {
				// The HTTP client is stopped as well as the thread being interrupted, so a request
				// in progress ends and not only the wait between retries. Any failure here is
				// ignored so the interrupt still happens.
				_clientHttp.stop();
			} catch (Exception ex) {
				// ignore
			}
			// Read once into a local because execute() clears _executor in its finally block on
			// another thread, so the field could become null between the check and the call.
			Thread executor = _executor;
			if (executor != null) {
				executor.interrupt();
			}
		}
		return true;
	}

	@Override
	public boolean isCancelled() {
		return _cancelled;
	}

	@Override
	public boolean isDone() {
		return _complete || _cancelled;
	}

	@Override
	public T get() throws InterruptedException, ExecutionException {
		if (_complete) {
			return _result;
		}
		// Each call that finds no result and no cancel runs the request on the calling thread. A
		// deadline of 0 means no time limit.
		execute(0);
		if (!_complete && _cancelled) {
			// cancelled
			throw new CancellationException();
		}
		return _result;
	}

	@Override
	public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (_complete) {
			return _result;
		}
		// Absolute deadline in milliseconds. For example, a 5 SECONDS timeout at time 1000 gives
		// 6000. It is only checked before each retry, so one attempt can run past it.
		long maxTimestamp = System.currentTimeMillis() + unit.toMillis(timeout);
		execute(maxTimestamp);
		if (!_complete) {
			if (_cancelled) {
				throw new CancellationException();
			}
			throw new TimeoutException();
		}
		return _result;
	}

	// internal method that actually executes the request
	private void execute(long maxTimestamp) throws ExecutionException {
		if (_cancelled) {
			return;
		}
		_executor = Thread.currentThread();
		try {
			RetryStrategy retryStrategy = new PhasedRetry(_maxRetries, _delays) {
				@SuppressWarnings("synthetic-access")
				@Override
				protected boolean shouldRetryImpl(int retryNumber, Object status) {
					// Retrying stops when the request is cancelled, when the phased strategy gives
					// up, or once the deadline has passed. A deadline of 0 or less disables the
					// time check.
					return (!_cancelled) && super.shouldRetryImpl(retryNumber, status)
							&& ((maxTimestamp <= 0) || (System.currentTimeMillis() <= maxTimestamp));
				}
			};
			try {
				Response response = ClientUtil.handle(_clientHttp, _requestFactory, retryStrategy);
				// A null or unsuccessful response leaves _complete false. Then get() returns null
				// if not cancelled, and get(timeout) throws TimeoutException.
				if ((response != null) && response.getStatus().isSuccess()) {
					// _result is written before the volatile _complete, so a thread that sees
					// _complete as true also sees the result.
					_result = convert(response);
					_complete = true;
				}
			} catch (GeneralSecurityException | IOException ex) {
				throw new ExecutionException(ex);
			}
		} finally {
			// Cleared so a later cancel() does not interrupt this thread after it has moved on to
			// other work.
			_executor = null;
		}
	}
}
