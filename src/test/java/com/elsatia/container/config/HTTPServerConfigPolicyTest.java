/*
 * Tests how an account's HTTP server auth policy is saved and read: as XML in http-policy.xml, or
 * from the legacy http-auth.properties when only that file exists. setUp gives each test a fresh
 * account with its own conf directory. loadLegacy writes the legacy file and loads it, and body
 * strips the marshalled XML down to its inner elements, so the expected strings show only what the
 * loader set.
 */
package com.elsatia.container.config;

import static com.elsatia.container.config.HTTPServerConfigSettingsTest.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elsatia.model.message.update.HTTPServerAuthUpdate;
import com.elsatia.restlet.jaxb.JAXBUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPServerConfigPolicyTest {
    /**
     * Prefix of the legacy shared-server keys; U adds the indexed per-user entries.
     */
    private static final String P = "com.elsatia.container.sharedServer.http.";
    private static final String U = P + "user.";

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();
    private AccountConfig _account;
    private File _legacy;

    @Before
    public void setUp() throws Exception {
        _account = ContainerConfig.createTest(null, new java.util.Properties(), _tmp.newFolder()).getAccountConfig(null);
        _account.getConfDirectory().mkdirs();
        // Only a path; tests create the file when they need it.
        _legacy = new File(_account.getConfDirectory(), "http-auth.properties");
    }

    private static String xml(HTTPServerAuthUpdate update) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JAXBUtil.marshal(update, out);
        return out.toString("UTF-8");
    }

    private HTTPServerAuthUpdate loadLegacy(String... lines) throws Exception {
        // Written as ISO-8859-1, the encoding that Properties files are read with.
        Files.write(_legacy.toPath(), String.join("\n", lines).getBytes(StandardCharsets.ISO_8859_1));
        return HTTPServerConfig.loadAccountConfigProperties(_account);
    }

    @Test
    public void testStoredPolicyLoadsBackAndReplacesLegacyFile() throws Exception {
        HTTPServerAuthUpdate update = bean(HTTPServerAuthUpdate.class, "<httpServerAuthUpdate><type>BASIC</type>"
                + "<configuredAuthType>CUSTOM</configuredAuthType><token>t0</token><regenerateToken>true</regenerateToken>"
                + "<userConfiguration><username>u1</username><token>t1</token><ipFilter><ipFilter>10.0.0.1</ipFilter></ipFilter>"
                + "<usingIPFilters>true</usingIPFilters><componentFilter><componentId>c1</componentId></componentFilter>"
                + "</userConfiguration></httpServerAuthUpdate>");
        loadLegacy(P + "authType=NONE");
        HTTPServerConfig.storeAccountConfigProperties(update, _account);
        // Storing the policy removes the legacy file.
        assertFalse(_legacy.exists());
        String stored = xml(update);
        // update is marshalled after storing, so the store cleared its regenerateToken flag;
        // loading it back gives identical XML.
        assertFalse(stored.contains("regenerateToken"));
        assertEquals(stored, xml(HTTPServerConfig.loadAccountConfigProperties(_account)));

        // A truncated policy file makes loading throw IOException.
        Files.write(new File(_account.getConfDirectory(), "http-policy.xml").toPath(), "<httpServer".getBytes());
        try {
            HTTPServerConfig.loadAccountConfigProperties(_account);
            fail();
        } catch (IOException e) {
            // a broken policy file does not fall back to the legacy file
        }
    }

    @Test
    public void testLegacyPropertiesLoaded() throws Exception {
        // User u2 has no component filters, so its process filter p1 becomes a component filter,
        // and its explicit usingComponentFilters=false is kept.
        HTTPServerAuthUpdate loaded = loadLegacy(P + "authType=CUSTOM", P + "webserviceType=INTERMEDIATE",
                P + "basicAuthToken=ignored", P + "customAuthentication.loginModuleClassName=a.B",
                P + "customAuthentication.loginModuleOption.size=1",
                P + "customAuthentication.loginModuleOption.0.name=n", P + "customAuthentication.loginModuleOption.0.value=v",
                U + "size=2",
                U + "0.name=u1", U + "0.token=t1 ", U + "0.clientCertificate= ", U + "0.externalName= ext ",
                U + "0.ipfilters=10.0.0.1, ,10.0.0.2", U + "0.usingIpFilters=true",
                U + "0.componentFilters=c1,c2", U + "0.processFilters=p1", U + "0.usingProcessFilters=true",
                U + "1.name=u2", U + "1.processFilters=p1", U + "1.usingComponentFilters=false", U + "1.usingProcessFilters=true");
        // The expected XML shows the legacy mapping: basicAuthToken is dropped for CUSTOM,
        // defaults fill the auth scheme, cacheEnabled and encrypted, tokens keep trailing spaces
        // while external names are trimmed, blank certificate and IP entries vanish, and u1's
        // component filters win over its process filters.
        assertEquals("<type>CUSTOM</type>"
                + "<webserviceType>INTERMEDIATE</webserviceType><customAuthentication><loginModuleClassName>a.B"
                + "</loginModuleClassName><httpAuthenticationScheme>BASIC</httpAuthenticationScheme><cacheEnabled>false"
                + "</cacheEnabled><loginModuleOption><name>n</name><value>v</value>"
                + "<encrypted>false</encrypted></loginModuleOption></customAuthentication>"
                + "<userConfiguration><username>u1</username><token>t1 </token><externalUsername>ext</externalUsername>"
                + "<ipFilter><ipFilter>10.0.0.1</ipFilter></ipFilter><ipFilter><ipFilter>10.0.0.2</ipFilter></ipFilter>"
                + "<usingIPFilters>true</usingIPFilters><componentFilter><componentId>c1</componentId></componentFilter>"
                + "<componentFilter><componentId>c2</componentId></componentFilter><usingComponentFilters>true"
                + "</usingComponentFilters></userConfiguration><userConfiguration><username>u2</username>"
                + "<usingIPFilters>false</usingIPFilters><componentFilter><componentId>p1</componentId></componentFilter>"
                + "<usingComponentFilters>false</usingComponentFilters></userConfiguration>", body(loaded));
    }

    @Test
    public void testLegacyTokenAndFilterRules() throws Exception {
        // For BASIC the token is trimmed and loginModuleClassName is ignored.
        assertEquals("<type>BASIC</type><token>tok</token>", body(loadLegacy(P + "authType=BASIC",
                P + "basicAuthToken= tok ", P + "customAuthentication.loginModuleClassName=a.B")));
        // Without authType no type or token is set, and IP filters given without usingIpFilters
        // are dropped.
        assertEquals("<webserviceType>BASIC</webserviceType><userConfiguration><username>u</username>"
                + "</userConfiguration>", body(loadLegacy(P + "webserviceType=BASIC", P + "basicAuthToken=tok",
                U + "size=1", U + "0.name=u", U + "0.ipfilters=1.1.1.1")));
        assertTrue(_legacy.delete());
        // With neither file present, the loaded update has no content.
        assertEquals("", body(HTTPServerConfig.loadAccountConfigProperties(_account)));
    }

    private static String body(HTTPServerAuthUpdate update) throws Exception {
        String s = xml(update);
        int start = s.indexOf("<httpServerAuthUpdate>");
        // 22 is the length of "<httpServerAuthUpdate>"; XML with no such opening tag yields "".
        return (start < 0) ? "" : s.substring(start + 22, s.indexOf("</httpServerAuthUpdate>"));
    }
}
