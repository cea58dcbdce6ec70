/*
 * Holds the proxy and proxy-bridge keys, header names and timeouts, and writes proxy configuration
 * updates into container properties. When a bridge client is added, its container's certificate is
 * downloaded from the container URL if it is not already cached. The certificate is saved under
 * the base directory as an X.509 file and then parsed into a Certificate.
 */
package com.elsatia.container.config;

import com.elsatia.model.message.update.ProxyBridgeClientUpdate;
import com.elsatia.model.message.update.ProxyBridgeConfigurationUpdate;
import com.elsatia.model.message.update.ProxyClientConfigurationUpdate;
import com.elsatia.restlet.client.ClientUtil;
import com.elsatia.restlet.client.ResponseUtil;
import com.elsatia.util.AtomicFileOutputStream;
import com.elsatia.util.CollectionUtil;
import com.elsatia.util.FileUtil;
import com.elsatia.util.IOUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.PropertyUtil;
import com.elsatia.util.StreamUtil;
import com.elsatia.util.StringUtil;
import com.elsatia.util.URLUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.restlet.data.Method;
import org.restlet.data.Response;

/**
 * Provides constants and settings for proxy servers.
 */
public class ProxyServerConfig {

    public static final String KEY_ENABLED = "com.elsatia.container.proxy.enabled";
    public static final String KEY_BRIDGE_ENABLED = "com.elsatia.container.proxyBridge.enabled";
    public static final String KEY_PROXY_URL = "com.elsatia.container.proxy.proxyURL";
    public static final String KEY_BRIDGE_DEBUG = "com.elsatia.container.proxyBridge.debug";
    public static final String KEY_MAX_REQ_TPOOL_SIZE = "com.elsatia.container.proxy.maxRequestThreadPoolSize";
    public static final String KEY_BRIDGE_CONTAINERS = "com.elsatia.container.proxyBridge.containers";
    
    public static final long PROXY_SERVER_TIMEOUT = 30000L;
    /**
     * Five times 60000, which is ten times PROXY_SERVER_TIMEOUT.
     */
    public static final long PROXY_OPERATION_TIMEOUT = 5 * 60000L;
    public static final String BRIDGE_CONTEXT = "proxybridge";
    
    public static final String POLL_ACTION = "poll";
    public static final String RESPONSE_ACTION = "response";
    
    
    public static final String FORWARDED_URL_HEADER = "X-Forwarded-Url";
    public static final String FORWARDED_PROXY_PATH_HEADER = "X-Forwarded-Proxy-Path";
    public static final String FORWARDED_METHOD_HEADER = "X-Forwarded-Method";
    public static final String PROXY_REQUESTID_HEADER = "X-Elsatia-Proxy-RequestId";
    public static final String PROXY_RESPONSECODE_HEADER = "X-Elsatia-Proxy-ResponseCode";
    /**
     * Prefix for request headers that are carried across the proxy.
     */
    public static final String FORWARDED_HEADER_PREFIX = "X-FB-";
    
    public static final int DEFAULT_MAX_REQ_TPOOL_SIZE = 10;

    private static final String CERT_FILE_SUFFIX = ".cer";

    private static final String PROXY_CERT_DIRECTORY = "proxy";
    private static final String CERT_SEGMENT = "certificate";
    private static final String PROXY_SEGMENT = "proxy";
    private static final String CERT_TYPE = "X.509";

    private ProxyServerConfig() {
    }    

    public static boolean isBridgeDebug(ContainerConfig config) {
        return config.getBooleanContainerProperty(KEY_BRIDGE_DEBUG, false);
    }

    public static String getProxyUrl(ContainerConfig config) {
        // A blank or missing URL is returned as null, so callers can test for null alone.
        return StringUtil.trimToNull(config.getContainerProperty(KEY_PROXY_URL));
    }

    public static Properties toProperties(ProxyBridgeConfigurationUpdate update, Properties props) {
        if (update == null) {
            return props;
        }
        props.setProperty(KEY_BRIDGE_ENABLED, HTTPServerConfig.toValue(update.isEnabled()));
        return props;
    }

    public static Properties toProperties(ProxyClientConfigurationUpdate update, Properties props) {
        if (update == null) {
            return props;
        }
        props.setProperty(KEY_PROXY_URL, HTTPServerConfig.toValue(update.getProxyUrl()));
        props.setProperty(KEY_ENABLED, HTTPServerConfig.toValue(update.isEnabled()));
        return props;
    }

    /**
     * Keeps the bridge container list in sync with one add or remove request. A null update or a
     * blank client id leaves props unchanged.
     */
    public static Properties toProperties(ProxyBridgeClientUpdate update, Properties props, ContainerConfig config,
            Logger logger) throws IOException, GeneralSecurityException {

        if (update == null) {
            return props;
        }
        String clientContainerId = StringUtil.trimToNull(update.getClientContainerId());
        if (clientContainerId == null) {
            return props;
        }

        List<String> oldContainers = PropertyUtil.getListProperty(props, KEY_BRIDGE_CONTAINERS);
        Collection<String> newContainers = new LinkedHashSet<String>();
        // A LinkedHashSet drops duplicates and blank entries while keeping the original order, so
        // adding an id already present does not list it twice.
        CollectionUtil.addAll(CollectionUtil.filter(oldContainers, StringUtil.NON_BLANK_FILTER), newContainers);

        if (update.isAdd()) {
            // A failed certificate download is only logged, and the container is still added. A
            // later call to getContainerCertificate with loadIfMissing can fetch it again.
            try {
                getContainerCertificate(clientContainerId, config, true);
            } catch (Throwable t) {
                LogUtil.warning(logger, "Could not download container certificate, will retry later", t);
            }
            newContainers.add(clientContainerId);
        } else {
            // Removal only edits the list. A cached certificate file for the container is left on
            // disk.
            newContainers.remove(clientContainerId);
        }
        PropertyUtil.setListProperty(props, KEY_BRIDGE_CONTAINERS, newContainers);
        return props;
    }

    /**
     * Returns null if the file is absent and loadIfMissing is false. It throws IOException when
     * the download gets a non-success status.
     */
    public static Certificate getContainerCertificate(String containerId, ContainerConfig config, boolean loadIfMissing)
            throws IOException, GeneralSecurityException {

        File certFile = getCertFile(containerId, config);
        if (!certFile.exists() && loadIfMissing) {
            FileUtil.ensureParentDir(certFile);
            // The URL is the container URL followed by proxy, the container id and certificate.
            // For example, id c1 gives <containerUrl>/proxy/c1/certificate.
            String url = URLUtil.makeUrlString(config.getContainerUrl(), PROXY_SEGMENT,
                    containerId, CERT_SEGMENT);
            Response resp = ClientUtil.handle(RequestUtil.newClient(), RequestUtil.formatRetryableRequest(
                    Method.GET, url, ContainerConfig.SHORT_RETRY, config), ContainerConfig.SHORT_RETRY);
            if (!resp.getStatus().isSuccess()) {
                throw new IOException("Unable to download container certificate: "
                        + ResponseUtil.getMessage(resp));
            }
            InputStream in = null;
            AtomicFileOutputStream certOut = null;
            try {
                // closeComplete is reached only after the whole response body is copied. If
                // anything fails earlier, the finally block closes both streams quietly without
                // it.
                certOut = new AtomicFileOutputStream(certFile, true);
                in = resp.getEntity().getStream();
                StreamUtil.copy(in, certOut);
                certOut.closeComplete();
            } finally {
                IOUtil.closeQuietly(certOut, in);
            }
        }  
        Certificate cert = null;
        // Checked again because the file may have just been written by the download above.
        if (certFile.exists()) {
            InputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(certFile));
                // Parses the first X.509 certificate in the file. A malformed file surfaces as a
                // GeneralSecurityException subtype.
                cert = CertificateFactory.getInstance(CERT_TYPE).generateCertificate(in);
            } finally {
                IOUtil.closeQuietly(in);
            }
        }
        return cert;
    }

    private static File getCertFile(String containerId, ContainerConfig config) {
        // For example, container c1 maps to <baseDirectory>/proxy/c1.cer.
        return FileUtil.makePath(config.getBaseDirectory(), PROXY_CERT_DIRECTORY, containerId + CERT_FILE_SUFFIX);
    }
}
