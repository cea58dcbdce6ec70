/*
 * Wraps the JVM default TLS socket factory so that each socket it creates keeps only TLS 1.2 and
 * TLS 1.3 among its enabled protocols. The wrapper is then installed in a Restlet client's
 * context. Every createSocket overload delegates to the wrapped factory and passes the result
 * through restrict. Cipher suite queries pass straight through, so only protocols are narrowed,
 * never suites.
 */
package com.elsatia.restlet.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.restlet.Client;

/**
 * Makes a client's HTTPS connections use TLS 1.2 or later only, with the JVM's default keys and trust.
 */
public final class TLSHttpClientConverter {

    /**
     * These are exact JSSE protocol names, and a protocol is kept only if its name equals one of
     * them. Allowing another version means adding its name here.
     */
    private static final String[] TLS_PROTOCOLS = {"TLSv1.2", "TLSv1.3"};

    private TLSHttpClientConverter() {
    }

    /**
     * Sets the client's socket factory to one that enables TLS 1.2 and later only.
     */
    public static void setConverter(Client client) {
        try {
            // Map put replaces any factory already stored under sslSocketFactory in the client's
            // context attributes.
            client.getContext().getAttributes().put("sslSocketFactory",
                    new TLSSocketFactory(SSLContext.getDefault().getSocketFactory()));
        } catch (NoSuchAlgorithmException e) {
            // SSLContext.getDefault throws this when no default context can be built. It is
            // rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException("No default TLS context", e);
        }
    }

    /**
     * Restricts the sockets of another factory to the TLS protocols that are both enabled and 1.2 or later.
     */
    private static final class TLSSocketFactory extends SSLSocketFactory {

        /**
         * Does all socket creation and cipher suite work. This class only adjusts the protocols of
         * what the delegate returns.
         */
        private final SSLSocketFactory _delegate;

        TLSSocketFactory(SSLSocketFactory delegate) {
            _delegate = delegate;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return _delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return _delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket() throws IOException {
            return restrict(_delegate.createSocket());
        }

        /**
         * This is the layered variant over an already connected socket. restrict still applies,
         * since the delegate returns the SSL socket layered on top.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return restrict(_delegate.createSocket(socket, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return restrict(_delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return restrict(_delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return restrict(_delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                throws IOException {
            return restrict(_delegate.createSocket(address, port, localAddress, localPort));
        }

        /**
         * Keeps the enabled protocols that are also in TLS_PROTOCOLS. For example, enabled TLSv1,
         * TLSv1.1, TLSv1.2 and TLSv1.3 become TLSv1.2 and TLSv1.3, while a socket with only
         * TLSv1.2 enabled keeps just that. A socket that is not an SSLSocket is returned
         * untouched.
         */
        private static Socket restrict(Socket socket) {
            if (socket instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) socket;
                sslSocket.setEnabledProtocols(Arrays.stream(sslSocket.getEnabledProtocols())
                        .filter(p -> Arrays.asList(TLS_PROTOCOLS).contains(p)).toArray(String[]::new));
            }
            return socket;
        }
    }
}
