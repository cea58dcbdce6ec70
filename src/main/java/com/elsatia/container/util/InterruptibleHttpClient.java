package com.elsatia.container.util;

import com.elsatia.util.LogUtil;
import com.noelios.restlet.ext.net.HttpClientHelper;
import com.noelios.restlet.ext.net.HttpUrlConnectionCall;
import com.noelios.restlet.http.HttpClientCall;

import java.util.List;
import java.util.logging.Logger;

import org.restlet.Client;
import org.restlet.Context;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.util.Series;

/**
 * Client that disconnects its most recent connection when it is stopped.
 */
public class InterruptibleHttpClient extends Client {

	/**
	 * logger object
	 */
	private static final Logger LOG = LogUtil.getLogger(InterruptibleHttpClient.class);

	/**
	 * helper object that aborts the last connection when the client is stopped.
	 */
	private final InterruptibleHttpClientHelper _helper = new InterruptibleHttpClientHelper(this);

	/**
	 * Create a client with the specific timeouts
	 * 
	 * @param timeout
	 *            int the timeout, no timeout if <=0
	 * @param followRedirects
	 *            indicate that the client should follow redirects
	 */
	public InterruptibleHttpClient(int timeout, boolean followRedirects) {
		// Protocols are registered first, and the timeout and redirect parameters are then added
		// to the same context.
		this();
		initParamaters(timeout, followRedirects);
	}

	private void initParamaters(int timeout, boolean followRedirects) {
		Series<Parameter> params = getContext().getParameters();
		if (followRedirects) {
			// When false, nothing is set, so the connector's default applies.
			params.set("followRedirects", Boolean.TRUE.toString(), false);
		}

		// The same value is used for both the connect and read timeouts. A non-positive value adds
		// neither.
		if (timeout > 0) {
			params.add("connectTimeout", String.valueOf(timeout));
			params.add("readTimeout", String.valueOf(timeout));
		}
	}

	public InterruptibleHttpClient() {
		// The protocol list starts empty and is filled from the helper in initialize.
		super(new Context(LOG), (List<Protocol>) null);
		initialize();
	}

	/**
	 * add the helper's protocols to this object.
	 */
	private void initialize() {
		// Register the HTTP client connector.
		getProtocols().addAll(_helper.getProtocols());
	}

	public void handle(Request request, Response response) {
		init(request, response);
		_helper.handle(request, response);
	}

	@Override
	public void start() throws Exception {
		// Calling start on a running client does nothing, so the helper is never started twice.
		if (isStopped()) {
			super.start();
			_helper.start();
		}
	}

	@Override
	public void stop() throws Exception {
		if (isStarted()) {
			// The helper stops first so the last connection is disconnected before the client
			// itself stops.
			_helper.stop();
			super.stop();
		}
	}

	/**
	 * helper that will disconnect the connection if it exists.
	 */
	private static class InterruptibleHttpClientHelper extends HttpClientHelper {

		/**
		 * The most recently created HttpUrlConnection call.
		 */
		private volatile HttpUrlConnectionCall _lastCall;

		/**
		 * create the helper.
		 * 
		 * @param client
		 *            {@link Client} the client that will be used.
		 */
		public InterruptibleHttpClientHelper(Client client) {
			super(client);
		}

		/**
		 * disconnect the connection of the last call, if any.
		 * 
		 * @throws Exception
		 */
		public void stop() throws Exception {
			// Only the most recent call is disconnected. The reference is not cleared, so a later
			// stop disconnects the same connection again.
			if (_lastCall != null) {
				_lastCall.getConnection().disconnect();
			}
		}

		@Override
		public HttpClientCall create(Request request) {
			HttpClientCall call = super.create(request);
			// Other call types are not tracked, so stop cannot interrupt them.
			if (call instanceof HttpUrlConnectionCall) {
				_lastCall = (HttpUrlConnectionCall) call;
			}
			return call;
		}
	}
}
