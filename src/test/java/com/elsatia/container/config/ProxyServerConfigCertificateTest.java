/*
 * Tests ProxyServerConfig's fetch of a client container's certificate from the platform server,
 * its storage as a .cer file under the base directory's proxy folder, and the bridge client update
 * that adds or removes client ids. Before each test a platform server on a free port serves files
 * from a temporary folder, a signed test config points at it, and the config's own certificate is
 * written where the server serves client-1's certificate; client-2 has none. After each test the
 * server is closed, and the server's list of received requests shows how many fetches took place.
 */
package com.elsatia.container.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elsatia.model.message.update.ProxyBridgeClientUpdate;
import com.elsatia.platform.PlatformStandIn;
import com.elsatia.util.PropertyUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProxyServerConfigCertificateTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();
    private PlatformStandIn _platform;
    private ContainerConfig _config;
    private Certificate _cert;

    @Before
    public void startPlatform() throws Exception {
        File folder = _tmp.newFolder("platform");
        // Port 0 lets the operating system pick a free port; getUrl gives the address the config
        // is built with.
        _platform = new PlatformStandIn(0, folder);
        _config = SignedTestConfig.create(_tmp.newFolder("atom"), _platform.getUrl());
        _cert = SignedTestConfig.certificate(_config);
        // The file path follows the server's layout container/<container id>/proxy/<client
        // id>/certificate, and only client-1 gets a file.
        File certFile = new File(folder, "container/" + _config.getContainerIdentifier() + "/proxy/client-1/certificate");
        // The nested folders do not exist yet, so they are created before the write.
        certFile.getParentFile().mkdirs();
        Files.write(certFile.toPath(), _cert.getEncoded());
    }

    @After
    public void stopPlatform() {
        _platform.close();
    }

    private File certFile(String id) {
        // The local file where a fetched certificate for the given client is kept.
        return new File(_config.getBaseDirectory(), "proxy/" + id + ".cer");
    }

    @Test
    public void testDownloadsContainerCertificate() throws Exception {
        // With the last argument true a fetch is allowed, and the first call downloads the
        // certificate and stores it.
        assertEquals(_cert, ProxyServerConfig.getContainerCertificate("client-1", _config, true));
        assertTrue(certFile("client-1").isFile());
        // The fetch was signed, shown by the Authorization header starting with the scheme prefix.
        assertTrue(_platform.getReceived().get(0).getHeader("Authorization").startsWith("ATOM "));
        // kept: no second download
        assertEquals(_cert, ProxyServerConfig.getContainerCertificate("client-1", _config, true));
        // Still only one request recorded, so the second call read the stored file.
        assertEquals(1, _platform.getReceived().size());
    }

    @Test
    public void testMissingCertificateIsNotStored() throws Exception {
        // With the last argument false nothing is fetched, and a certificate not yet stored gives
        // null.
        assertNull(ProxyServerConfig.getContainerCertificate("client-2", _config, false));
        assertTrue(_platform.getReceived().isEmpty());
        try {
            // With fetching allowed, the server has no file for client-2, so an IOException is
            // expected.
            ProxyServerConfig.getContainerCertificate("client-2", _config, true);
            fail();
        } catch (IOException expected) {
            assertFalse(certFile("client-2").exists());
            // a client error is not retried
            assertEquals(1, _platform.getReceived().size());
        }
    }

    private static ProxyBridgeClientUpdate update(String id, boolean add) throws Exception {
        // Builds the update straight from XML with its own JAXBContext, setting only the client id
        // and the add flag.
        return (ProxyBridgeClientUpdate) JAXBContext.newInstance(ProxyBridgeClientUpdate.class).createUnmarshaller()
                .unmarshal(new StringReader("<proxyBridgeClientUpdate><clientContainerId>" + id
                        + "</clientContainerId><add>" + add + "</add></proxyBridgeClientUpdate>"));
    }

    @Test
    public void testBridgeClientUpdateAddsWithCertificateAndRemoves() throws Exception {
        Properties props = new Properties();
        Logger log = Logger.getLogger(getClass().getName());
        // Level OFF keeps whatever toProperties logs out of the test output.
        log.setLevel(Level.OFF);
        // Adding client-1 also fetches and stores its certificate.
        ProxyServerConfig.toProperties(update("client-1", true), props, _config, log);
        // a certificate that cannot be had yet is fetched later; the client is added all the same
        ProxyServerConfig.toProperties(update("client-2", true), props, _config, log);
        assertTrue(certFile("client-1").isFile());
        // Both added ids are kept in the bridge list in the order they were added.
        assertEquals(Arrays.asList("client-1", "client-2"),
                PropertyUtil.getListProperty(props, ProxyServerConfig.KEY_BRIDGE_CONTAINERS));
        // An update with add false removes client-1 and leaves client-2 in the list.
        ProxyServerConfig.toProperties(update("client-1", false), props, _config, log);
        assertEquals(Arrays.asList("client-2"),
                PropertyUtil.getListProperty(props, ProxyServerConfig.KEY_BRIDGE_CONTAINERS));
    }
}
