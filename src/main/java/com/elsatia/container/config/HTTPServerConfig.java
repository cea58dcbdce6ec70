/*
 * Converts HTTP server settings between typed update objects, flat property sets and per-account
 * files, through static methods only. toProperties flattens a server configuration update into
 * properties, with connectors and protected headers stored as list properties. getConnectors and
 * the other getters read container properties back, falling back to single port keys and
 * tenancy-based defaults. Account auth settings are loaded from an XML policy file when it is
 * readable, and otherwise parsed from a legacy properties file by fromLegacyProperties. Storing
 * always writes the XML file and then deletes the legacy file.
 */
package com.elsatia.container.config;

import com.elsatia.model.message.update.BasicHTTPConfiguration;
import com.elsatia.model.message.update.HTTPProtectedHeader;
import com.elsatia.model.message.update.HTTPServerAuthScheme;
import com.elsatia.model.message.update.HTTPServerAuthType;
import com.elsatia.model.message.update.HTTPServerAuthUpdate;
import com.elsatia.model.message.update.HTTPServerConfigurationUpdate;
import com.elsatia.model.message.update.HTTPServerConnector;
import com.elsatia.model.message.update.HTTPServerCustomAuthentication;
import com.elsatia.model.message.update.HTTPServerUserAuthentication;
import com.elsatia.model.message.update.HTTPServerUserComponentFilter;
import com.elsatia.model.message.update.HTTPServerUserIPFilter;
import com.elsatia.model.message.update.HTTPServerWebserviceType;
import com.elsatia.restlet.jaxb.JAXBUtil;
import com.elsatia.util.AtomicFileOutputStream;
import com.elsatia.util.CollectionUtil;
import com.elsatia.util.FileUtil;
import com.elsatia.util.IOUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.NumberUtil;
import com.elsatia.util.ObjectUtil;
import com.elsatia.util.PropertyUtil;
import com.elsatia.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

/**
 * Contains all the properties within the context of an http server
 *
 */
public class HTTPServerConfig {
    private static final Logger LOG = LogUtil.getLogger(HTTPServerConfig.class);

    //global properties
    public static final String KEY_ENABLED = "com.elsatia.container.sharedServer.http.enabled";
    public static final String KEY_BASE_URL = "com.elsatia.container.sharedServer.http.baseUrl";
    public static final String KEY_PORT = "com.elsatia.container.sharedServer.http.port";
    public static final String KEY_SSL_PORT = "com.elsatia.container.sharedServer.http.sslPort";
    public static final String KEY_HOST = "com.elsatia.container.sharedServer.http.host";
    public static final String KEY_HEADER_BUFFER_SIZE = "com.elsatia.container.sharedServer.http.header.buffer.size";
    public static final String KEY_CHECK_FORWARDED = "com.elsatia.container.sharedServer.http.checkForwardedHeaders";
    /**
     * Read with a default of true in getProtectedHeaders, so the fixed default header list applies
     * unless this property is explicitly false.
     */
    public static final String KEY_USE_DEFAULT_HEADERS = "com.elsatia.container.sharedServer.http.useDefaultProtectedHeaders";
    public static final String KEY_EXTERNAL_HOST = "com.elsatia.container.sharedServer.http.externalHost";
    public static final String KEY_EXTERNAL_PORT = "com.elsatia.container.sharedServer.http.externalPort";
    public static final String KEY_EXTERNAL_SSL_PORT = "com.elsatia.container.sharedServer.http.externalSslPort";
    /**
     * Used both as the global legacy auth type and, through asSubKey, as the per-connector sub-key
     * "authType" inside connector list entries.
     */
    public static final String KEY_AUTH_TYPE = "com.elsatia.container.sharedServer.http.authType";
    public static final String KEY_MAX_CONN_TPOOL_SIZE = "com.elsatia.container.sharedServer.http.maxConnectionThreadPoolSize";
    public static final String KEY_SSL_CERT_COMP = "com.elsatia.container.sharedServer.http.certificateId";
    /**
     * Read by getMaxNumberOfSoaUsers, which falls back to DEFAULT_MAX_SOA_USERS (200) when the
     * property is unset.
     */
    public static final String KEY_MAX_SOA_USERS = "com.elsatia.container.sharedServer.http.maxSoaUsers";
    public static final String KEY_WEBSERVICE_TYPE = "com.elsatia.container.sharedServer.http.webserviceType";
    public static final String KEY_FORWARDED_HOST_HEADER = "com.elsatia.container.sharedServer.http.forwardedHostHeader";
    public static final String KEY_FORWARDED_SERVER_HEADER = "com.elsatia.container.sharedServer.http.forwardedServerHeader";
    public static final String KEY_FORWARDED_FOR_HEADER = "com.elsatia.container.sharedServer.http.forwardedForHeader";
    public static final String KEY_MAX_IDLE_TIME = 
            "com.elsatia.container.sharedServer.http.maxIdleTime";
    public static final String KEY_NUM_ACCEPTORS = 
            "com.elsatia.container.sharedServer.http.numAcceptors";
    public static final String KEY_LOW_RES_CONNS = 
            "com.elsatia.container.sharedServer.http.lowResourcesConnections";
    public static final String KEY_LOW_RES_MAX_IDLE_TIME = 
            "com.elsatia.container.sharedServer.http.lowResourcesMaxIdleTime";
    public static final String KEY_CONN_TPOOL_SPAWN_OR_SHRINK = 
            "com.elsatia.container.sharedServer.http.connectionThreadPool.spawnOrShrink";
    public static final String KEY_CONN_TPOOL_SPAWN = 
            "com.elsatia.container.sharedServer.http.connectionThreadPool.spawn";
    public static final String KEY_CONN_TPOOL_SHRINK = 
            "com.elsatia.container.sharedServer.http.connectionThreadPool.shrink";
    public static final String KEY_CONN_TPOOL_LOW_THREADS = 
            "com.elsatia.container.sharedServer.http.connectionThreadPool.lowThreads";
    public static final String KEY_CONN_TPOOL_MIN_THREADS = 
            "com.elsatia.container.sharedServer.http.connectionThreadPool.minThreads";
    public static final String KEY_EXCLUDED_PROTOCOLS =
            "com.elsatia.container.sharedServer.http.ssl.excludedProtocols";
    public static final String KEY_INCLUDED_PROTOCOLS =
            "com.elsatia.container.sharedServer.http.ssl.includedProtocols";
    public static final String KEY_EXCLUDED_CIPHERS =
            "com.elsatia.container.sharedServer.http.ssl.excludedCipherSuites";
    public static final String KEY_INCLUDED_CIPHERS =
            "com.elsatia.container.sharedServer.http.ssl.includedCipherSuites";
    public static final String KEY_CLIENT_CERT_HEADER_NAME =
            "com.elsatia.container.sharedServer.http.clientCertHeaderName";
    public static final String KEY_ENHANCED_FORWARD_HEADERS =
            "com.elsatia.container.sharedServer.http.enhancedForwardHeaders";
    public static final String KEY_FORWARDED_PROTO_HEADER =
            "com.elsatia.container.sharedServer.http.forwardedProtoHeader";
    
    //list properties
    public static final String KEY_CONNECTOR_PREFIX = 
            "com.elsatia.container.sharedServer.http.connector";
    /**
     * Prefix for the external connector list; getConnectors falls back to the external port keys
     * when no entries exist under it, and never forces a default port there.
     */
    public static final String KEY_EXTERNAL_CONNECTOR_PREFIX = 
            "com.elsatia.container.sharedServer.http.externalConnector";
    /**
     * Computed by asSubKey, so this is the short key "port", used inside each connector list entry
     * rather than as a container-wide property.
     */
    public static final String KEY_CONNECTOR_PORT = asSubKey(KEY_PORT);
    public static final String KEY_CONNECTOR_SSL_ENABLED = 
            asSubKey("com.elsatia.container.sharedServer.http.sslEnabled");
    public static final String KEY_CONNECTOR_AUTH_TYPE = asSubKey(KEY_AUTH_TYPE);
    
    //list properties dealing with protected headers
    public static final String KEY_HTTP_PROTECTED_HEADERS = 
            "com.elsatia.container.sharedServer.http.protectedHeader";

    // list properties for a connector
    private static final String[] CONNECTOR_KEYS = {KEY_CONNECTOR_PORT, KEY_CONNECTOR_SSL_ENABLED,
            KEY_CONNECTOR_AUTH_TYPE};
    
    //custom auth properties
    static final String KEY_CUSTOM_AUTH_MODULE = 
            "com.elsatia.container.sharedServer.http.customAuthentication.loginModuleClassName";
    static final String KEY_CUSTOM_AUTH_SCHEME = 
            "com.elsatia.container.sharedServer.http.customAuthentication.httpAuthenticationScheme";
    static final String KEY_CUSTOM_AUTH_CACHE_ENABLED = 
            "com.elsatia.container.sharedServer.http.customAuthentication.cacheEnabled";
    static final String KEY_CUSTOM_AUTH_CACHE_TIMEOUT = 
            "com.elsatia.container.sharedServer.http.customAuthentication.cacheTimeout";
    static final String KEY_CUSTOM_AUTH_OPTION_PREFIX = 
            "com.elsatia.container.sharedServer.http.customAuthentication.loginModuleOption";
    
    //list properties for custom auth options
    static final String KEY_CUSTOM_AUTH_OPTION_NAME = "name";
    /**
     * Together with the name key, these are the sub-keys of each login module option entry under
     * KEY_CUSTOM_AUTH_OPTION_PREFIX.
     */
    static final String KEY_CUSTOM_AUTH_OPTION_VALUE = "value";
    static final String KEY_CUSTOM_AUTH_OPTION_ENCRYPTED = "encrypted";

    /**
     * Passed to PropertyUtil.getListProperties so that each option entry is collected with exactly
     * these sub-keys.
     */
    private static final String[] CUSTOM_AUTH_OPTION_KEYS = 
            {KEY_CUSTOM_AUTH_OPTION_NAME, KEY_CUSTOM_AUTH_OPTION_VALUE, KEY_CUSTOM_AUTH_OPTION_ENCRYPTED};
    
    public static final int DEFAULT_PORT = 9090;
    public static final int DEFAULT_SSL_PORT = 9093;
    public static final int DEFAULT_MAX_CONN_TPOOL_SIZE = 250;
    public static final int DEFAULT_MIN_CONN_TPOOL_SIZE = 0;
    public static final int DEFAULT_MAX_SOA_USERS = 200;
    public static final int DEFAULT_MAX_IDLE_TIME = 30000;
    public static final int DEFAULT_NUM_ACCEPTORS = 2;
    public static final int DEFAULT_CONN_TPOOL_SPAWN = 0;
    public static final int DEFAULT_CONN_TPOOL_SHRINK = 2;
    public static final int DEFAULT_CONN_TPOOL_LOW_THREADS = 20;
    public static final long DEFAULT_LOW_RES_CONNS = 5000;
    public static final int DEFAULT_LOW_RES_MAX_IDLE_TIME = 5000;
    /**
     * Chosen by getDefaultAuthType when the container is not multi-tenant; the multi-tenant
     * default below is BASIC.
     */
    public static final HTTPServerAuthType DEFAULT_SINGLETENTANT_AUTH_TYPE = HTTPServerAuthType.NONE;
    public static final HTTPServerAuthType DEFAULT_MULTITENTANT_AUTH_TYPE = HTTPServerAuthType.BASIC;
    public static final HTTPServerWebserviceType DEFAULT_WEBSERVICE_TYPE = HTTPServerWebserviceType.INTERMEDIATE;

    /**
     * Used as the fallback port in getLegacyConnectors; any port that is not positive yields no
     * connector, so this value means the connector is left out.
     */
    public static final int INVALID_PORT = -1;

    public static final String KEY_HEADER = "header";
	
    /**
     * Applied by getCustomAuthentication when the scheme property is missing or does not parse as
     * an HTTPServerAuthScheme.
     */
    public static final HTTPServerAuthScheme DEFAULT_CUSTOM_AUTH_SCHEME = HTTPServerAuthScheme.BASIC;

    /**
     * Evaluates to 300000.
     */
    public static final long DEFAULT_CUSTOM_AUTH_CACHE_TIMEOUT = 5 * 60 * 1000;

    // auth properties
    static final String KEY_BASIC_AUTH_TOKEN = 
            "com.elsatia.container.sharedServer.http.basicAuthToken";
    
    //list properties for user entry
    static final String KEY_USER_PREFIX =
            "com.elsatia.container.sharedServer.http.user";
    /**
     * These names are sub-keys within each user entry under KEY_USER_PREFIX, not full property
     * names.
     */
    static final String KEY_USER_NAME = "name";
    static final String KEY_USER_IPFILTERS = "ipfilters";
    static final String KEY_USER_COMPONENT_FILTER = "componentFilters";
    static final String KEY_USER_TOKEN = "token";
    static final String KEY_USER_CLIENT_CERT = "clientCertificate";
    static final String KEY_USER_USE_IPFILTERS = "usingIpFilters";
    static final String KEY_USER_USE_COMPONENT_FILTERS = "usingComponentFilters";
    static final String KEY_USER_EXTERNAL_NAME = "externalName";

    // metrics properties
    public static final String KEY_METRICS_CAPTURE_USER_NAME = "com.elsatia.container.sharedServer.http.metrics.capture.username";
    public static final String KEY_METRICS_ACCOUNT_CAPTURE_USER_NAME = "com.elsatia.container.sharedServer.http.account.metrics.capture.username";
    public static final String KEY_METRICS_MAX_FILE_SIZE = "com.elsatia.container.sharedServer.http.metrics.maxFileSize";
    public static final String KEY_METRICS_MAX_FILE_AGE = "com.elsatia.container.sharedServer.http.metrics.maxFileAge";
    public static final String KEY_METRICS_REPORT_NOT_FOUND = "com.elsatia.container.sharedServer.http.metrics.reportNotFound";

    /**
     * Legacy keys, read only as fallbacks when the component filter keys are empty.
     */
    static final String KEY_USER_PROCESS_FILTER = "processFilters";
    static final String KEY_USER_USE_PROCESS_FILTERS = "usingProcessFilters";

    /**
     * Includes the legacy process filter keys, so list parsing collects them and
     * getUserAuthentication can fall back to them.
     */
    static final String[] KEY_USER_KEYS =
            {KEY_USER_NAME, KEY_USER_IPFILTERS, KEY_USER_COMPONENT_FILTER, KEY_USER_TOKEN,
               KEY_USER_USE_IPFILTERS, KEY_USER_USE_COMPONENT_FILTERS,
               KEY_USER_PROCESS_FILTER, KEY_USER_USE_PROCESS_FILTERS,
               KEY_USER_CLIENT_CERT, KEY_USER_EXTERNAL_NAME
            };

    /**
     * Legacy per-account file; it is parsed only when the XML file is not readable, and it is
     * deleted after a successful XML store.
     */
    private static final String ACCOUNT_CONFIG_FILE = "http-auth.properties";
    /**
     * Preferred per-account file, read and written with JAXB.
     */
    private static final String ACCOUNT_CONFIG_XML_FILE = "http-policy.xml";
    
    //protected headers
    private static final List<String> DEFAULT_PROTECTED_HEADERS  = Arrays.asList(
            "connection",
            "host",
            "proxy-authorization",
            "upgrade",
            "via",
            "x-forwarded-for",
            "x-forwarded-proto",
            "proxy-connection");

    /**
     * Prevents instantiation; every member is static.
     */
    private HTTPServerConfig() {
    }
    
    
    /**
     * Writes into the caller's props and returns the same object, so properties already present
     * and not overwritten are kept; a null update returns props unchanged.
     */
    public static Properties toProperties(HTTPServerConfigurationUpdate update, Properties props) {
        if (update == null) {
            return props;
        }
        HTTPServerAuthType legacyAuthType = update.getAuthType();
        // Internal and external settings go to separate key sets; when either part is null,
        // setBasicProps writes nothing for it and any older values stay as they were.
        setBasicProps(props, update.getInternal(), KEY_PORT, KEY_SSL_PORT, KEY_HOST, KEY_CONNECTOR_PREFIX, legacyAuthType);
        setBasicProps(props, update.getExternal(), KEY_EXTERNAL_PORT, KEY_EXTERNAL_SSL_PORT, KEY_EXTERNAL_HOST, KEY_EXTERNAL_CONNECTOR_PREFIX, legacyAuthType);
        // A null auth type is stored as an empty string by toValue, not omitted.
        props.setProperty(KEY_AUTH_TYPE, toValue(legacyAuthType));
        props.setProperty(KEY_MAX_CONN_TPOOL_SIZE, toValue(update.getMaxThreads()));
        props.setProperty(KEY_SSL_CERT_COMP, toValue(update.getSslCertificate()));
        props.setProperty(KEY_CHECK_FORWARDED, toValue(update.isCheckForwardedHeaders()));
        props.setProperty(KEY_USE_DEFAULT_HEADERS, toValue(update.isUseDefaultProtectedHeaders()));
        props.setProperty(KEY_BASE_URL, toValue(update.getBaseURL()));
        props.setProperty(KEY_CLIENT_CERT_HEADER_NAME, toValue(update.getClientCertificateHeaderName()));
        // Only non-blank header names are written, as one list property.
        addProtectedHeaderProps(props, update.safeGetHeaderConfig().getProtectedHeaders());
        return props;
    }

    /**
     * Always returns a new update; when props is empty it only logs a warning and every field
     * keeps its constructor default.
     */
    static HTTPServerAuthUpdate fromLegacyProperties(Properties props) {
        HTTPServerAuthUpdate update = new HTTPServerAuthUpdate();
        if (!CollectionUtil.isEmpty(props)) {
            // A missing or unparseable value gives null here, because the fallback passed to
            // toEnum is null.
            HTTPServerAuthType authType =
                    NumberUtil.toEnum(HTTPServerAuthType.class, props.getProperty(KEY_AUTH_TYPE), null);
            update.setType(authType);
            HTTPServerWebserviceType webserviceType =
                    NumberUtil.toEnum(HTTPServerWebserviceType.class, props.getProperty(KEY_WEBSERVICE_TYPE), null);
            update.setWebserviceType(webserviceType);
            // Custom authentication settings are read only when the auth type is CUSTOM; any
            // custom keys are ignored otherwise.
            if (authType == HTTPServerAuthType.CUSTOM) {
                HTTPServerCustomAuthentication customAuth = getCustomAuthentication(props);
                update.setCustomAuthentication(customAuth);
            }
            Collection<Properties> userPropsList = PropertyUtil.getListProperties(props, KEY_USER_PREFIX, KEY_USER_KEYS);
            // The single basic token is used only when no user entries exist and the type is
            // BASIC; once user entries exist, the global token is ignored.
            if (userPropsList.isEmpty()) {
                if (authType == HTTPServerAuthType.BASIC) {
                    update.setToken(StringUtil.trimToNull(props.getProperty(KEY_BASIC_AUTH_TOKEN)));
                }
            } else {
                // Filters are parsed for every webservice type except BASIC, including an unset
                // (null) type; for example, a missing webserviceType property gives enableFilters
                // true.
                boolean enableFilters = (webserviceType != HTTPServerWebserviceType.BASIC);
                for (Properties userProps : userPropsList) {
                    update.getUserConfigurations().add(getUserAuthentication(userProps, enableFilters));
                }
            }
        } else {
            LOG.warning("HTTP server configuration is empty.");
        }
        return update;
    }

    /**
     * Username and token are copied as stored, while client certificate and external name are
     * trimmed, with blanks turned into null. When filters are disabled, the filter lists and flags
     * are left untouched.
     */
    private static HTTPServerUserAuthentication getUserAuthentication(Properties userProps, boolean enableFilters) {
        HTTPServerUserAuthentication userAuth = new HTTPServerUserAuthentication();
        userAuth.setUsername(userProps.getProperty(KEY_USER_NAME));
        userAuth.setToken(userProps.getProperty(KEY_USER_TOKEN));
        userAuth.setClientCertificate(StringUtil.trimToNull(userProps.getProperty(KEY_USER_CLIENT_CERT)));
        userAuth.setExternalUsername(StringUtil.trimToNull(userProps.getProperty(KEY_USER_EXTERNAL_NAME)));
        if (enableFilters) {
            // Appends into the list returned by the getter, so the parsed filters reach userAuth
            // only if that getter returns its own live list.
            splitIpFilters(userProps.getProperty(KEY_USER_IPFILTERS), userAuth.getIpFilters());
            userAuth.setUsingIPFilters(NumberUtil.toBoolean(userProps.getProperty(KEY_USER_USE_IPFILTERS)));

            String componentFilter = userProps.getProperty(KEY_USER_COMPONENT_FILTER);

            if(StringUtil.isEmpty(componentFilter)) {
                //fall back to the legacy process filter key, which also holds component ids
                componentFilter = userProps.getProperty(KEY_USER_PROCESS_FILTER);
            }
            splitComponentFilters(componentFilter, userAuth.getComponentFilters());

            // As with the filter list, the component flag falls back to the legacy process flag
            // only when the new key is empty.
            String usingComponentFilter =  userProps.getProperty(KEY_USER_USE_COMPONENT_FILTERS);

            if(StringUtil.isEmpty(usingComponentFilter)){
                //fall back to the legacy process filter flag
                usingComponentFilter = userProps.getProperty(KEY_USER_USE_PROCESS_FILTERS);
            }

            userAuth.setUsingComponentFilters(NumberUtil.toBoolean(usingComponentFilter));
        }
        return userAuth;
    }

    /**
     * Explicit connector list entries take precedence. Without them, the internal prefix falls
     * back to the port and sslPort keys, and any other prefix falls back to the external port
     * keys.
     */
    public static List<HTTPServerConnector> getConnectors(ContainerConfig config, String connectorPrefix) {
        List<HTTPServerConnector> conns = null;
        List<Properties> connProps = config.getListContainerProperties(connectorPrefix, CONNECTOR_KEYS);
        if (!connProps.isEmpty()) {
            conns = new ArrayList<>();
            for (Properties props : connProps) {
                conns.add(new HTTPServerConnector()
                        .withPort(NumberUtil.toInteger(props.getProperty(KEY_CONNECTOR_PORT)))
                        .withSslEnabled(NumberUtil.toBoolean(props.getProperty(KEY_CONNECTOR_SSL_ENABLED)))
                        .withAuthType(NumberUtil.toEnum(HTTPServerAuthType.class, props.getProperty(KEY_CONNECTOR_AUTH_TYPE))));
            }
        } else if (KEY_CONNECTOR_PREFIX.equals(connectorPrefix)) {
            // The default port is forced only when the list size property is absent altogether;
            // for example, with no connector keys and no port key, one plain connector on 9090
            // results, while an explicitly present size property suppresses that default.
            boolean forceDefaultPort = config.getContainerProperty(PropertyUtil.getListPropertySizeName(connectorPrefix)) == null;
            conns = getLegacyConnectors(config, KEY_PORT, KEY_SSL_PORT, forceDefaultPort);
        } else {
            conns = getLegacyConnectors(config, KEY_EXTERNAL_PORT, KEY_EXTERNAL_SSL_PORT, false);
        }
        return conns;
    }

    /**
     * Defaults to 200 when the property is unset.
     */
    public static int getMaxNumberOfSoaUsers(ContainerConfig config){
        return config.getIntContainerProperty(KEY_MAX_SOA_USERS, DEFAULT_MAX_SOA_USERS);
    }

    /**
     * An explicit type on the update wins; otherwise BASIC is used for multi-tenant containers and
     * NONE for the rest.
     */
    public static HTTPServerAuthType getAuthType(HTTPServerAuthUpdate authUpdate, ContainerConfig config) {
        return ObjectUtil.defaultIfNull(authUpdate.getType(), getDefaultAuthType(config));
    }

    /**
     * The EnumSet removes duplicates and iterates in enum order; if the update configures no
     * types, the set holds exactly the one type getAuthType would return.
     */
    public static Set<HTTPServerAuthType> getConfiguredAuthTypes(HTTPServerAuthUpdate authUpdate, ContainerConfig config) {
        Set<HTTPServerAuthType> authTypes = EnumSet.noneOf(HTTPServerAuthType.class);
        authTypes.addAll(authUpdate.getConfiguredAuthTypes());
        if (authTypes.isEmpty()) {
            authTypes.add(ObjectUtil.defaultIfNull(authUpdate.getType(), getDefaultAuthType(config)));
        }
        return authTypes;
    }
    
    private static HTTPServerAuthType getDefaultAuthType(ContainerConfig config) {
        return (config.isMultiTenant()) ?
                DEFAULT_MULTITENTANT_AUTH_TYPE : DEFAULT_SINGLETENTANT_AUTH_TYPE;
    }
    
    public static HTTPServerWebserviceType getWebserviceType(HTTPServerAuthUpdate authUpdate) {
        return ObjectUtil.defaultIfNull(authUpdate.getWebserviceType(), DEFAULT_WEBSERVICE_TYPE);
    }

    /**
     * Returns the shared constant list of eight lowercase names unless the flag is explicitly
     * false, so callers must not modify the result.
     */
    public static Collection<String> getProtectedHeaders(ContainerConfig config){
        if(config.getBooleanContainerProperty(KEY_USE_DEFAULT_HEADERS, true)){
            return DEFAULT_PROTECTED_HEADERS;
        }else{
            return config.getListContainerProperty(KEY_HTTP_PROTECTED_HEADERS);
        }
    }

    /**
     * The scheme falls back to BASIC and cache enabled to false, but the cache timeout has no
     * fallback here. Login module options come from the list entries under the option prefix.
     */
    private static HTTPServerCustomAuthentication getCustomAuthentication(Properties props) {
        return new HTTPServerCustomAuthentication()
                .withLoginModuleClassName(props.getProperty(KEY_CUSTOM_AUTH_MODULE))
                .withHttpAuthenticationScheme(NumberUtil.toEnum(HTTPServerAuthScheme.class,
                        props.getProperty(KEY_CUSTOM_AUTH_SCHEME), DEFAULT_CUSTOM_AUTH_SCHEME))
                .withCacheEnabled(NumberUtil.toBoolean(props.getProperty(KEY_CUSTOM_AUTH_CACHE_ENABLED), false))
                .withCacheTimeout(NumberUtil.toLong(props.getProperty(KEY_CUSTOM_AUTH_CACHE_TIMEOUT)))
                .withLoginModuleOptions(propertiesToOptions(props));
    }
    
    /**
     * The XML file wins whenever it is readable; otherwise the legacy properties file is loaded
     * and converted by fromLegacyProperties.
     */
    public static HTTPServerAuthUpdate loadAccountConfigProperties(AccountConfig accountConfig) throws IOException {
        
        //see if the xml account config file exists and load it. If it exists, return, otherwise load the old properties file
        File curFile = new File(accountConfig.getConfDirectory(), ACCOUNT_CONFIG_XML_FILE);
        LOG.fine("Reading http settings from " + curFile.getAbsolutePath());
        
        if (FileUtil.isReadableFile(curFile)) {
            try {
                return (HTTPServerAuthUpdate) JAXBUtil.unmarshalTarget(HTTPServerAuthUpdate.class, curFile);
            } catch (JAXBException e) {
                // JAXB failures are wrapped so that callers only deal with IOException.
                throw new IOException("failed reading account http configuration", e);
            }
        }
        
        // load the legacy account configuration properties file
        FileProperties props = new FileProperties(new File(accountConfig.getConfDirectory(), ACCOUNT_CONFIG_FILE));
        props.load();
        return fromLegacyProperties(props);
    }

    /**
     * A null update is logged and ignored. Otherwise the update is written as XML, and the legacy
     * properties file is removed only after that write succeeded.
     */
    public static void storeAccountConfigProperties(HTTPServerAuthUpdate update, AccountConfig accountConfig) throws IOException {
        if (update == null) {
            LOG.warning("HTTP server account configuration was null.");
            return;
        }
        AtomicFileOutputStream out = null;
        try {
            // Clears the regenerate-token field on the caller's object before marshalling, so that
            // value is not written into the stored file.
            update.setRegenerateToken(null);
            File curFile = new File(accountConfig.getConfDirectory(), ACCOUNT_CONFIG_XML_FILE);
            LOG.fine("Writing http settings to " + curFile.getAbsolutePath());
            out = new AtomicFileOutputStream(curFile, true);
            try {
                JAXBUtil.marshal(update, out);
            } catch (JAXBException e) {
                throw new IOException("failed writing account http configuration", e);
            }
            // Reached only after a successful marshal; on a JAXBException the wrapped exception
            // propagates and only the closeQuietly in the finally block runs.
            out.closeComplete();
        } finally {
            IOUtil.closeQuietly(out);
        }
        // Any exception thrown above leaves this method before this point, so the legacy file is
        // deleted only once the XML write is complete, and the next load reads the XML.
        File legacyFile = new File(accountConfig.getConfDirectory(), ACCOUNT_CONFIG_FILE);
        if(FileUtil.isReadableFile(legacyFile)){
            FileUtil.deleteQuietly(legacyFile);
        }
    }

    /**
     * The legacyAuthType parameter is not read in this body; a null config writes nothing.
     */
    private static void setBasicProps(Properties props, BasicHTTPConfiguration config,
            String portKey, String sslPortKey, String hostKey, String connectorPrefix,
            HTTPServerAuthType legacyAuthType) {
        if (config == null) {
            return;
        }
        props.setProperty(portKey, toValue(config.getPort()));
        props.setProperty(sslPortKey, toValue(config.getSslPort()));
        props.setProperty(hostKey, toValue(config.getHost()));
        // Each connector becomes one list entry built by connsToProperties, under the given
        // prefix.
        PropertyUtil.setListProperties(props, connectorPrefix, connsToProperties(config.getConnectors()));
    }


    /**
     * Maps null to an empty string because Properties inherits Hashtable's rule that rejects null
     * values with a NullPointerException.
     */
    static String toValue(Object obj) {
        return (obj != null) ? obj.toString() : "";
    }

    private static void splitIpFilters(String filterStrs, List<HTTPServerUserIPFilter> filters) {
        if (StringUtil.isEmpty(filterStrs)) {
            return;
        }
        for (String filterStr : StringUtil.fastSplit(',', filterStrs)) {
            filterStr = StringUtil.trimToNull(filterStr);
            if (filterStr != null) {
                filters.add(new HTTPServerUserIPFilter().withIpFilter(filterStr));
            }
        }
    }

    /**
     * Same splitting as splitIpFilters, but each non-empty piece becomes a component id filter.
     */
    private static void splitComponentFilters(String filterStrs, List<HTTPServerUserComponentFilter> filters) {
        if (StringUtil.isEmpty(filterStrs)) {
            return;
        }

        for (String filterStr : StringUtil.fastSplit(',', filterStrs)) {
            filterStr = StringUtil.trimToNull(filterStr);
            if (filterStr != null) {
                filters.add(new HTTPServerUserComponentFilter().withComponentId(filterStr));
            }
        }
    }

    /**
     * Even when every header is blank or the collection is empty, an empty list is still written,
     * which overwrites any previous header list.
     */
    private static void addProtectedHeaderProps(Properties props,  Collection<HTTPProtectedHeader> protectedHeaders) {
        List<String> headerNames = new ArrayList<>();
        for(HTTPProtectedHeader header : protectedHeaders){
            if(!StringUtil.isBlank(header.getHeader())){
                headerNames.add(header.getHeader());
            }
        }
        PropertyUtil.setListProperty(props, KEY_HTTP_PROTECTED_HEADERS, headerNames);
    }
    
    /**
     * Keeps the connectors' iteration order, which becomes the order of the list entries.
     */
    private static List<Properties> connsToProperties(Collection<HTTPServerConnector> conns) {
        List<Properties> propList = new ArrayList<>();
        for (HTTPServerConnector conn : conns) {
            propList.add(toProperties(conn));
        }
        return propList;
    }

    /**
     * Uses the short sub-keys "port", "sslEnabled" and "authType", matching CONNECTOR_KEYS so that
     * getConnectors can read the entries back; null fields are written as empty strings.
     */
    private static Properties toProperties(HTTPServerConnector conn) {
        Properties props = new Properties();
        props.setProperty(KEY_CONNECTOR_PORT, toValue(conn.getPort()));
        props.setProperty(KEY_CONNECTOR_SSL_ENABLED, toValue(conn.isSslEnabled()));
        props.setProperty(KEY_CONNECTOR_AUTH_TYPE, toValue(conn.getAuthType()));
        return props;
    }

    /**
     * One option per list entry under the option prefix, in the order PropertyUtil returns them.
     */
    private static List<HTTPServerCustomAuthentication.LoginModuleOption> propertiesToOptions(Properties props) {
        List<HTTPServerCustomAuthentication.LoginModuleOption> options = new ArrayList<>();
        for (Properties optProps : PropertyUtil.getListProperties(props, KEY_CUSTOM_AUTH_OPTION_PREFIX, CUSTOM_AUTH_OPTION_KEYS)) {
            options.add(propertiesToOption(optProps));
        }
        return options;
    }

    /**
     * The encrypted flag defaults to false when missing; name and value are copied as stored.
     */
    private static HTTPServerCustomAuthentication.LoginModuleOption propertiesToOption(Properties props) {
        return new HTTPServerCustomAuthentication.LoginModuleOption()
                .withName(props.getProperty(KEY_CUSTOM_AUTH_OPTION_NAME))
                .withValue(props.getProperty(KEY_CUSTOM_AUTH_OPTION_VALUE))
                .withEncrypted(NumberUtil.toBoolean(props.getProperty(KEY_CUSTOM_AUTH_OPTION_ENCRYPTED), false));
    }

    /**
     * Builds up to two connectors, plain then SSL, both using the global auth type with the
     * tenancy default. For example, with no port key and forceDefaultPort true, the result is a
     * single plain connector on 9090 and no SSL connector.
     */
    private static List<HTTPServerConnector> getLegacyConnectors(ContainerConfig config,
            String portKey, String sslPortKey, boolean forceDefaultPort) {
        HTTPServerAuthType authType = NumberUtil.toEnum(HTTPServerAuthType.class,
                config.getContainerProperty(KEY_AUTH_TYPE), getDefaultAuthType(config));
        List<HTTPServerConnector> conns = new ArrayList<>();
        int port = config.getIntContainerProperty(portKey, (forceDefaultPort) ? HTTPServerConfig.DEFAULT_PORT : INVALID_PORT);
        if (port > 0) {
            conns.add(new HTTPServerConnector()
                    .withPort(port)
                    .withAuthType(authType)
                    .withSslEnabled(false));
        }
        // The SSL port never takes a default here, so without an explicit positive value no SSL
        // connector is added.
        port = config.getIntContainerProperty(sslPortKey, INVALID_PORT);
        if (port > 0) {
            conns.add(new HTTPServerConnector()
                    .withPort(port)
                    .withAuthType(authType)
                    .withSslEnabled(true));
        }
        return conns;
    }
    
    private static String asSubKey(String key) {
        // Strips the shared HTTP server prefix, e.g.
        // "com.elsatia.container.sharedServer.http.sslEnabled" becomes "sslEnabled". Every key
        // passed in must start with this prefix, or the result is wrong; a key shorter than the
        // prefix throws StringIndexOutOfBoundsException.
        return key.substring("com.elsatia.container.sharedServer.http.".length());
    }
}
