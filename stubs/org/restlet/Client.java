// Stand-in for Restlet 1.1 (org.restlet.Client), which is not served here; written from its callers.
package org.restlet;

import com.noelios.restlet.ext.net.HttpClientHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.restlet.data.Protocol;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

/**
 * A client connector. Given protocols, it sends requests over HTTP(S) through an {@link HttpClientHelper}; given
 * none, a subclass does the sending.
 */
public class Client {

    private final Context _context;
    private final List<Protocol> _protocols;
    private final HttpClientHelper _helper;
    private volatile boolean _started;

    /**
     * @param context   the context, whose parameters the helper reads
     * @param protocols the protocols, or null for none
     */
    public Client(Context context, List<Protocol> protocols) {
        _context = context;
        _protocols = (protocols == null) ? new ArrayList<>() : new ArrayList<>(protocols);
        _helper = _protocols.isEmpty() ? null : new HttpClientHelper(this);
    }

    public Context getContext() {
        return _context;
    }

    /**
     * @return the live list of protocols
     */
    public List<Protocol> getProtocols() {
        return _protocols;
    }

    /**
     * Sends the request and waits for its response. A failure to connect or communicate gives a connector error status,
     * not an exception.
     */
    public final Response handle(Request request) {
        Response response = new Response();
        handle(request, response);
        return response;
    }

    public void handle(Request request, Response response) {
        init(request, response);
        if (_helper != null) {
            _helper.handle(request, response);
        } else {
            response.setStatus(new Status(Status.CONNECTOR_ERROR_INTERNAL,
                    new IllegalStateException("no protocol to send " + request.getResourceRef())));
        }
    }

    /**
     * Starts this client if it is stopped. A failure to start is logged.
     */
    protected void init(Request request, Response response) {
        if (isStopped()) {
            try {
                start();
            } catch (Exception e) {
                _context.getLogger().log(Level.WARNING, "Unable to start the client", e);
            }
        }
    }

    public void start() throws Exception {
        if (_helper != null) {
            _helper.start();
        }
        _started = true;
    }

    public void stop() throws Exception {
        if (_helper != null) {
            _helper.stop();
        }
        _started = false;
    }

    public boolean isStarted() {
        return _started;
    }

    public boolean isStopped() {
        return !_started;
    }
}
