/*
 * Checks that RequestUtil signs requests with the container's key in an Authorization header that
 * verifies against the container certificate, that the retryable download request carries neither
 * that header nor the date header, and that each client RequestUtil creates uses an SSL socket
 * factory from TLSHttpClientConverter that enables only TLSv1.2 or TLSv1.3.
 */
package com.elsatia.container.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elsatia.platform.PlatformStandIn;
import com.elsatia.restlet.client.ClientUtil;
import com.elsatia.restlet.client.TLSHttpClientConverter;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.Client;
import org.restlet.data.Method;

public class RequestUtilSigningTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();
    private PlatformStandIn _platform;

    @After
    public void stopPlatform() {
        // The TLS test never starts a server, so the field can be null here.
        if (_platform != null) {
            _platform.close();
        }
    }

    @Test
    public void testSignedRequestsCarryAtomAuthorizationAndDownloadsNone() throws Exception {
        _platform = new PlatformStandIn(0, _tmp.newFolder("platform"));
        ContainerConfig config = SignedTestConfig.create(_tmp.newFolder("atom"), _platform.getUrl());
        String url = config.getContainerUrl() + "/status";
        Client client = RequestUtil.newClient();
        // Three requests in order: a plain signed one, a retryable signed one, and a retryable
        // download request built without a config.
        client.handle(RequestUtil.formatRequest(Method.GET, url, config));
        ClientUtil.handle(client, RequestUtil.formatRetryableRequest(Method.GET, url, null, config), null);
        ClientUtil.handle(client, RequestUtil.formatRetryableDownloadRequest(Method.GET, url), null);

        List<PlatformStandIn.Received> received = _platform.getReceived();
        assertEquals(3, received.size());
        // A signed header reads as the scheme prefix, the container id, a colon and then the
        // Base64 signature.
        String prefix = "ATOM " + config.getContainerIdentifier() + ':';
        Signature verifier = Signature.getInstance(ContainerCryptoUtil.SIGNATURE_TYPE);
        // Only the first two requests are signed, so only they are verified.
        for (PlatformStandIn.Received request : received.subList(0, 2)) {
            String authorization = request.getHeader("Authorization");
            assertTrue(authorization, authorization.startsWith(prefix));
            // initVerify is called on each pass, which resets the verifier before new data is fed
            // in.
            verifier.initVerify(SignedTestConfig.certificate(config));
            // The signed text is the method, the full URL and the value of the date header sent,
            // joined by newlines, e.g. "GET\n<url>/status\n<date header>".
            verifier.update(("GET\n" + url + '\n' + request.getHeader(RequestUtil.HEADER_ATOM_DATE))
                    .getBytes(StandardCharsets.UTF_8));
            // The signature is the Base64 text after the prefix, decoded and checked against the
            // bytes fed in above.
            assertTrue(verifier.verify(Base64.getDecoder().decode(authorization.substring(prefix.length()))));
        }
        // The download request carries no Authorization or date header.
        assertNull(received.get(2).getHeader("Authorization"));
        assertNull(received.get(2).getHeader(RequestUtil.HEADER_ATOM_DATE));
    }

    @Test
    public void testEveryNewClientUsesTlsOneTwoOrLater() throws Exception {
        // All three newClient overloads are checked.
        for (Client client : Arrays.asList(RequestUtil.newClient(), RequestUtil.newClient(1000L),
                RequestUtil.newClient(1000L, null))) {
            // The factory is taken from the client context attribute "sslSocketFactory".
            SSLSocketFactory factory = (SSLSocketFactory) client.getContext().getAttributes().get("sslSocketFactory");
            // The '$' means the factory class is nested in TLSHttpClientConverter.
            assertTrue(factory.getClass().getName().startsWith(TLSHttpClientConverter.class.getName() + '$'));
            // An unconnected socket is enough to read the enabled protocols; try-with-resources
            // closes it.
            try (SSLSocket socket = (SSLSocket) factory.createSocket()) {
                List<String> enabled = Arrays.asList(socket.getEnabledProtocols());
                // The enabled list must not be empty and may hold only TLSv1.2 and TLSv1.3.
                assertTrue(enabled.toString(), !enabled.isEmpty()
                        && Arrays.asList("TLSv1.2", "TLSv1.3").containsAll(enabled));
            }
        }
    }
}
