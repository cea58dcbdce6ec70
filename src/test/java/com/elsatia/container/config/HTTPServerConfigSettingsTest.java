/*
 * Tests the HTTP server settings in two directions: an update parsed from XML by JAXB is written
 * to Properties by HTTPServerConfig.toProperties, and the result is read back through a test
 * ContainerConfig by the connector, header, auth-type and user-limit getters. bean and vals are
 * static so the other settings tests in this package can import them. config adds key/value pairs
 * to the given Properties and then builds a config in a new temporary folder, so each config sees
 * only the keys set up to that point. Legacy single-port keys and tenancy defaults are checked
 * alongside the connector lists.
 */
package com.elsatia.container.config;

import static com.elsatia.container.config.HTTPServerConfig.*;
import static com.elsatia.model.message.update.HTTPServerAuthType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.elsatia.model.message.update.HTTPServerAuthUpdate;
import com.elsatia.model.message.update.HTTPServerConfigurationUpdate;
import com.elsatia.model.message.update.HTTPServerConnector;
import com.elsatia.model.message.update.HTTPServerWebserviceType;
import com.elsatia.restlet.jaxb.JAXBUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPServerConfigSettingsTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Unmarshals the XML from its UTF-8 bytes into the given JAXB type; the cast makes a result of
     * another type fail here with ClassCastException.
     */
    static <T> T bean(Class<T> type, String xml) throws Exception {
        return type.cast(JAXBUtil.unmarshal(type, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    /** @return the values of the keys joined by "|" */
    static String vals(Properties props, String... keys) {
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            // An absent key prints as "null" while a key set to an empty string leaves nothing
            // between two bars, and the assertions depend on that difference, e.g. the "||null" at
            // the end of the first test.
            sb.append((sb.length() > 0) ? "|" : "").append(props.getProperty(key));
        }
        return sb.toString();
    }

    /**
     * keyValues is read in pairs, key then value, so an odd count throws
     * ArrayIndexOutOfBoundsException on the last key; the caller's Properties is changed in place
     * and keeps the added keys.
     */
    private ContainerConfig config(Properties props, String... keyValues) throws Exception {
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i], keyValues[i + 1]);
        }
        // A new folder for each call keeps the configs built within one test from sharing a
        // directory.
        return ContainerConfig.createTest(null, props, _tmp.newFolder());
    }

    private static String conns(ContainerConfig config, String prefix) {
        List<String> list = new ArrayList<>();
        for (HTTPServerConnector c : getConnectors(config, prefix)) {
            // Each connector is rendered as port:sslEnabled:authType, so the whole list reads like
            // "[9191:true:NONE]".
            list.add(c.getPort() + ":" + c.isSslEnabled() + ":" + c.getAuthType());
        }
        return list.toString();
    }

    @Test
    public void testUpdateWrittenToPropertiesIsReadBackByContainer() throws Exception {
        HTTPServerConfigurationUpdate update = bean(HTTPServerConfigurationUpdate.class,
                "<httpServerConfigurationUpdate><authType>BASIC</authType>"
                + "<internal><port>9190</port><host>0.0.0.0</host>"
                + "<connector><port>9191</port><sslEnabled>true</sslEnabled><authType>NONE</authType></connector>"
                + "<connector><port>9192</port><sslEnabled>false</sslEnabled><authType>CUSTOM</authType></connector>"
                + "</internal><maxThreads>40</maxThreads><sslCertificate>cert-1</sslCertificate>"
                + "<checkForwardedHeaders>true</checkForwardedHeaders><useDefaultProtectedHeaders>false</useDefaultProtectedHeaders>"
                + "<baseURL>https://h/ws</baseURL><headerConfig><protectedHeader><header>X-A</header></protectedHeader>"
                + "<protectedHeader><header> </header></protectedHeader><protectedHeader><header>X-B</header></protectedHeader>"
                + "</headerConfig></httpServerConfigurationUpdate>");
        Properties props = new Properties();
        // toProperties fills the Properties passed in and returns that same object.
        assertSame(props, HTTPServerConfig.toProperties(update, props));
        // The SSL port and client certificate header name come out empty because the update leaves
        // them unset, while the external port is never written at all (null) because the update
        // has no external element.
        assertEquals("9190||0.0.0.0|BASIC|40|cert-1|true|false|https://h/ws||null", vals(props, KEY_PORT, KEY_SSL_PORT,
                KEY_HOST, KEY_AUTH_TYPE, KEY_MAX_CONN_TPOOL_SIZE, KEY_SSL_CERT_COMP, KEY_CHECK_FORWARDED,
                KEY_USE_DEFAULT_HEADERS, KEY_BASE_URL, KEY_CLIENT_CERT_HEADER_NAME, KEY_EXTERNAL_PORT));

        // The user limit is set directly on the Properties, outside the update, to show that the
        // getter reads that key.
        ContainerConfig config = config(props, KEY_MAX_SOA_USERS, "7");
        // Both connector elements come back in document order, each with its own auth type rather
        // than the top-level BASIC.
        assertEquals("[9191:true:NONE, 9192:false:CUSTOM]", conns(config, KEY_CONNECTOR_PREFIX));
        // The protected header given as a single space is dropped, leaving X-A and X-B in their
        // order.
        assertEquals("[X-A, X-B]", getProtectedHeaders(config).toString());
        assertEquals(7, getMaxNumberOfSoaUsers(config));
    }

    @Test
    public void testLegacyPortsAndDefaults() throws Exception {
        // no connector list at all: internal port defaults to 9090, auth type by tenancy
        ContainerConfig config = config(new Properties());
        // With no keys at all, a single-tenant container gets exactly one internal connector on
        // port 9090 without SSL and with auth NONE, and no external connector.
        assertEquals("[9090:false:NONE]", conns(config, KEY_CONNECTOR_PREFIX));
        assertEquals("[]", conns(config, KEY_EXTERNAL_CONNECTOR_PREFIX));
        assertEquals(DEFAULT_MAX_SOA_USERS, getMaxNumberOfSoaUsers(config));
        // When the default-headers flag is not set, the default protected headers are included,
        // among them x-forwarded-for.
        assertEquals(true, getProtectedHeaders(config).contains("x-forwarded-for"));
        // Multi-tenant with the unknown auth type "bogus": both legacy ports become connectors,
        // the SSL port with SSL on, and the invalid value falls back to BASIC, the multi-tenant
        // default.
        config = config(new Properties(), ContainerConfig.KEY_CONTAINER_MULTI_TENANT, "true", KEY_SSL_PORT, "9443",
                KEY_AUTH_TYPE, "bogus", KEY_EXTERNAL_PORT, "80");
        assertEquals("[9090:false:BASIC, 9443:true:BASIC]", conns(config, KEY_CONNECTOR_PREFIX));
        // The legacy external port 80 turns into an external connector carrying the same BASIC
        // fallback.
        assertEquals("[80:false:BASIC]", conns(config, KEY_EXTERNAL_CONNECTOR_PREFIX));
        // an empty list written by an update keeps the legacy ports but not the 9090 default
        Properties props = HTTPServerConfig.toProperties(bean(HTTPServerConfigurationUpdate.class,
                "<httpServerConfigurationUpdate><internal><sslPort>8443</sslPort></internal>"
                + "<external><port>8080</port></external></httpServerConfigurationUpdate>"), new Properties());
        config = config(props);
        assertEquals("[8443:true:NONE]", conns(config, KEY_CONNECTOR_PREFIX));
        assertEquals("[8080:false:NONE]", conns(config, KEY_EXTERNAL_CONNECTOR_PREFIX));
        // An update that does not set the default-headers flag still yields the default protected
        // headers, here checked through "host".
        assertEquals(true, getProtectedHeaders(config).contains("host"));
    }

    @Test
    public void testAuthTypesAndWebserviceType() throws Exception {
        // A bean with no fields set stands for an update that picks no auth type, so the tenancy
        // default decides.
        HTTPServerAuthUpdate empty = new HTTPServerAuthUpdate();
        ContainerConfig single = config(new Properties());
        ContainerConfig multi = config(new Properties(), ContainerConfig.KEY_CONTAINER_MULTI_TENANT, "true");
        // With nothing set, the auth type follows tenancy: NONE for a single-tenant config and
        // BASIC for a multi-tenant one.
        assertEquals(NONE, getAuthType(empty, single));
        assertEquals(BASIC, getAuthType(empty, multi));
        // With no configured types listed, the set holds only the default auth type.
        assertEquals(EnumSet.of(BASIC), getConfiguredAuthTypes(empty, multi));
        // A missing webservice type defaults to INTERMEDIATE.
        assertEquals(HTTPServerWebserviceType.INTERMEDIATE, getWebserviceType(empty));

        // BASIC is listed twice among the configured types so that the duplicate is collapsed by
        // the returned set.
        HTTPServerAuthUpdate set = bean(HTTPServerAuthUpdate.class, "<httpServerAuthUpdate><type>CUSTOM</type>"
                + "<configuredAuthType>BASIC</configuredAuthType><configuredAuthType>NONE</configuredAuthType>"
                + "<configuredAuthType>BASIC</configuredAuthType><webserviceType>BASIC</webserviceType></httpServerAuthUpdate>");
        // An explicit type takes precedence over the multi-tenant default of BASIC.
        assertEquals(CUSTOM, getAuthType(set, multi));
        // The listed types NONE and BASIC (one of them duplicated) form the set; the explicit type
        // CUSTOM is not added while the list has entries.
        assertEquals(EnumSet.of(NONE, BASIC), getConfiguredAuthTypes(set, single));
        assertEquals(HTTPServerWebserviceType.BASIC, getWebserviceType(set));
        // The list returned by the bean is cleared in place; with it empty, the configured set
        // falls back to the single explicit type CUSTOM.
        set.getConfiguredAuthTypes().clear();
        assertEquals(EnumSet.of(CUSTOM), getConfiguredAuthTypes(set, single));
    }
}
