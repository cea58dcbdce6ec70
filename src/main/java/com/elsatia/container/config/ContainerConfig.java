/*
 * Holds the runtime configuration for one container process. It resolves the directory layout from
 * system properties and the working directory, loads the container, identity, start and
 * build-number properties files, derives tenancy, execution, listener and diagnostic settings from
 * them, and writes several JVM-wide system properties such as proxy and HTTPS settings.
 * Construction depends on order: field initializers fix the base directory and its subdirectories
 * first, and then each constructor step assigns a value from ones assigned before it. Status
 * changes, account-id rescans and property writes each use their own lock. A property write
 * reloads from disk, applies the change and stores it, then may reload the live properties and
 * notify ConfigListeners. Instances come from create, which pairs the config with a Controller
 * that exposes its private mutators, or from createTest, whose subclass skips most file loading.
 */
package com.elsatia.container.config;

import com.elsatia.container.config.jvmcompatibility.SecurityCompatibility;
import com.elsatia.container.config.lifecycle.LifecycleHandler;
import com.elsatia.container.config.lifecycle.ReportHandler;
import com.elsatia.container.config.lifecycle.WorkHandler;
import com.elsatia.container.config.management.ContainerConfigMXBean;
import com.elsatia.container.config.management.ManagementUtil;
import com.elsatia.container.config.quota.QuotaManager;
import com.elsatia.container.util.BaseProgressIterable;
import com.elsatia.container.util.ContainerMgmtFunctions;
import com.elsatia.container.util.ProgressIterable;
import com.elsatia.logging.AsyncHandler;
import com.elsatia.logging.SingleLineFormatter;
import com.elsatia.logging.StdHandler;
import com.elsatia.logging.StdLogger;
import com.elsatia.logging.ThresholdHandler;
import com.elsatia.model.event.StatusEvent;
import com.elsatia.model.message.update.ContainerStartupProperties;
import com.elsatia.model.platform.SystemProperties;
import com.elsatia.model.platform.UploadPropertiesResponse;
import com.elsatia.util.ByteUnit;
import com.elsatia.util.CollectionUtil;
import com.elsatia.util.FileUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.NumberUtil;
import com.elsatia.util.ObjectUtil;
import com.elsatia.util.ProgramExecUtility;
import com.elsatia.util.PropertyUtil;
import com.elsatia.util.StringUtil;
import com.elsatia.util.SystemUtil;
import com.elsatia.util.URLUtil;
import com.elsatia.util.XMLUtil;
import com.elsatia.util.crypto.CryptoUtil;
import com.elsatia.util.management.Service;
import com.elsatia.util.management.ServiceRegistry;
import com.elsatia.util.retry.PhasedRetry;
import com.elsatia.util.retry.RetryStrategy;

import java.awt.TrayIcon;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.Reader;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public class ContainerConfig implements ContainerConfigMXBean {
    private static final Logger logger = Logger.getLogger("com.elsatia.container.config");
    
    /**
     * Key of a JVM system property that the static block sets to an empty string when this class
     * is initialized.
     */
    private static final String USE_PCKS12_ENCRYPTION_ALGORITHM = "keystore.pkcs12.legacy";
    
    private static final String SUPPRESS_NASHORN_DEPRECATION_WARNING_KEY = "nashorn.args";
    private static final String SUPPRESS_NASHORN_DEPRECATION_WARNING_VALUE = "--no-deprecation-warning";
    
    private static final String DISABLE_SPRING_BOOT_LOGGING_KEY = "org.springframework.boot.logging.LoggingSystem";
    private static final String DISABLE_SPRING_BOOT_LOGGING_VALUE = "none";

    static {
        // Runs once when the class is initialized, and each value goes into the JVM-wide system
        // properties, so it affects every later reader in the process and not just this class. The
        // Nashorn argument is written only when isJava11OrAbove returns true.
        if (isJava11OrAbove()) {
            System.setProperty(SUPPRESS_NASHORN_DEPRECATION_WARNING_KEY, SUPPRESS_NASHORN_DEPRECATION_WARNING_VALUE);
        }
        System.setProperty(USE_PCKS12_ENCRYPTION_ALGORITHM, "");
        System.setProperty(DISABLE_SPRING_BOOT_LOGGING_KEY, DISABLE_SPRING_BOOT_LOGGING_VALUE);
    }

    /**
     * A Level whose printed name is WARNING but whose numeric value equals INFO. Loggers and
     * handlers therefore filter it exactly like INFO, while formatters show it as WARNING.
     */
    public static final Level INFO_WARN = new Level("WARNING", Level.INFO.intValue()) {
        private static final long serialVersionUID = 20090909L;

        // a deserialized instance resolves to the static INFO_WARN instance
        private Object readResolve() throws ObjectStreamException {
            return INFO_WARN;
        }
    };

    /**
     * Controls how process executions run. isForkingProcessExecutionMode treats MULTI_PROCESS and
     * ELASTIC as forking, and only ELASTIC satisfies isElasticExecutionMode.
     */
    public static enum ProcessExecMode {

        MULTI_THREAD,
        MULTI_PROCESS, 
        ELASTIC
    }

    /**
     * Controls which listeners start. loadListenerMode takes it from the startListeners property,
     * or from tenancy when that property is blank.
     */
    public static enum ListenerMode {
        ALL,
        MULTITENANT_ONLY,
        EFFECTIVE_SINGLE_TENANT_ONLY,
        NONE
    }

    /**
     * Three increasingly strict tests of an account id. POSSIBLE means the id is in the
     * container's account-id set, EXISTING means an AccountConfig has already been created for it,
     * and READY means that AccountConfig is also marked initialized.
     */
    public static enum AccountState {
        POSSIBLE,
        EXISTING,
        READY
    }

    /**
     * Defaults that getDefaultProcessExecMode uses when processExecMode is not set: single-tenant
     * containers run executions in threads, multi-tenant ones fork processes.
     */
    private static final ProcessExecMode DEFAULT_SINGLE_TENANT_PROCESS_EXEC_MODE = ProcessExecMode.MULTI_THREAD;
    private static final ProcessExecMode DEFAULT_MULTI_TENANT_PROCESS_EXEC_MODE = ProcessExecMode.MULTI_PROCESS;

    /**
     * Result of getContainerHealth, ordered from healthy to unhealthy; only BAD makes a stopping
     * container count as not orderly in isOrderlyShutdown.
     */
    public static enum ContainerHealth {
        GOOD,
        CAUTION,
        BAD
    }

    /**
     * Maps the debugThreshold property to the Level handed to ThresholdHandler in
     * setupContainerLogging; when the property is missing, WARNING is used.
     */
    private static enum DebugThreshold {
        WARNING(Level.WARNING),
        SEVERE(Level.SEVERE),
        OFF(Level.OFF);

        private final Level _level;

        private DebugThreshold(Level level) {
            _level = level;
        }

        public Level getLevel() {
            return _level;
        }
    }

    /**
     * loadMaintenanceMode reads this from the JVM system properties rather than from
     * container.properties, and defaults to IN_PROC.
     */
    public static enum MaintenanceMode {
        STAND_ALONE,
        IN_PROC
    }
    
    public static final String INTERNAL_DATE_FORMAT = "yyyyMMdd HHmmss.SSS";
    /**
     * Pattern for date-named directories: a four-digit year, a two-digit month and a two-digit day
     * joined by dots. getDateDirectoryFormatter applies it in ORIGINAL_TIME_ZONE.
     */
    private static final String DATE_DIR_FORMAT = "yyyy.MM.dd";
    /**
     * Default queue size for the AsyncHandler built in setupContainerLogging. The ThresholdHandler
     * there receives half of the effective queue size, which is 100 with this default.
     */
    private static final int LOGGING_BUFFER_SIZE = 200;
    public static final int MAX_STORAGE_TASK_QUEUE_SIZE = 100;
    public static final int MAX_STORAGE_MESSAGE_QUEUE_SIZE = 10000;
    /**
     * Captured once at class initialization. A later TimeZone.setDefault elsewhere in the JVM
     * therefore does not change date directory names, calendars from getCalendarInstance or
     * getTimeZoneId.
     */
    private static final TimeZone ORIGINAL_TIME_ZONE = TimeZone.getDefault();
    private static final String DEFAULT_SHUTDOWN_REASON = "Atom is stopping";
    private static final String DEFAULT_BIN_DIRECTORY = "bin";
    public static final String DEFAULT_CONF_DIRECTORY = "conf";
    static final String DEFAULT_USERLIB_DIRECTORY = "userlib";
    private static final String DEFAULT_CONNECTOR_DIRECTORY = "connector";
    public static final String DEFAULT_TMP_DIRECTORY = "tmp";
    static final String DEFAULT_WORK_DIRECTORY = "work";
    static final String DEFAULT_LOGS_DIRECTORY = "logs";
    static final String DEFAULT_MESSAGE_DIRECTORY = "message";
    private static final String DEFAULT_ACCOUNTS_DIRECTORY = "accounts";
    private static final String DEFAULT_DELETED_ACCOUNTS_DIRECTORY = "accounts-deleted";
    private static final String DEFAULT_SUSPENDED_ACCOUNTS_DIRECTORY = "accounts-suspended";
    private static final String ACCOUNT_QUOTAS_DIRECTORY = "limits";
    private static final String LOCAL_MESSAGE_DIRECTORY_NAME = "local";
    private static final String DELETED_NODES_DIRECTORY = "nodes-deleted";
    private static final String DEFAULT_BOUNDS_DIRECTORY = "bounds";
    /**
     * System property that getSystemPropertiesFile reads to find the vmoptions file next to the
     * launcher binary.
     */
    private static final String BINARY_MODULE_PROPERTY = "exe4j.moduleName";
    private static final String SYSTEM_PROPERTIES_FILE = "atom.vmoptions";
    private static final String SYSTEM_PROPERTIES_FILE_EXTENSION = ".vmoptions";
    private static final String WINDOWS_BINARY_EXTENSION = ".exe";
    public static final String JRE_FOLDER = "jre";
    public static final String JRE_BACKUP_FOLDER = "jre_backup";
    public static final String INSTALL_LIB_DIRECTORY = "lib";
    private static final String BUILD_NUMBER_FILENAME = "build.number";
    public static final String KEY_BUILD_NUMBER = "build.number";
    private static final String KEY_EFFECTIVE_BUILD_NUMBER = "effective.build.number";
    private static final String CONTAINER_ID_FILENAME = "container.id";
    static final String ACCOUNT_ID_FILENAME = "account.id";
    /**
     * Prefix shared by most container keys, so KEY_CONTAINER_ID is com.elsatia.container.id.
     * KEY_CONTAINER_DEPLOYMENT_QUICKSTART is the key below that is built without it.
     */
    private static final String _PROP_PREFIX = "com.elsatia.container.";
    private static final String CONTAINER_PROPERTIES_PREFIX = "container";
    private static final String CONTAINER_PROPERTIES_SUFFIX = ".properties";
    private static final String DEFAULT_CONTAINER_NAME = "localhost";
    public static final String KEY_CONTAINER_ID = _PROP_PREFIX + "id";
    public static final String KEY_CONTAINER_ACCOUNT = _PROP_PREFIX + "account";
    public static final String KEY_CONTAINER_PLATFORM_URL = _PROP_PREFIX + "platformURL";
    public static final String KEY_CONTAINER_ALERT_HANDLER_CLASS = _PROP_PREFIX + "alertHandlerClass";
    public static final String KEY_CONTAINER_DEBUG = _PROP_PREFIX + "debug";
    public static final String KEY_CONTAINER_SSL_DEBUG = _PROP_PREFIX + "debug.ssl";
    public static final String KEY_CONTAINER_DEBUG_THRESHOLD = _PROP_PREFIX + "debugThreshold";
    public static final String KEY_CONTAINER_CONNECTOR_TRACE = _PROP_PREFIX + "connector.trace";
    public static final String KEY_CONTAINER_NAME = _PROP_PREFIX + "name";
    public static final String KEY_CONTAINER_PROXY_HOST = _PROP_PREFIX + "proxyHost";
    public static final String KEY_CONTAINER_PROXY_PORT = _PROP_PREFIX + "proxyPort";
    public static final String KEY_CONTAINER_PROXY_USER = _PROP_PREFIX + "proxyUser";
    public static final String KEY_CONTAINER_KMS_USE_TRANSIT = _PROP_PREFIX + "useTransitEnabled";
    public static final String KEY_CONTAINER_PROXY_PASSWORD = _PROP_PREFIX + "proxyPassword";
    public static final String KEY_CONTAINER_ENCRYPTED_PROXY_PASSWORD = _PROP_PREFIX + "proxyPassword.encrypted";
    public static final String KEY_CONTAINER_NON_PROXY_HOSTS = _PROP_PREFIX + "nonProxyHosts";
    public static final String KEY_CONTAINER_PURGE_DAYS = _PROP_PREFIX + "purgeDays";
    public static final String KEY_CONTAINER_PURGE_IMMEDIATELY = _PROP_PREFIX + "purgeImmediately";
    public static final String KEY_CONTAINER_DATA_PURGE_DAYS = _PROP_PREFIX + "data.purgeDays";
    public static final String KEY_CONTAINER_LOGS_PURGE_DAYS = _PROP_PREFIX + "logs.purgeDays";
    public static final String KEY_CONTAINER_TEMP_PURGE_DAYS = _PROP_PREFIX + "temp.purgeDays";
    public static final String KEY_CONTAINER_COMPONENT_PURGE_DAYS = _PROP_PREFIX + "component.purgeDays";
    public static final String KEY_CONTAINER_COMPONENT_SEQUENCE_PURGE_ENABLED = _PROP_PREFIX + "sequencePurgeEnabled";
    public static final String KEY_CONTAINER_COMPRESS_DAYS = _PROP_PREFIX + "compressDays";
    public static final String KEY_CONTAINER_SHOW_MONITOR_ON_STARTUP = _PROP_PREFIX + "showMonitorOnStartup";
    public static final String KEY_CONTAINER_MULTI_TENANT = _PROP_PREFIX + "multiTenant";
    public static final String KEY_CONTAINER_PROCESS_EXEC_MODE = _PROP_PREFIX + "processExecMode";
    public static final String KEY_CONTAINER_START_LISTENERS = _PROP_PREFIX + "startListeners";
    public static final String KEY_CONTAINER_DISABLE_PRIVATE_CODE = _PROP_PREFIX + "disablePrivateCode";
    public static final String KEY_CONTAINER_DISABLE_CONNECTOR_BROWSING = _PROP_PREFIX + "disableConnectorBrowsing";
    public static final String KEY_CONTAINER_DISABLE_USER_LOGS = _PROP_PREFIX + "disableUserLogs";
    public static final String KEY_CONTAINER_DISABLE_CUSTOM_SCRIPTING_CLASS_CACHING = _PROP_PREFIX + "customScripting.disableClassCaching";
    private static final String KEY_CONTAINER_ENABLE_SINGLETON_SCRIPTING_ENGINE = _PROP_PREFIX + "scripting.singletonEngine";
    public static final String KEY_CONTAINER_SCRIPT_DIGEST_METHOD = _PROP_PREFIX + "customScripting.scriptDigestMethod";
    public static final String KEY_CONTAINER_FORCE_RESTART = _PROP_PREFIX + "forceRestart";
    /**
     * Keys with this prefix hold default quota settings. The general property read and write paths
     * strip them, and only setDefaultQuotaProperties writes them.
     */
    public static final String KEY_CONTAINER_QUOTA_PREFIX = _PROP_PREFIX + "config.quota.";
    public static final String KEY_CONTAINER_MONITOR_DISKSPACE = _PROP_PREFIX + "config.runDiskspaceMonitor";
    public static final String KEY_CONTAINER_RUN_PURGE_MGR = _PROP_PREFIX + "config.runPurgeManager";
    public static final String KEY_CONTAINER_LOCAL_DIR = _PROP_PREFIX + "localDir";
    public static final String KEY_CONTAINER_EXEC_DIR_NEST_LEVEL = _PROP_PREFIX + "executionDirNestLevel";
    public static final String KEY_CONTAINER_DATA_DIR_NEST_LEVEL = _PROP_PREFIX + "dataDirNestLevel";
    public static final String KEY_CONTAINER_BASE_ARCHIVE_DIR = _PROP_PREFIX + "archiveDir";
    public static final String KEY_CONTAINER_ARCHIVE_DATA = _PROP_PREFIX + "account.archive.data";
    public static final String KEY_CONTAINER_CONTROLID_MAX_IDS = _PROP_PREFIX + "controlid.maxids";
    public static final String KEY_CONTAINER_CONTROLID_IDLE_TIMEOUT_SEC = _PROP_PREFIX + "controlid.idleTimeoutSec";
    public static final String KEY_CONTAINER_CONTROLID_TTL_TIMEOUT_SEC = _PROP_PREFIX + "controlid.ttlTimeoutSec";
    public static final String KEY_CONTAINER_CONTROLID_MAX_TRANSACTIONS = _PROP_PREFIX + "controlid.maxTransactions";
    public static final String KEY_CONTAINER_ELASTICITY_FORCE_RESTART_OVERRIDE = _PROP_PREFIX + "elasticity.forceRestartOverride";
    private static final String KEY_CONTAINER_SECURE_LISTEN = _PROP_PREFIX + "listen.secure.enabled";
    public static final String KEY_CONTAINER_DEPLOYMENT_QUICKSTART = "com.elsatia.deployment.quickstart";
    private static final String KEY_CONTAINER_CACHE_DEPLOYMENT_GUID = _PROP_PREFIX + "deploymentGuid.cacheEnabled";
    private static final String KEY_CONTAINER_ENABLE_UI = _PROP_PREFIX + "enableUI";
    public static final String KEY_CONTAINER_USE_ATOM_CLASSPATH_WHEN_FORKING = _PROP_PREFIX + "useAtomClasspathWhenForking";
    private static final String KEY_CONTAINER_XML_VALIDATION_TYPE = _PROP_PREFIX + "xml.xmlValidationType";
    /**
     * getListenerShutdownTimeout reads this in milliseconds and clamps it using the default and
     * maximum below.
     */
    private static final String KEY_CONTAINER_LISTENER_SHUTDOWN_TIMEOUT =
        _PROP_PREFIX + "connectorServer.listenerShutdownTimeout";
    private static final long DEFAULT_LISTENER_SHUTDOWN_TIMEOUT = 10 * 1000L;  // 10 seconds
    private static final long MAX_LISTENER_SHUTDOWN_TIMEOUT = 5 * 60 * 1000L;  // 5 minutes
    public static final String KEY_CONTAINER_ENABLE_DOCUMENT_TRACKING_GET_QUERY = _PROP_PREFIX + "enableDocumentTrackingGetQuery";
    public static final String KEY_CONTAINER_ENABLE_ENHANCED_OFFBOARD_PURGE = _PROP_PREFIX + "enableEnhancedOffboardPurge";
    public static final String KEY_CONTAINER_ENABLE_ATOMIC_DOCUMENT_SHARING_ONLY_ON_WINDOWS = _PROP_PREFIX + "enableAtomicDocumentSharingOnlyOnWindows";
    public static final String KEY_CONTAINER_ENABLE_ONLY_SHARING_DOCUMENTS_IF_NEEDED = _PROP_PREFIX + "enableOnlySharingDocumentsIfNeeded";
    public static final String KEY_CONTAINER_USE_DIRECTORY_STREAM_WHEN_FINDING_COMPONENTS = _PROP_PREFIX + "enableUseDirectoryStreamWhenFindingComponents";
    public static final String KEY_CONTAINER_ENABLE_PRELOADING_XML_CONTEXTS_FOR_FORKED_EXECUTIONS = _PROP_PREFIX + "enablePreloadingXmlContextsForForkedExecutions";
    public static final String KEY_CONTAINER_DISABLE_SYNC_ON_DOCUMENT_CLOSE = _PROP_PREFIX + "disableSyncOnDocumentClose";
    public static final String KEY_CONTAINER_ENABLE_CURRENT_STATUS_FILES = _PROP_PREFIX + "enableCurrentStatusFiles";
    public static final String KEY_CONTAINER_ENABLE_FLUSHING_PROCESS_LOG_IMMEDIATELY = _PROP_PREFIX + "enableFlushingProcessLogImmediately";
    public static final String KEY_CONTAINER_PROCESS_LOG_BUFFER_SIZE = _PROP_PREFIX + "processLogBufferSize";
    public static final String KEY_MAPPING_EXPAND_CHILD_ELEMENTS_LEGACY = _PROP_PREFIX + "mapping.expandChildElementsLegacy";
    public static final String KEY_CONTAINER_ENABLE_STORE_WORKER_START_TIME_IN_MEMORY = _PROP_PREFIX + "enableStoreWorkerStartTimeInMemory";
    public static final String KEY_ENABLE_NULL_CLASSLOADER_LOGGING = _PROP_PREFIX + "enableNullClassLoaderLogging";
    public static final String KEY_ELASTIC_WORKER_SERVICE_URL = _PROP_PREFIX + "elasticWorkerServiceURL";
    public static final String KEY_ELASTIC_WORKER_INGRESS_CERT_PATH = _PROP_PREFIX + "elasticWorkerIngressCertificatePath";
    public static final String KEY_ENABLE_CLOUD_MIGRATION_PLATFORM_UNAVAILABLE_RETRY = _PROP_PREFIX + "enableCloudMigrationMessagePlatformUnavailableRetry";
    public static final String KEY_USE_LEGACY_EDI_N_DATATYPE = _PROP_PREFIX + "useLegacyEdiNDataType";
    public static final String KEY_USE_LENIENT_EDI_DATE_PARSING = _PROP_PREFIX + "useLenientEDIDateParsing";
    public static final String ENABLE_STRICT_METADATA_MATCHING = _PROP_PREFIX + "enableStrictMetaDataMatching";
    public static final String ENABLE_USERDEFINED_DELIMITED_PROPERTY = _PROP_PREFIX + "allowDelimitedUserDefinedProperty";
    /**
     * Array of directories containing each container's accounts. The property value can contain multiple accounts dirs separated by ';'.
     */
    public static final String KEY_CONTAINER_ACCOUNTS_DIRS = _PROP_PREFIX + "accountsDirs";

    public static final String SKIP_NOTIFICATION_OF_LOADED_COMPONENTS_WHEN_PROCESS_ROUTE_INITIALIZED = _PROP_PREFIX + "skipNotificationOfLoadedComponentsWhenProcessRouteInitialized";
    public static final String START_PROPERTIES_FILENAME = "start.properties";
    private static final String KEY_START_PROPERTIES = _PROP_PREFIX + "start";
    /**
     * loadDirNestLevel limits both nest levels to the range 0 through 4; a value outside that
     * range is clamped and a warning is logged.
     */
    private static final int DEFAULT_EXEC_DIR_NEST_LEVEL = 0;
    private static final int MAX_EXEC_DIR_NEST_LEVEL = 4;
    public static final int DEFAULT_DATA_DIR_NEST_LEVEL = 0;
    private static final int MAX_DATA_DIR_NEST_LEVEL = 4;
    public static final long DEFAULT_FORCE_RESTART_OVERRIDE_TIME = 600000L;

    /**
     * Separator for the accountsDirs property. It is always ';', whereas userLibDirs is split on
     * the platform path separator.
     */
    private static final char ACCOUNTS_DIRS_SEP = ';';

    public static final String QUEUE_TRACK = "track";
    public static final String QUEUE_CONNECTOR_TRACK = "connector-track";
    public static final String QUEUE_PROCESS_TRACK = "process-track";
    public static final String QUEUE_EVENT = "event";
    public static final String QUEUE_CONNECTOR_VERSION = "connector-version";
    public static final String QUEUE_TESTMESSAGE = "testmessage";
    public static final String QUEUE_OVERRIDES = "overrides";
    public static final String QUEUE_AUDIT_LOG = "auditlog";
    public static final String QUEUE_ACKNOWLEDGEMENT_TRACK = "acknowledgement-track";
    public static final String QUEUE_CONTAINER_PROPS = "container-props";
    public static final String QUEUE_MONITOR = "monitor";
    public static final String QUEUE_CLUSTER_NODE = "cluster-node";
    public static final String QUEUE_SOA_WORKER_STATUS = "soa-worker-status";
    public static final String ENABLE_OFFBOARDING_WITH_QUEUES = _PROP_PREFIX + "enableOffboardingWithQueues";
    public static final String ENABLE_SEPARATE_WORKER_MAINTENANCE_TASKS = _PROP_PREFIX + "enableSeparateWorkerMaintenanceTasks";
    /**
     * Unmodifiable, so it can be passed straight to waitForAnyStatus and shared between threads.
     */
    public static final Set<ContainerStatus> RUNNING_OR_PAUSING = Collections.unmodifiableSet(EnumSet.of(ContainerStatus.RUNNING,
                                                                                                         ContainerStatus.PAUSING,
                                                                                                         ContainerStatus.PAUSING_FOR_STOP));
    /**
     * Shared retry strategies that differ only in the retry limit given to PhasedRetry:
     * Integer.MAX_VALUE, 2, 4 and 6.
     */
    public static final RetryStrategy INFINITE_RETRY = new PhasedRetry(Integer.MAX_VALUE);

    public static final int SHORT_RETRY_MAX_RETRIES = 2;
    public static final RetryStrategy SHORT_RETRY = new PhasedRetry(SHORT_RETRY_MAX_RETRIES);

    public static final int MEDIUM_RETRY_MAX_RETRIES = 4;
    public static final RetryStrategy MEDIUM_RETRY = new PhasedRetry(MEDIUM_RETRY_MAX_RETRIES);

    public static final int LONG_RETRY_MAX_RETRIES = 6;
    public static final RetryStrategy LONG_RETRY = new PhasedRetry(LONG_RETRY_MAX_RETRIES);
    
    public static final int CONNECTOR_MAX_PAGE_SIZE = 100;
    /**
     * 300 kilobytes from ByteUnit.KB, narrowed to int.
     */
    public static final int CONNECTOR_MAX_OBJECT_TYPE_COOKIE_LENGTH = (int)ByteUnit.KB(300);
    public static final int CONNECTOR_MAX_NUMBER_OBJECT_TYPES = 500;

    public static final String KEY_CONTAINER_MAINTENANCE_MODE = _PROP_PREFIX + "maintenance.mode";

    public static final String SYS_RUN_AS_ACCOUNT = _PROP_PREFIX + "runAsAccount";
    public static final String SYS_BASE_DIR = _PROP_PREFIX + "baseDir";
    static final String SYS_ACCOUNT_DIR = _PROP_PREFIX + "accountDir";
    static final String SYS_LOCAL_ACCOUNT_DIR = _PROP_PREFIX + "localAccountDir";
    public static final String SYS_LOCAL_HOST_ID = _PROP_PREFIX + "localHostId";
    static final String SYS_PROXY_SET = "proxySet";
    public static final String SYS_HTTPS_PROTOCOLS = "https.protocols";
    public static final String SYS_HTTP_PROXY_HOST = "http.proxyHost";
    public static final String SYS_HTTP_PROXY_PORT = "http.proxyPort";
    public static final String SYS_HTTPS_PROXY_HOST = "https.proxyHost";
    public static final String SYS_HTTPS_PROXY_PORT = "https.proxyPort";
    public static final String SYS_HTTP_NON_PROXY_HOSTS = "http.nonProxyHosts";
    public static final String SYS_ELSATIA_LIB_DIR = _PROP_PREFIX + "libDir";
    public static final String SYS_ELSATIA_USERLIB_DIRS = _PROP_PREFIX + "userLibDirs";
    private static final String SYS_ELSATIA_INSTALL_LIB_DIR = _PROP_PREFIX + "installLibDir";
    private static final String SYS_ELSATIA_LEGACY_LOCAL_WORK_DIR = _PROP_PREFIX + "localWorkDir";
    private static final String SYS_ELSATIA_LEGACY_RUNNER_WORKER_DIR = _PROP_PREFIX + "workDir";
    static final String ACCOUNT_SEGMENT = "account";
    private static final String CONTAINER_SEGMENT = "container";
    private static final String SOLR_SEGMENT = "solr";
    private static final String UPDATE_SEGMENT = "update";
    /**
     * Placeholder that stays unexpanded in the account queue URL and the track URL built by the
     * constructor.
     */
    public static final String ACCOUNT_ID_URL_PATTERN = "${accountId}";

    public static final String MANAGEMENT_DOMAIN = _PROP_PREFIX + "services";
    /**
     * Management object names take the form domain:type=name, so
     * getManagementServiceName("Config") gives com.elsatia.container.services:type=Config.
     */
    private static final String MANAGEMENT_PREFIX = MANAGEMENT_DOMAIN + ":type=";
    private static final String CONFIG_SERVICE_NAME = "Config";
    private static final String SVC_REGISTRY_SERVICE_NAME = "ServiceRegistry";
    private static final String CONF_REGISTRY_SERVICE_NAME = "ConfigRegistry";
    private static final String STATUS_EVENT_MANAGER_SERVICE_NAME = "StatusEventManager";

    /**
     * Instance initializers run in declaration order before the constructor body. _baseDir is
     * therefore resolved first, and every directory field below that is built from it sees the
     * final value. The overridable load methods called here run before any subclass field is
     * assigned.
     */
    private final File _baseDir = loadBaseDir();
    private final File _libDir = loadLibDir();
    private final List<File> _userLibDirs = loadUserLibDirs();
    private final File _installLibDir = loadInstallLibDir();
    /**
     * Optional archive root taken from the archiveDir property; null when the property is blank.
     */
    private final File _baseArchiveDir;
    private final File _confDir = new File(_baseDir, DEFAULT_CONF_DIRECTORY);
    private final File _binDir = new File(_baseDir, DEFAULT_BIN_DIRECTORY);
    private final File _baseMessageDir = new File(_baseDir, DEFAULT_MESSAGE_DIRECTORY);
    private final File _logDir = new File(_baseDir, DEFAULT_LOGS_DIRECTORY);
    private final File _connectorDir = loadConnectorDir();
    private final File _tmpDir = new File(_baseDir, DEFAULT_TMP_DIRECTORY);
    private final File _workDir = new File(_baseDir, DEFAULT_WORK_DIRECTORY);
    /**
     * Set from system properties by loadLocalJarDir; null when none of those properties is given.
     */
    private final File _localJarDir;
    /**
     * Optional local storage root taken from localDir. When it is null, hasLocalStorage is false
     * and getLocalBaseDirectoryPath returns null.
     */
    private final File _localBaseDir;
    public static final String DEFAULT_INSTALL4J_DIRECTORY = ".install4j";
    public static final String INSTALL4J_PREF_JRE_FILE_NAME = "pref_jre.cfg";
    private final File _install4jDir = new File(_baseDir, DEFAULT_INSTALL4J_DIRECTORY);
    private final File _deletedNodesDir = new File(_baseDir, DELETED_NODES_DIRECTORY);
    private final File _jreDir = new File(_baseDir, JRE_FOLDER);
    /**
     * Monitor for status changes. setStatus writes _status and calls notifyAll while holding it,
     * and every waitFor method waits on it.
     */
    private final Object _statusLock = new Object();
    /**
     * Serializes account-id rescans, so two reloads never interleave their retainAll and addAll
     * calls on the shared set.
     */
    private final Object _accountIdsUpdateLock = new Object();
    /**
     * Volatile so that the unsynchronized fast paths in the getters and waitFor methods see the
     * latest value; it is written only inside setStatus while holding _statusLock.
     */
    private volatile ContainerStatus _status = ContainerStatus.INITIALIZING;
    private volatile long _lastStatusChangeTime = System.currentTimeMillis();
    private final String _buildNumber;
    private final String _localHostId;
    private final String _globalHostId;
    private final String _accountId;
    private final String _alertHandlerClass;
    private final String _containerId;
    private final String _localHostDetail;
    private final boolean _debug;
    private final boolean _trace;
    private final String _sslDebug;
    private final boolean _connectorTrace;
    /**
     * reloadContainerProperties reassigns this, so it is not final, and it is volatile so readers
     * on other threads see the new value.
     */
    private volatile String _name;
    /**
     * Lazy cache for getExternalHostname. Null means the value is not resolved yet, and
     * reloadContainerProperties resets it to null.
     */
    private volatile String _externalHostname;
    private volatile boolean _purgeImmediately;
    private final MaintenanceMode _maintenanceMode;

    private final String _platformUrl;
    private final String _trackUrl;
    private final String _accountQueueUrl;
    private final String _runAsAccountId;
    private final boolean _multiTenant;
    private final boolean _clustered;
    private final ProcessExecMode _processExecMode;
    private final ListenerMode _startListeners;
    private final boolean _disablePrivateCode;
    private final boolean _disableConnectorBrowsing;
    private final boolean _disableUserLogs;
    private final boolean _disableCSClassCaching;
    private final boolean _enableSingletonScriptingEngine;
    private final ScriptDigestingMethod _scriptDigestMethod;
    private final boolean _registerManagementServices;
    private final Properties _containerProperties;
    private final Properties _containerIdProperties;
    private final Properties _startProperties;
    /**
     * loadKmsProperties fills this only for single-tenant containers; useKMS is just a non-null
     * test on this field.
     */
    private Properties _kmsProperties;
    private Properties _kmsCustomProperties;
    private final int _execDirNestLevel;
    private final int _dataDirNestLevel;
    private final File _incomingMessageDir;
    private final File _localIncomingMessageDir;
    private final List<File> _accountsDirectories;
    /**
     * Holds either an immutable one-element set or a CopyOnWriteArraySet. Only the
     * CopyOnWriteArraySet is ever updated, in place, by the reload methods. Existing references
     * therefore see new ids, while an iterator keeps the snapshot it started with.
     */
    private final Set<String> _containerAccountIds;
    /**
     * An empty immutable set for effectively single-tenant containers; otherwise a
     * CopyOnWriteArraySet that reloadSuspendedAccounts refreshes in place.
     */
    private final Set<String> _suspendedAccountIds;
    /**
     * AccountConfigs created on demand by getAccountConfig; its putIfAbsent call keeps at most one
     * instance per account id.
     */
    private final ConcurrentMap<String, AccountConfig> _containerAccountConfigs = new ConcurrentHashMap<>();
    private final String _containerUrl;
    private ContainerCryptoUtil.CryptoContext _cryptoContext;
    private final StatusEventManager _statusEventManager = new StatusEventManager();
    private final AuditLogEventManager _auditLogEventManager = new AuditLogEventManager();
    private final ConfigRegistry _configRegistry;
    private final ServiceRegistry _serviceRegistry;
    private final ProgramExecUtility.CustomScriptEngine _osScriptEngine;
    /**
     * Guarded by the synchronized setupContainerLogging, so logging is wired at most once.
     */
    private boolean _loggingConfigured;
    /**
     * Makes log closing wait until setStatus reaches STOPPED; null until setupContainerLogging
     * runs.
     */
    private volatile ShutdownBlockHandler _logShutdownBlockHandler;
    /**
     * Holds the first non-null reason passed to setShutdownReason; later reasons are ignored.
     */
    private volatile String _shutdownReason;
    /**
     * Restart-in-progress flag. beginRestart sets it only when it is false, and endRestart clears
     * it.
     */
    private final AtomicBoolean _restarting = new AtomicBoolean();
    private final List<ConfigListener> _listeners = new CopyOnWriteArrayList<>();
    private final List<LifecycleHandler> _lifecycleHandlers = new CopyOnWriteArrayList<>();
    private final PasswordAuthentication _proxyAuthentication;
    private final AtomicBoolean _isOffboarding = new AtomicBoolean(false);
    private final ContainerClassLoaderFactory _classLoaderFactory;
    /**
     * Service factories keyed by service name. The container's ServiceRegistry checks these before
     * using the default factory whenever it creates a service.
     */
    private final Map<String, ServiceRegistry.Factory> _factoryOverrides;
    /**
     * Set from outside through setContainerStartupProperties; it is null until then and is not
     * synchronized.
     */
    private ContainerStartupProperties _containerStartupProperties;

    /**
     * Private, so instances come only from create or from the test subclass.
     */
    private ContainerConfig(String localHostId, String localHostDetail, boolean registerManagementServices,
                            ServiceRegistry.Factory[] factoryOverrides, Properties initProps,
                            ClassLoader containerLoader) {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Container base directory is " + _baseDir);
        }
        // The assignments below run in a fixed order because many loaders read fields assigned
        // earlier. For example, loadContainerProperties needs _localHostId, and loadListenerMode
        // needs _multiTenant and _runAsAccountId.
        _registerManagementServices = registerManagementServices;
        // A null or empty override array gives an empty map. If two factories share a service
        // name, the later one in the array replaces the earlier one.
        if (CollectionUtil.isEmpty(factoryOverrides)) {
            _factoryOverrides = Collections.emptyMap();
        } else {
            _factoryOverrides = new HashMap<>();
            for (ServiceRegistry.Factory factory : factoryOverrides) {
                _factoryOverrides.put(factory.getServiceName(), factory);
            }
        }
        // A blank system property counts as not running as a specific account.
        _runAsAccountId = StringUtil.trimToNull(System.getProperty(SYS_RUN_AS_ACCOUNT));
        _buildNumber = loadBuildNumber();
        // Identity is loaded first. The container id and account id default to an empty string
        // when conf/container.id lacks them, and later steps such as loadGlobalHostId and the URLs
        // use them.
        _containerIdProperties = loadContainerIdProperties(initProps);
        _containerId = _containerIdProperties.getProperty(KEY_CONTAINER_ID, "");
        _accountId = _containerIdProperties.getProperty(KEY_CONTAINER_ACCOUNT, "");
        // The system property wins over the argument. Non-word characters then become underscores,
        // so node-1.a becomes node_1_a. A non-null result also makes the container clustered
        // below.
        _localHostId = cleanLocalHostId(loadLocalHostId(localHostId));
        _localHostDetail = StringUtil.trimToNull(localHostDetail);
        _globalHostId = loadGlobalHostId();
        // Needs _localHostId to pick the node-specific override file.
        _containerProperties = loadContainerProperties(initProps);
        // The method reference is bound to this Properties object. The factory therefore sees
        // values that reloadContainerProperties refreshes later, because that method reloads the
        // same object.
        _classLoaderFactory = new ContainerClassLoaderFactory(_containerProperties::getProperty, containerLoader);
        _localBaseDir = loadLocalBaseDir();
        _localJarDir = loadLocalJarDir();
        _platformUrl = _containerProperties.getProperty(KEY_CONTAINER_PLATFORM_URL, "");
        _alertHandlerClass = _containerProperties.getProperty(KEY_CONTAINER_ALERT_HANDLER_CLASS);
        // Nest levels outside the allowed range are clamped rather than rejected.
        _execDirNestLevel = loadDirNestLevel(KEY_CONTAINER_EXEC_DIR_NEST_LEVEL, DEFAULT_EXEC_DIR_NEST_LEVEL,
                                             MAX_EXEC_DIR_NEST_LEVEL, "Execution");
        _dataDirNestLevel = loadDirNestLevel(KEY_CONTAINER_DATA_DIR_NEST_LEVEL, DEFAULT_DATA_DIR_NEST_LEVEL,
                                             MAX_DATA_DIR_NEST_LEVEL, "Data");
        _multiTenant = PropertyUtil.getBooleanProperty(_containerProperties, KEY_CONTAINER_MULTI_TENANT, false);
        // Clustering is inferred only from the presence of a local host id. When the container is
        // clustered, a JVM-wide system property switches counters to multi-process mode.
        _clustered = _localHostId != null;
        if (_clustered) {
            System.setProperty("com.elsatia.util.counter.multiProcess", Boolean.TRUE.toString());
        }
        // The default depends on _multiTenant, which is why tenancy is read first.
        _processExecMode = PropertyUtil.getEnumProperty(ProcessExecMode.class, _containerProperties,
                                                        KEY_CONTAINER_PROCESS_EXEC_MODE, getDefaultProcessExecMode());
        _startListeners = loadListenerMode();
        _purgeImmediately = loadPurgeImmediately();
        _maintenanceMode = loadMaintenanceMode();
        // Private code is disabled by default unless the container is effectively single tenant.
        // Connector browsing and user logs are disabled by default only for multi-tenant
        // containers.
        _disablePrivateCode = PropertyUtil.getBooleanProperty(_containerProperties, KEY_CONTAINER_DISABLE_PRIVATE_CODE,
                                                              !isEffectivelySingleTenant());
        _disableConnectorBrowsing = PropertyUtil.getBooleanProperty(_containerProperties,
                                                                    KEY_CONTAINER_DISABLE_CONNECTOR_BROWSING, _multiTenant);
        _disableUserLogs = PropertyUtil.getBooleanProperty(_containerProperties, KEY_CONTAINER_DISABLE_USER_LOGS,
                                                           _multiTenant);
        _disableCSClassCaching = PropertyUtil.getBooleanProperty(_containerProperties,
                                                                 KEY_CONTAINER_DISABLE_CUSTOM_SCRIPTING_CLASS_CACHING, false);
        _enableSingletonScriptingEngine = PropertyUtil.getBooleanProperty(_containerProperties,
                                                                          KEY_CONTAINER_ENABLE_SINGLETON_SCRIPTING_ENGINE, false);
        _scriptDigestMethod = PropertyUtil.getEnumProperty(ScriptDigestingMethod.class, _containerProperties,
                                                           KEY_CONTAINER_SCRIPT_DIGEST_METHOD,
                                                           ScriptDigestingMethod.HASH_CODE);
        // The diagnostic flags build on each other. Connector trace is read first because the
        // trace value takes it as input. Debug is derived last, from the debug property together
        // with trace, connector trace and the SSL debug value.
        _connectorTrace = PropertyUtil.getBooleanProperty(_containerProperties, KEY_CONTAINER_CONNECTOR_TRACE, false);
        _sslDebug = ContainerDiagnosticUtil.getSslDebugValue(
            PropertyUtil.getBooleanProperty(_containerProperties, KEY_CONTAINER_SSL_DEBUG, false));
        _trace = ContainerDiagnosticUtil.getTraceValue(
            PropertyUtil.getBooleanProperty(_containerProperties, _PROP_PREFIX + "trace", false), _connectorTrace);
        _debug = ContainerDiagnosticUtil.getDebugValue(
            PropertyUtil.getBooleanProperty(_containerProperties, KEY_CONTAINER_DEBUG, false), _trace,
            _connectorTrace, _sslDebug);
        // Writes proxy settings into the JVM system properties and may rewrite
        // container.properties to encrypt a plaintext proxy password, so it runs after the
        // properties and identity are loaded.
        _proxyAuthentication = setupProxy();
        setupHttpsProtocols();
        // loadKmsProperties checks tenancy and loadKMSCustomProperties checks useKMS, so both run
        // after _multiTenant is set, and in this order.
        loadKmsProperties();
        loadKMSCustomProperties();
        _startProperties = loadStartProperties(initProps);
        _name = loadName();
        // The accounts directories must be known before the multi-tenant account-id scan, which
        // iterates them.
        _accountsDirectories = loadAccountsDirectories();
        _containerAccountIds = loadContainerAccountIds();
        _suspendedAccountIds = loadSuspendedAccountIds();
        // Incoming messages are stored under message/<containerId>, with a local subdirectory
        // beneath it.
        _incomingMessageDir = new File(_baseMessageDir, _containerId);
        _localIncomingMessageDir = new File(_incomingMessageDir, LOCAL_MESSAGE_DIRECTORY_NAME);
        // Each URL extends the one before it. The container URL adds container and the container
        // id to the platform URL. The account queue URL then adds account and the unexpanded
        // ${accountId} placeholder, and the track URL adds solr and update.
        _containerUrl = URLUtil.makeUrlString(_platformUrl, CONTAINER_SEGMENT, _containerId);
        _accountQueueUrl = URLUtil.makeUrlString(_containerUrl, ACCOUNT_SEGMENT, ACCOUNT_ID_URL_PATTERN);
        _trackUrl = URLUtil.makeUrlString(_accountQueueUrl, SOLR_SEGMENT, UPDATE_SEGMENT);
        // Runs after identity and properties are set, because loadCryptoContext passes this partly
        // built object to ContainerCryptoUtil.
        _cryptoContext = loadCryptoContext();
        _osScriptEngine = loadOsScriptEngine();
        // toString reads the container id, so the registry is named Container[<id>].
        _configRegistry = new ConfigRegistry(toString());
        _serviceRegistry = createRegistry();
        _baseArchiveDir = loadBaseArchiveDir();
        setupXmlValidation();
    }

    public ContainerStartupProperties getContainerStartupProperties() {
        return _containerStartupProperties;
    }
    public void setContainerStartupProperties(ContainerStartupProperties containerStartupProperties) {
        _containerStartupProperties = containerStartupProperties;

    }
    
    
    /**
     * False only for a restricted account, meaning a multi-tenant container running as one
     * specific account; TestContainerConfig always returns true.
     */
    public boolean isMutable() {
        return !isRunningAsRestrictedAccount();
    }

    /**
     * Guard used by the property, build-number, account and reload mutators. The SecurityException
     * for a restricted account is thrown before the ManagementUtil control-permission check runs.
     */
    protected void checkMutability() {
        if (!isMutable()) {
            throw new SecurityException("ContainerConfig is not mutable");
        }
        ManagementUtil.checkControlPermission();
    }

    /**
     * An explicit baseDir system property must be an absolute path, or construction fails with
     * IllegalArgumentException. Without it, the working directory is the starting point.
     */
    protected File loadBaseDir() {
        String sysBaseDir = System.getProperty(SYS_BASE_DIR);
        if (StringUtil.isNotBlank(sysBaseDir)) {
            File dir = new File(sysBaseDir);
            if (!dir.isAbsolute()) {
                throw new IllegalArgumentException(SYS_BASE_DIR + " must be absolute");
            }
            return dir;
        }
        File baseDir = FileUtil.WORKING_DIR;
        if (!isRunningAsRestrictedAccount()) {
            return baseDir;
        }
        // restricted account: the base dir lies two levels above the working dir
        return baseDir.getAbsoluteFile().getParentFile().getParentFile();
    }

    /**
     * The value is trimmed, and a blank value gives null.
     */
    protected File loadLocalBaseDir() {
        String localDir = StringUtil.trimToNull(_containerProperties.getProperty(KEY_CONTAINER_LOCAL_DIR));
        return localDir != null ? new File(localDir) : null;
    }

    /**
     * Precedence is the local jar dir property, then the legacy localWorkDir property, then the
     * legacy workDir property. Blank values are skipped, and null is returned when all three are
     * blank.
     */
    private File loadLocalJarDir() {
        String localJarDir = System.getProperty(SystemProperty.ELSATIA_LOCAL_JAR_DIR.getIdentifier());
        if (StringUtil.isNotBlank(localJarDir)) {
            return new File(localJarDir);
        }
        // backwards compatibility for workers using local work dir or runner worker dir
        String localWorkDir = System.getProperty(SYS_ELSATIA_LEGACY_LOCAL_WORK_DIR);
        String runnerWorkerDir = System.getProperty(SYS_ELSATIA_LEGACY_RUNNER_WORKER_DIR);
        if (StringUtil.isNotBlank(localWorkDir)) {
            return new File(localWorkDir);
        } else if (StringUtil.isNotBlank(runnerWorkerDir)) {
            return new File(runnerWorkerDir);
        }
        return null;
    }
    
    private File loadBaseArchiveDir() {
        String archiveDir = StringUtil.trimToNull(_containerProperties.getProperty(KEY_CONTAINER_BASE_ARCHIVE_DIR));
        return archiveDir != null ? new File(archiveDir) : null;
    }

    /**
     * Matching is case-insensitive. Anything other than extended, none or legacy, including a
     * missing value, becomes extended, so LEGACY gives legacy and strict gives extended.
     */
    private void setupXmlValidation() {
        String xmlValidationType = _containerProperties.getProperty(KEY_CONTAINER_XML_VALIDATION_TYPE);
        if (StringUtil.isEmpty(xmlValidationType)) {
            //if not set explicitly default to EXTENDED Xml validation
            xmlValidationType = "extended";
        }

        xmlValidationType = xmlValidationType.toLowerCase();
        if (!(xmlValidationType.equals("extended") || xmlValidationType.equals("none") || xmlValidationType.equals("legacy"))) {
            xmlValidationType = "extended";
        }

        if (!StringUtil.isEmpty(xmlValidationType)) {
            XMLUtil.setXmlValidationType(xmlValidationType);
        }
    }

    /**
     * Required: a blank libDir system property throws during field initialization, which aborts
     * construction.
     */
    protected File loadLibDir() {
        String sysLibDir = System.getProperty(SYS_ELSATIA_LIB_DIR);
        if (StringUtil.isBlank(sysLibDir)) {
            throw new IllegalArgumentException(SYS_ELSATIA_LIB_DIR + " not specified");
        }
        return new File(sysLibDir);
    }
    
    /**
     * Entries are split on File.pathSeparatorChar and made absolute against the working directory.
     * A missing property gives an empty list; otherwise the list is unmodifiable.
     */
    protected List<File> loadUserLibDirs() {
        String userLibDirs = StringUtil.trimToNull(System.getProperty(SYS_ELSATIA_USERLIB_DIRS));
        if (userLibDirs == null) {
            return Collections.<File>emptyList();
        }

        List<File> dirs = new ArrayList<>();
        for (String userLibDir : StringUtil.fastSplit(File.pathSeparatorChar, userLibDirs)) {
            File userLibDirFile = new File(userLibDir).getAbsoluteFile();
            if (userLibDirFile != null) {
                dirs.add(userLibDirFile);
            }
        }
        return Collections.unmodifiableList(dirs);
    }

    @Nullable
    protected File loadInstallLibDir() {
      String installLibDir = StringUtil.trimToNull(System.getProperty(SYS_ELSATIA_INSTALL_LIB_DIR));
      return installLibDir != null ? new File(installLibDir) : null;
    }

    protected File loadConnectorDir() {
        return new File(_baseDir, DEFAULT_CONNECTOR_DIRECTORY);
    }

    /**
     * Reads bin/build.number. loadProperties logs a missing or unreadable file, and the build
     * number is then an empty string.
     */
    protected String loadBuildNumber() {
        Properties buildProperties = loadProperties(new File(_binDir, BUILD_NUMBER_FILENAME), null);
        return buildProperties.getProperty(KEY_BUILD_NUMBER, "");
    }
    

    /**
     * A non-numeric value gives def. Otherwise the value is clamped into the range def to max, so
     * 7 with a max of 4 becomes 4 and -2 becomes 0, and a warning names the adjusted value. The
     * warning says >= 0 because both callers pass 0 as def.
     */
    private int loadDirNestLevel(String key, int def, int max, String name) {
        int nestLevel = NumberUtil.toInteger(_containerProperties.getProperty(key),
                                             def);
        if (nestLevel < def || nestLevel > max) {
            nestLevel = Math.max(def, Math.min(nestLevel, max));
            logger.warning(name + " dir nest level must be >= 0 && <= " + max + ", adjusted to " + nestLevel);
        }
        return nestLevel;
    }

    /**
     * Both values are validated before the mutability check. They are then written into a fresh
     * FileProperties for bin/build.number, which setProperties reloads from disk before storing.
     * The final _buildNumber field is not touched, so getBuildNumber keeps returning the value
     * read at construction.
     */
    private void setNewBuildNumber(String newBuildNumber, String newEffectiveBuildNumber) {
        // this is a restricted operation
        if (StringUtil.isBlank(newBuildNumber)) {
            throw new IllegalArgumentException("invalid build number " + newBuildNumber);
        }
        if (StringUtil.isBlank(newEffectiveBuildNumber)) {
            throw new IllegalArgumentException("invalid effective build number " + newEffectiveBuildNumber);
        }
        checkMutability();
        Map<String, String> properties = new HashMap<>();
        properties.put(KEY_BUILD_NUMBER, newBuildNumber);
        properties.put(KEY_EFFECTIVE_BUILD_NUMBER, newEffectiveBuildNumber);
        setProperties(properties,
                      null, new FileProperties(new File(_binDir, BUILD_NUMBER_FILENAME)));
    }

    /**
     * If the container is clustered and conf/container.<hostId>.properties is readable, that node
     * file is loaded as the primary file with the shared container.properties as its defaults, so
     * a key set in both takes the node value. Otherwise only container.properties is loaded.
     */
    protected Properties loadContainerProperties(Properties initProps) {
        File mainProperties = new File(_confDir, CONTAINER_PROPERTIES_PREFIX + CONTAINER_PROPERTIES_SUFFIX);
        Properties defaultProperties = null;
        if (_localHostId != null) {
            File localProperties = new File(_confDir, CONTAINER_PROPERTIES_PREFIX + "." +
                _localHostId + CONTAINER_PROPERTIES_SUFFIX);
            if (FileUtil.isReadableFile(localProperties)) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Loading node specific property overrides from " + localProperties);
                }
                defaultProperties = loadProperties(mainProperties, null);
                mainProperties = localProperties;
            }
        }
        return loadProperties(mainProperties, defaultProperties);
    }

    /**
     * A restricted account gets a dummy context instead of the container's own one.
     */
    protected ContainerCryptoUtil.CryptoContext loadCryptoContext() {
        return !isRunningAsRestrictedAccount() ?
            ContainerCryptoUtil.loadContainerCryptoContext(this) :
            ContainerCryptoUtil.loadDummyCryptoContext();
    }

    public void setCryptoContext(ContainerCryptoUtil.CryptoContext cryptoContext) {
        _cryptoContext = cryptoContext;
    }

    /**
     * Proxying is enabled only when both host and port are non-blank, and the same host and port
     * go into both the http and https system properties. When a proxy user is set, the password is
     * also resolved through processProxyPassword and a JVM-wide default Authenticator is
     * installed.
     */
    private PasswordAuthentication setupProxy() {
        PasswordAuthentication proxyAuthentication = null;
        ProxyConfig proxy = new ProxyConfig();
        String proxyHost = proxy.getProxyHost();
        String proxyPort = proxy.getProxyPort();
        String proxyUser = proxy.getProxyUser();
        String nonProxyHosts = proxy.getNonProxyHostsString();

        if(StringUtil.isNotBlank(proxyHost) && StringUtil.isNotBlank(proxyPort))
        {
            System.setProperty(SYS_PROXY_SET, Boolean.TRUE.toString());
            System.setProperty(SYS_HTTP_PROXY_HOST, proxyHost);
            System.setProperty(SYS_HTTP_PROXY_PORT, proxyPort);
            System.setProperty(SYS_HTTPS_PROXY_HOST, proxyHost);
            System.setProperty(SYS_HTTPS_PROXY_PORT, proxyPort);
            if (StringUtil.isNotBlank(nonProxyHosts)) {
                System.setProperty(SYS_HTTP_NON_PROXY_HOSTS, nonProxyHosts);
            }
            if (StringUtil.isNotBlank(proxyUser)) {
                proxyAuthentication = new PasswordAuthentication(proxyUser, processProxyPassword().toCharArray());
                setDefaultAuthenticator(proxyAuthentication);
            }
        } else {
            System.setProperty(SYS_PROXY_SET, Boolean.FALSE.toString());
        }
        return proxyAuthentication;
    }

    /**
     * Copied to https.protocols only when non-blank; otherwise any existing JVM value stays in
     * place.
     */
    private void setupHttpsProtocols() {
        String httpsProtocols = _containerProperties.getProperty(_PROP_PREFIX + "httpsProtocols");
        if (StringUtil.isNotBlank(httpsProtocols)) {
            System.setProperty(SYS_HTTPS_PROTOCOLS, httpsProtocols);
        }
    }

    private PasswordAuthentication getProxyAuthentication() {
        return _proxyAuthentication;
    }

    /**
     * Replaces the process-wide default Authenticator. The new one answers only proxy challenges
     * and returns null for server challenges.
     */
    private static void setDefaultAuthenticator(final PasswordAuthentication proxyAuthentication) {
        Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                if (ObjectUtil.equals(getRequestorType(), RequestorType.PROXY)) {
                    return proxyAuthentication;
                }
                return null;
            }
        });
    }

    public final boolean useKMS() {
        return _kmsProperties != null;
    }

    /**
     * A plaintext password is encrypted with getContainerIdPropertyString as key input. The file
     * is then rewritten atomically, without a reload, with the plaintext key emptied and the
     * encrypted key set, and the plaintext is still returned for this run. Any failure, including
     * a SecurityException from checkMutability, is only logged. When there is no plaintext, the
     * encrypted value is decrypted instead.
     */
    private String processProxyPassword()
    {
        String proxyPassword = _containerProperties.getProperty(KEY_CONTAINER_PROXY_PASSWORD);
        if (StringUtil.isNotEmpty(proxyPassword)) {
            try {
                String encryptedProxyPassword = CryptoUtil.encrypt(getContainerIdPropertyString(), proxyPassword);
                Map<String, String> updates = new HashMap<>();
                updates.put(KEY_CONTAINER_PROXY_PASSWORD, "");
                updates.put(KEY_CONTAINER_ENCRYPTED_PROXY_PASSWORD, encryptedProxyPassword);
                setContainerProperties(updates,
                                       null, "Overwritten by the ATOM while encrypting the http proxy password.",
                                       true,
                                       false,
                                       false);
            } catch (Exception e) {
                LogUtil.warning(logger, "While trying to encrypt the http proxy password in the " + CONTAINER_PROPERTIES_PREFIX + CONTAINER_PROPERTIES_SUFFIX + " file.", e);
            }
        }
        else {
            proxyPassword = decryptProxyPassword();
        }
        return proxyPassword;
    }

    /**
     * An absent or empty encrypted value is returned unchanged. A decryption failure throws
     * IllegalStateException, which aborts construction when it happens there.
     */
    private String decryptProxyPassword()
    {
        String proxyPassword = _containerProperties.getProperty(KEY_CONTAINER_ENCRYPTED_PROXY_PASSWORD);
        if (StringUtil.isNotEmpty(proxyPassword)) {
            try {
                proxyPassword = CryptoUtil.decrypt(getContainerIdPropertyString(), proxyPassword);
            }
            catch (Exception e) {
                throw new IllegalStateException("Could not decrypt the HTTP proxy password.", e);
            }
        }
        return proxyPassword;
    }

    // defaults to HIGH for multi-tenant and LOW for single-tenant containers
    public SecurityLevel getSecurityPolicyLevel() {
        SecurityLevel defaultLevel = isMultiTenant() ?
            SecurityLevel.HIGH :
            SecurityLevel.LOW;
        SecurityLevel sl = getEnumContainerProperty(
                _PROP_PREFIX + "forker.securityLevel",
                SecurityLevel.class,
                defaultLevel);
        if (SecurityLevel.CUSTOM == sl) {
            logger.warning(
                "This Atom is configured to use a CUSTOM security policy. " +
                "As of June 2023 CUSTOM policies are deprecated and will be retired at a future date. " +
                "The platform API should be used to customize policies. " +
                "For details see https://help.platform.example/csh?context=GUID-5CD9308D-038F-409E-BACB-A07C8AA1C395."
            );
        }
        return sl;
    }

    /**
     * Collects the names of readable files in the install lib directory whose lowercased name ends
     * in .jar and does not start with container-, so Foo.JAR is kept and container-core.jar is
     * skipped. Failures are logged and the names gathered so far are returned. listFiles gives the
     * names in no particular order.
     */
    public List<String> getContainerCoreLibraries() {
        List<String> jars = new ArrayList<>();
        try {
            if (FileUtil.isReadableDirectory(getInstallLibDir())) {
                // jar file filter for parent install lib folder (core libraries)
                FileFilter jarFilter = (File candidate) -> FileUtil.isReadableFile(candidate) &&
                    candidate.getName().toLowerCase().endsWith(".jar") &&
                    !candidate.getName().toLowerCase().startsWith("container-");
                File[] files = getInstallLibDir().listFiles(jarFilter);
                if (files != null) {
                    for (File file : files) {
                        jars.add(file.getName());
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.severe(logger, "Failed to retrieve jar names from installDir/lib dir", ex);
        }
        return jars;
    }

    /**
     * Reads conf/container.id; only the test override uses initProps.
     */
    protected Properties loadContainerIdProperties(Properties initProps) {
        return loadProperties(new File(_confDir, CONTAINER_ID_FILENAME), null);
    }

    /**
     * Multi-tenant containers never load KMS properties, so useKMS stays false for them.
     */
    public final void loadKmsProperties() {
        if (!isMultiTenant()) {
            _kmsProperties = VaultUtil.loadKmsProperties(getConfDirectory());
        }
    }

    /**
     * Loads kms_custom.properties only when KMS is in use and VaultUtil reports that the custom
     * file exists.
     */
    public final void loadKMSCustomProperties() {
        boolean isCustomVaultEnabled = useKMS() == true && VaultUtil.kmsCustomPropertiesExist(getConfDirectory()) == true;
        if (isCustomVaultEnabled == false) {
            return;
        }
        _kmsCustomProperties = VaultUtil.loadKmsProperties(getConfDirectory(), "kms_custom.properties");
    }

    /**
     * A restricted account gets empty start properties. Otherwise a start property value is
     * resolved against the base directory, so conf/alt.properties gives
     * <base>/conf/alt.properties, and a blank value falls back to conf/start.properties.
     */
    protected Properties loadStartProperties(Properties initProps) {
        if (isRunningAsRestrictedAccount()) {
            return new Properties();
        } else {
            File defaultStartPropertiesFilePath = new File(_confDir, START_PROPERTIES_FILENAME);
            String location = _containerProperties.getProperty(KEY_START_PROPERTIES);
            File locationFile = StringUtil.isNotBlank(location) ? new File(_baseDir, location) : defaultStartPropertiesFilePath;
            return loadProperties(locationFile, null);
        }
    }

    protected MaintenanceMode loadMaintenanceMode() {
        return PropertyUtil.getEnumProperty(MaintenanceMode.class, System.getProperties(), KEY_CONTAINER_MAINTENANCE_MODE, MaintenanceMode.IN_PROC);
    }

    /**
     * A blank name falls back to the canonical local host name, or to localhost if the host cannot
     * be resolved, and a warning names the fallback that was used.
     */
    protected String loadName() {
        String cname = _containerProperties.getProperty(KEY_CONTAINER_NAME);
        if (StringUtil.isBlank(cname)) {
            try {
                cname = InetAddress.getLocalHost().getCanonicalHostName();
            } catch (UnknownHostException e) {
                cname = DEFAULT_CONTAINER_NAME;
            }
            logger.warning("Error retrieving configured name. Using " + cname);
        }
        return cname;
    }

    /**
     * Works like loadName, but it trims the value, catches any Exception and logs nothing.
     */
    protected String loadExternalHostname() {
        String cname = StringUtil.trim(_containerProperties.getProperty(_PROP_PREFIX + "external.hostname"));
        if (StringUtil.isBlank(cname)) {
            try {
                cname = InetAddress.getLocalHost().getCanonicalHostName();
            } catch (Exception e) {
                // resolving the local host name can fail with various exception types
                cname = DEFAULT_CONTAINER_NAME;
            }
        }
        return cname;
    }

    protected boolean loadPurgeImmediately() {
        return PropertyUtil.getBooleanProperty(_containerProperties, KEY_CONTAINER_PURGE_IMMEDIATELY, false);
    }

    /**
     * The system property takes precedence over the argument. Both are trimmed, and a blank value
     * means null.
     */
    protected String loadLocalHostId(String localHostId) {
        String sysLocalHostId = StringUtil.trimToNull(System.getProperty(SYS_LOCAL_HOST_ID));
        if (sysLocalHostId != null) {
            return sysLocalHostId;
        }
        return StringUtil.trimToNull(localHostId);
    }

    /**
     * An unclustered container uses its container id. A clustered one appends the cleaned local
     * host id, so container c1 on node n1 gives c1:n1.
     */
    protected String loadGlobalHostId() {
        if (_localHostId == null) {
            return _containerId;
        }
        return _containerId + ":" + _localHostId;
    }

    /**
     * Loads the configured accounts directories, falling back to the single default accounts directory.
     * 
     * @return accounts directory paths
     */
    protected List<File> loadAccountsDirectories() {

        // Each ';'-separated entry is made absolute and created if needed. Entries that fail are
        // logged at debug level and dropped, so /a;/b with /b unusable gives [/a]. The list keeps
        // the property's order, and getAccountDirectory treats the first entry as the default
        // location.
        String accountsDirsProp = _containerProperties.getProperty(KEY_CONTAINER_ACCOUNTS_DIRS);
        if (!StringUtil.isBlank(accountsDirsProp)) {
            List<File> accountsDirs = new ArrayList<>();
            for (String accountsDirStr : StringUtil.fastSplit(ACCOUNTS_DIRS_SEP, accountsDirsProp)) {
                File accountsDir = new File(accountsDirStr).getAbsoluteFile();
                try {
                    FileUtil.ensureDir(accountsDir);
                    accountsDirs.add(accountsDir);
                } catch (Exception e) {
                    LogUtil.warnDebug(logger, "Ignoring unusable accounts dir " + accountsDir, e);
                }
            }
            if (!CollectionUtil.isEmpty(accountsDirs)) {
                return accountsDirs;
            }
        }

        // default to single default accounts directory
        File singleAccountsDir = FileUtil.makePath(_baseDir, DEFAULT_ACCOUNTS_DIRECTORY);
        if (isRunningAsRestrictedAccount()) {
            // restricted account: the parent of the base dir is the accounts directory
            singleAccountsDir = _baseDir.getParentFile();
        }
        return Collections.singletonList(singleAccountsDir);
    }

    /**
     * Single-tenant and run-as containers get an immutable one-element set; only a full
     * multi-tenant container gets a mutable set filled by a directory scan. The reload methods
     * return early in the first two cases, so the immutable sets are never modified.
     */
    protected Set<String> loadContainerAccountIds() {
        if (!_multiTenant) {
            return Collections.singleton(_accountId);
        }
        if (isRunningAsSingleSpecificAccount()) {
           return Collections.singleton(_runAsAccountId);
        }
        Set<String> accountIds = new CopyOnWriteArraySet<>();
        loadMultiTenantContainerAccountIds(accountIds);
        return accountIds;
    }

    /**
     * Rescans every readable accounts directory and treats each subdirectory name as a candidate
     * id. tmp and ids with an accounts-deleted marker are skipped. Ids already known, or equal to
     * the container's own account, are accepted without checks, while new ids must pass
     * verifyMultiTenantAccountId. The container's own account is always included.
     */
    protected void loadMultiTenantContainerAccountIds(Set<String> curAccountIds) {
        Set<String> accountIds = new LinkedHashSet<>();
        accountIds.add(_accountId);
        synchronized(_accountIdsUpdateLock) {
            File deletedAccountsDir = getDeletedAccountsDirectory();
            for (File accountsDir : _accountsDirectories) {
                if (FileUtil.isReadableDirectory(accountsDir)) {
                    for (File accountDir : accountsDir.listFiles(FileUtil.directoryFilter())) {
                        String accountId = accountDir.getName();
                        if (!DEFAULT_TMP_DIRECTORY.equals(accountId) &&
                            !(new File(deletedAccountsDir, accountId).exists())) {
                            if (curAccountIds.contains(accountId) ||
                                _accountId.equals(accountId) ||
                                verifyMultiTenantAccountId(accountDir, accountId)) {
                                accountIds.add(accountId);
                            }
                        }
                    }
                }
            }
            // Updating in place with retainAll and then addAll keeps the same set object. With
            // current ids {A,B}, own account O and a scan that finds A and C, retainAll leaves {A}
            // and addAll gives {A,O,C}. A concurrent reader may briefly see the removals before
            // the additions.
            curAccountIds.retainAll(accountIds);
            curAccountIds.addAll(accountIds);
        }
    }

    /**
     * Refreshes a single id. The container's own account and tmp are ignored, and an id with a
     * readable deletion marker is removed. A known id without a marker is kept as is. An unknown
     * id is added only if some accounts directory holds it and it passes verification.
     */
    protected void loadMultiTenantContainerAccountId(Set<String> curAccountIds, String targetAccountId) {
        if (_accountId.equals(targetAccountId) ||
            DEFAULT_TMP_DIRECTORY.equals(targetAccountId)) {
            return;
        }
        synchronized(_accountIdsUpdateLock) {
            boolean foundTarget = false;
            if (!ContainerUtil.isReadableSharedFile(new File(getDeletedAccountsDirectory(), targetAccountId))) {
                // case: targetAccountId is not marked as deleted
                if (curAccountIds.contains(targetAccountId)) {
                    // case: targetAccountId is already known, keep it
                    return;
                }
                for (File accountsDir : _accountsDirectories) {
                    if (FileUtil.isReadableDirectory(accountsDir)) {
                        File accountDir = new File(accountsDir, targetAccountId);
                        ContainerUtil.refreshSharedDirectory(accountDir);
                        if (accountDir.exists() && verifyMultiTenantAccountId(accountDir, targetAccountId)) {
                            foundTarget = true;
                            break;
                        }
                    }
                }
            }
            if (foundTarget) {
                curAccountIds.add(targetAccountId);
            } else {
                // targetAccountId was not found or is marked as deleted
                curAccountIds.remove(targetAccountId);
            }
        }
    }

    /**
     * A blank property gives ALL for a single-tenant container and MULTITENANT_ONLY for a
     * multi-tenant one. A multi-tenant container running as one account gets
     * EFFECTIVE_SINGLE_TENANT_ONLY when secure listening is enabled, or NONE otherwise. A
     * non-blank value is parsed first as a ListenerMode name and, if that fails, as a boolean, so
     * true gives ALL and false gives NONE.
     */
    protected ListenerMode loadListenerMode() {
        String listenerModeStr = _containerProperties.getProperty(KEY_CONTAINER_START_LISTENERS);
        if (StringUtil.isBlank(listenerModeStr)) {
            // default to All for single tenant or MultiTenant for Multi-tenant
            if (!_multiTenant) {
                return ListenerMode.ALL;
            }
            // multi-tenant container running as a single specific account
            if (isRunningAsSingleSpecificAccount()) {
                return isSecureListenEnabled() ? ListenerMode.EFFECTIVE_SINGLE_TENANT_ONLY : ListenerMode.NONE;
            }
            return ListenerMode.MULTITENANT_ONLY;
        }

        try {
            return NumberUtil.toEnum(ListenerMode.class, listenerModeStr);
        } catch (IllegalArgumentException e) {
            return NumberUtil.toBoolean(listenerModeStr) ? ListenerMode.ALL : ListenerMode.NONE;
        }
    }

    /**
     * TestContainerConfig overrides this to create test accounts.
     */
    protected AccountConfig createAccountConfig(String accountId) {
        return AccountConfig.create(this, accountId);
    }

    /**
     * Throws UnsupportedOperationException for an effectively single-tenant container. Returns
     * null unless both the account directory and the accounts-deleted marker for the id exist. The
     * result is not cached in _containerAccountConfigs.
     */
    private AccountConfig createDeletedAccountConfig(String accountId) {
        if (isEffectivelySingleTenant()) {
            throw new UnsupportedOperationException();
        }
        if (!getAccountDirectory(accountId).exists()) {
            return null;
        }
        if (!FileUtil.makePath(_baseDir, DEFAULT_DELETED_ACCOUNTS_DIRECTORY, accountId).exists()) {
            return null;
        }
        return AccountConfig.createDeleted(this, accountId);
    }

    /**
     * On Windows, a base directory on a UNC path switches the engine to PowerShell, and that path
     * check runs inside doPrivileged. Other platforms keep the default engine.
     */
    protected ProgramExecUtility.CustomScriptEngine loadOsScriptEngine() {
        ProgramExecUtility.CustomScriptEngine engine = ProgramExecUtility.DEFAULT_SCRIPT_ENGINE;
        if (SystemUtil.isWindowsVariant()) {
            engine = AccessController.doPrivileged(new PrivilegedAction<ProgramExecUtility.CustomScriptEngine>() {
                public ProgramExecUtility.CustomScriptEngine run() {
                    return FileUtil.isUNCPath(_baseDir) ? ProgramExecUtility.ScriptEngine.POWERSHELL : ProgramExecUtility.DEFAULT_SCRIPT_ENGINE;
                }
            });
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Using operating system scripting engine " + engine);
        }
        return engine;
    }

    public boolean doRegisterManagementServices() {
        return _registerManagementServices;
    }

    public boolean isEnableUI() {
        // normal full container, or container running as only specific account
        return getBooleanContainerProperty(KEY_CONTAINER_ENABLE_UI, true) && !isRunningAsSingleSpecificAccount();
    }

    public boolean isRunningAsSingleSpecificAccount() {
        return _runAsAccountId != null;
    }

    /**
     * Restricted means multi-tenant and running as a single account. Such a container is not
     * mutable, gets empty start properties and uses a dummy crypto context.
     */
    private boolean isRunningAsRestrictedAccount() {
        return isMultiTenant() && isRunningAsSingleSpecificAccount();
    }

    public String getRunAsAccountId() {
        return _runAsAccountId;
    }

    public boolean isMultiTenant() {
        return _multiTenant;
    }

    /**
     * True for any single-tenant container, and also for a multi-tenant one running as a single
     * account.
     */
    public boolean isEffectivelySingleTenant() {
        return !isMultiTenant() || isRunningAsSingleSpecificAccount();
    }

    public boolean isClustered() {
        return _clustered;
    }

    public ProcessExecMode getProcessExecMode() {
        return _processExecMode;
    }

    public ListenerMode getStartListeners() {
        return _startListeners;
    }

    public boolean isPurgeImmediately() {
        return _purgeImmediately;
    }

    public MaintenanceMode getMaintenanceMode() {
        return _maintenanceMode;
    }

    public boolean isDisablePrivateCode() {
        return _disablePrivateCode;
    }

    public boolean isDisableConnectorBrowsing() {
        return _disableConnectorBrowsing;
    }

    public boolean isDisableUserLogs() {
        return _disableUserLogs;
    }

    public boolean isDisabledCSClassCaching() {
        return _disableCSClassCaching;
    }

    public boolean isEnableSingletonScriptingEngine() {
        return _enableSingletonScriptingEngine;
    }

    public ScriptDigestingMethod getScriptDigestMethod() {
        return _scriptDigestMethod;
    }

    /**
     * These feature flags read the live container properties on every call, so they follow
     * reloadContainerProperties; the second argument is the value used when the key is unset.
     */
    public boolean isUseAtomicDocumentSharingOnlyOnWindows() {
        return getBooleanContainerProperty(KEY_CONTAINER_ENABLE_ATOMIC_DOCUMENT_SHARING_ONLY_ON_WINDOWS, true);
    }

    public boolean isOnlyShareDocumentsIfNeeded() {
        return getBooleanContainerProperty(KEY_CONTAINER_ENABLE_ONLY_SHARING_DOCUMENTS_IF_NEEDED, false);
    }

    public boolean isUseDirectoryStreamWhenFindingComponents() {
        return getBooleanContainerProperty(KEY_CONTAINER_USE_DIRECTORY_STREAM_WHEN_FINDING_COMPONENTS, true);
    }

    public boolean isPreloadXmlContextsForForkedExecutions() {
        return getBooleanContainerProperty(KEY_CONTAINER_ENABLE_PRELOADING_XML_CONTEXTS_FOR_FORKED_EXECUTIONS, false);
    }

    public boolean isDisableSyncOnDocumentClose() {
        return getBooleanContainerProperty(KEY_CONTAINER_DISABLE_SYNC_ON_DOCUMENT_CLOSE, false);
    }

    public boolean isEnableCurrentStatusFiles() {
        return getBooleanContainerProperty(KEY_CONTAINER_ENABLE_CURRENT_STATUS_FILES, true);
    }

    public boolean shouldProcessLogFlushImmediately() {
        return getBooleanContainerProperty(KEY_CONTAINER_ENABLE_FLUSHING_PROCESS_LOG_IMMEDIATELY, false);
    }

    /**
     * Defaults to 8 * 1024, which is 8192.
     */
    public int getProcessLoggingBufferSize() {
        return getIntContainerProperty(KEY_CONTAINER_PROCESS_LOG_BUFFER_SIZE, 8 * 1024);
    }

    public boolean isUseLegacyAddExpandedChildElements() {
        return getBooleanContainerProperty(KEY_MAPPING_EXPAND_CHILD_ELEMENTS_LEGACY, false);
    }
    
    public boolean isDeploymentGuidCacheEnabled() {
        return getBooleanContainerProperty(KEY_CONTAINER_CACHE_DEPLOYMENT_GUID, true);
    }
    
    public boolean isCloudMigrationMessagePlatformUnavailableRetryEnabled() {
    	return getBooleanContainerProperty(KEY_ENABLE_CLOUD_MIGRATION_PLATFORM_UNAVAILABLE_RETRY, true);
    }

    public boolean isNullClassloaderLoggingEnabled() {
        return getBooleanContainerProperty(KEY_ENABLE_NULL_CLASSLOADER_LOGGING, false);
    }

    public boolean isJGroupsLoggingEnabled() {
        return getBooleanContainerProperty(MoleculeProperty.JGROUPS_LOGGING.getKey(), false);
    }

    public boolean isSeparateWorkerMaintenanceTasksEnabled() {
        return getBooleanContainerProperty(ENABLE_SEPARATE_WORKER_MAINTENANCE_TASKS, true);
    }

    /**
     * An unset property throws IllegalStateException instead of returning null.
     */
    public String getElasticWorkerServiceUrl() {
        String url = getContainerProperty(KEY_ELASTIC_WORKER_SERVICE_URL, null);
        if (url == null) {
            throw new IllegalStateException("No property for " + KEY_ELASTIC_WORKER_SERVICE_URL + " was found");
        }
        return url;
    }

    public boolean isOffBoardingWithQueuesEnabled() {
        return getBooleanContainerProperty(ENABLE_OFFBOARDING_WITH_QUEUES, true);
    }

    /**
     * Returns null when the property is unset; whether the file exists is not checked.
     */
    public File getElasticWorkerIngressCertificate() {
        String path = getContainerProperty(KEY_ELASTIC_WORKER_INGRESS_CERT_PATH, null);
        if (path == null) {
            return null;
        }
        return new File(path);
    }

    public boolean isStrictMetadataMatchingEnabled() {
        return getBooleanContainerProperty(ENABLE_STRICT_METADATA_MATCHING, true);
    }

    public boolean skipNotificationOfLoadedComponentsWhenProcessRouteIsInitialized() {
        return getBooleanContainerProperty(SKIP_NOTIFICATION_OF_LOADED_COMPONENTS_WHEN_PROCESS_ROUTE_INITIALIZED, false);
    }

    public boolean allowUserDefinedDelimitedProperties() {
        return getBooleanContainerProperty(ENABLE_USERDEFINED_DELIMITED_PROPERTY, true);
    }

    public boolean useLegacyEdiNDataType() {
        return getBooleanContainerProperty(KEY_USE_LEGACY_EDI_N_DATATYPE, false);
    }
    
    public boolean useLenientEDIDateParsing() {
        return getBooleanContainerProperty(KEY_USE_LENIENT_EDI_DATE_PARSING, false);
    }

    public String getAlertHandlerClass() {
        return _alertHandlerClass;
    }

    public String getContainerUrl() {
        return _containerUrl;
    }

    public String getPlatformUrl() {
        return _platformUrl;
    }

    public File getBinDirectory() {
        return _binDir;
    }

    public File getConfDirectory() {
        return _confDir;
    }

    public File getInstall4jDirectory() {
        return _install4jDir;
    }

    public File getJreDir() {
        return _jreDir;
    }

    public File getIncomingMessageDirectory() {
        return _incomingMessageDir;
    }

    public File getLocalIncomingMessageDirectory() {
        return _localIncomingMessageDir;
    }

    /**
     * With several accounts directories, returns the first <dir>/<id> that is a readable
     * directory. Otherwise, or with a single directory, it returns the path under the first
     * directory whether or not that path exists. For directories [/a,/b] with only /b/acct present
     * the result is /b/acct, and with neither present it is /a/acct.
     */
    public File getAccountDirectory(String accountId) {
        if (_accountsDirectories.size() > 1) {
            for (File accountsDir : _accountsDirectories) {
                File accountDir = FileUtil.makePath(accountsDir, accountId);
                if (FileUtil.isReadableDirectory(accountDir)) {
                    return accountDir;
                }
            }
        }
        return FileUtil.makePath(_accountsDirectories.get(0), accountId);
    }

    /**
     * One candidate per accounts directory, in configured order, with no existence check.
     */
    public List<File> getPossibleAccountDirectories(String accountId) {
        List<File> accountDirs = new ArrayList<>();
        for (File accountsDir : _accountsDirectories) {
            accountDirs.add(FileUtil.makePath(accountsDir, accountId));
        }
        return accountDirs;
    }

    public int getExecutionDirNestLevel() {
        return _execDirNestLevel;
    }

    public int getDataDirNestLevel() {
        return _dataDirNestLevel;
    }

    /**
     * Path under the local storage root: <localBase>/accounts/<id>.
     */
    File getLocalAccountDirectory(String accountId) {
        return FileUtil.makePath(_localBaseDir, DEFAULT_ACCOUNTS_DIRECTORY, accountId);
    }

    public File getSuspendedAccountFile(String accountId) {
        return new File(getSuspendedAccountsDirectory(), accountId);
    }

    public File getDeletedAccountsDirectory() {
        return FileUtil.makePath(_baseDir, DEFAULT_DELETED_ACCOUNTS_DIRECTORY);
    }

    public File getSuspendedAccountsDirectory() {
        return FileUtil.makePath(_baseDir, DEFAULT_SUSPENDED_ACCOUNTS_DIRECTORY);
    }

    /**
     * Checks the cached suspended set, which changes only when reloadSuspendedAccounts runs.
     */
    public boolean isAccountSuspended(AccountConfig account) {
        return _suspendedAccountIds.contains(account.getAccountId());
    }

    /**
     * Without the module property the file is bin/atom.vmoptions. Otherwise a trailing .exe is
     * stripped and .vmoptions appended, so C:\app\atom.exe gives C:\app\atom.vmoptions and
     * /opt/app/atom gives /opt/app/atom.vmoptions.
     */
    File getSystemPropertiesFile() {
        String modulePath = System.getProperty(BINARY_MODULE_PROPERTY);
        if (StringUtil.isEmpty(modulePath)) {
            return new File(_binDir, SYSTEM_PROPERTIES_FILE);
        }

        if (modulePath.endsWith(WINDOWS_BINARY_EXTENSION)) {
            modulePath = modulePath.substring(0, modulePath.length() - WINDOWS_BINARY_EXTENSION.length());
        }
        return new File(modulePath + SYSTEM_PROPERTIES_FILE_EXTENSION);
    }

    /**
     * An effectively single-tenant container gets an immutable empty set, which
     * reloadSuspendedAccounts never touches because it returns early in that case.
     */
    protected Set<String> loadSuspendedAccountIds() {
        if (isEffectivelySingleTenant()) {
            return Collections.emptySet();
        }
        Set<String> suspensions = new CopyOnWriteArraySet<>();
        return loadSuspendedAccountIds(suspensions);
    }

    /**
     * Updates the given set in place with retainAll and then addAll, the same pattern as the
     * account-id rescan, and returns that set.
     */
    protected Set<String> loadSuspendedAccountIds(Set<String> suspensions) {
        Set<String> newSuspensions = ContainerMgmtFunctions.getSuspendedAccounts(this);
        suspensions.retainAll(newSuspensions);
        suspensions.addAll(newSuspensions);
        return suspensions;
    }

    /**
     * Does nothing for an effectively single-tenant container; otherwise mutability is required
     * before the refresh.
     */
    public void reloadSuspendedAccounts() {
        if (isEffectivelySingleTenant()) {
            return;
        }
        checkMutability();
        loadSuspendedAccountIds(_suspendedAccountIds);
    }


    /**
     * Get all account ids that are suspended.
     *
     * @return {@code Set<String>} with all account ids that are suspended,
     *         or an empty set if this container is single tenant.
     */
    public Set<String> getSuspendedAccountIds() {
        // Returns a read-only view, not a copy, so later reloads show through it.
        return Collections.unmodifiableSet(_suspendedAccountIds);
    }

    public File getAccountsQuotaDirectory() {
        return FileUtil.makePath(_confDir, ACCOUNT_QUOTAS_DIRECTORY);
    }

    public String getContainerIdentifier() {
        return _containerId;
    }

    /**
     * Yields com.elsatia.container.id=<id>, which is the key input used to encrypt and decrypt the
     * proxy password.
     */
    String getContainerIdPropertyString() {
        return KEY_CONTAINER_ID + "=" + getContainerIdentifier();
    }

    public String getContainerName() {
        return _name;
    }

    public String getLocalHostId() {
        return _localHostId;
    }

    public String getLocalHostDetail() {
        return _localHostDetail;
    }

    public String getGlobalHostId() {
        return _globalHostId;
    }

    public String getAccountQueueUrl() {
        return _accountQueueUrl;
    }

    public String getTrackQueueUrl() {
        return _trackUrl;
    }

    public String getBuildNumber() {
        return _buildNumber;
    }

    public String getContainerAccountId() {
        return _accountId;
    }

    public boolean isDebug() {
        return _debug;
    }

    public boolean isTrace() {
        return _trace;
    }

    /**
     * Derived from whether the SSL debug value is non-null.
     */
    public boolean isSslDebug() {
        return _sslDebug != null;
    }

    public boolean isConnectorTrace() {
        return _connectorTrace;
    }

    public ContainerStatus getStatus() {
        return _status;
    }

    /**
     * Builds a new Date on each call from the volatile millisecond timestamp.
     */
    public Date getLastStatusChangeTime() {
        return new Date(_lastStatusChangeTime);
    }

    /**
     * Acts as a compare-and-set. newStatus must differ from oldStatus and be a valid transition
     * from it, and under the lock _status must still equal oldStatus. So when two threads both
     * move from RUNNING, only the first to take the lock succeeds and the other gets false.
     * Logging and releasing the log block happen after the lock is released.
     */
    private boolean setStatus(ContainerStatus oldStatus, ContainerStatus newStatus) {
        boolean changed = false;
        if (oldStatus != newStatus && oldStatus.isValidTransition(newStatus)) {
            synchronized(_statusLock) {
                // to prevent overlapping transitions, another thread must not have changed
                // the state since oldStatus was taken to compute the request
                if (oldStatus == _status) {
                    _status = newStatus;
                    _statusLock.notifyAll();
                    _lastStatusChangeTime = System.currentTimeMillis();
                    changed = true;
                }
            }
        }
        if (changed) {
            String statusMsg = "";
            // display shutdown message the first time we enter the stopping(ish) state
            // or if STOPPED is entered without an interim stopping state
            if ((!oldStatus.isStopping() && newStatus.isStopping()) ||
                newStatus == ContainerStatus.STOPPED) {
                statusMsg = ": " + getShutdownReason();
            }
            logger.info("Container status changed from " + oldStatus + " to " + newStatus + statusMsg);
            // We've entered the stop state, allow log file to close, from ShutdownBlockHandler.close().
            if (newStatus == ContainerStatus.STOPPED && _logShutdownBlockHandler != null) {
                _logShutdownBlockHandler.allowClose();
            }
        }
        return changed;
    }

    /**
     * Returns as soon as the status is in the target set, or once none of the targets is still
     * reachable, in which case the returned status is not in the set. An empty set therefore
     * returns the current status at once. The waits have no timeout and depend on notifyAll from
     * setStatus.
     */
    public ContainerStatus waitForAnyStatus(Set<ContainerStatus> targetStatuses)
        throws InterruptedException {
        ContainerStatus curStatus = _status;
        if (targetStatuses.contains(curStatus)) {
            return curStatus; // optimization
        }
        synchronized(_statusLock) {
            while (!targetStatuses.contains(curStatus = _status)) {
                boolean isPossible = false;
                for (ContainerStatus targetStatus : targetStatuses) {
                    if (curStatus.isPossibleStatus(targetStatus)) {
                        isPossible = true;
                        break;
                    }
                }
                if (!isPossible) {
                    break;
                }
                _statusLock.wait(); // recheck
            }
        }
        return curStatus;
    }

    public ContainerStatus waitForStatus(ContainerStatus targetStatus)
        throws InterruptedException {
        // The returned status is either the target or a status from which the target is no longer
        // possible.
        if (targetStatus == null) {
            throw new IllegalArgumentException("Must provide valid status");
        }
        if (_status == targetStatus) {
            return targetStatus; // optimization
        }
        ContainerStatus curStatus;
        synchronized(_statusLock) {
            while (_status != targetStatus &&
                   _status.isPossibleStatus(targetStatus)) {
                _statusLock.wait(); // recheck
            }
            curStatus = _status;
        }
        return curStatus;
    }

    /**
     * Wait till the agent has changed status, such that a different status is returned from this method.
     * Returns the <strong>new</strong> status.
     * @param targetStatus Status not to wait for.
     * @return The new status.
     * @throws InterruptedException if interrupted while waiting
     */
    public ContainerStatus waitForStatusNot(ContainerStatus targetStatus)
            throws InterruptedException {
        // The fast path also covers a container that is already STOPPED, so waiting for a change
        // away from STOPPED returns STOPPED at once instead of waiting.
        if (targetStatus == null) {
            throw new IllegalArgumentException("Must provide valid status");
        }
        ContainerStatus curStatus = _status;
        // Return immediately if (status != targetStatus), or if atom is already stopped.
        if (curStatus != targetStatus || curStatus == ContainerStatus.STOPPED) {
            return curStatus; // optimization
        }
        synchronized(_statusLock) {
            while (_status == targetStatus) {
                _statusLock.wait(); // recheck
            }
            curStatus = _status;
        }
        return curStatus;
    }

    /**
     * Falls back to a generic reason only while the container is stopping; otherwise it returns
     * null when no reason was set.
     */
    public String getShutdownReason() {
        String reason = _shutdownReason;
        if (reason == null && getStatus().isStopping()) {
            reason = DEFAULT_SHUTDOWN_REASON;
        }
        return reason;
    }

    private void setShutdownReason(String reason) {
        // The permission check comes first, and only the first non-null reason is kept.
        ManagementUtil.checkControlPermission(); // limited
        if (reason != null && _shutdownReason == null) {
            _shutdownReason = reason;
        }
    }

    /**
     * With no ResourceManager instance the result is GOOD. A bad state takes precedence over low
     * memory or a high open-file count.
     */
    public ContainerHealth getContainerHealth() {

        ResourceManager resMan = ResourceManager.getInstance(this);
        if (resMan != null) {
            if (resMan.isAtomInBadState()) {
                return ContainerHealth.BAD;
            }
            if (resMan.isLowMemory() ||
                resMan.isHighOpenFiles()) {
                return ContainerHealth.CAUTION;
            }
        }
        return ContainerHealth.GOOD;
    }

    public boolean isOrderlyShutdown() {
        if (!_status.isStopping()) {
            return false;
        }
        // stopping while in a bad health state is not considered orderly
        if (getContainerHealth() == ContainerHealth.BAD) {
            return false;
        }
        return true;
    }

    public boolean isDecommissionShutdown() {
        // an orderly shutdown that is not part of a restart
        return isOrderlyShutdown() && !isRestarting();
    }

    @Override
    public boolean isRestarting() {
        return _restarting.get();
    }

    /**
     * Only one caller can win until endRestart runs; a second beginRestart in the meantime returns
     * false.
     */
    private boolean beginRestart() {
        return _restarting.compareAndSet(false, true);
    }

    private void endRestart() {
        _restarting.set(false);
    }

    public String getContainerProperty(String name) {
        return getContainerProperty(name, null);
    }

    /**
     * The typed getters below parse the live value on each call and fall back to the default when
     * the key is unset.
     */
    public String getContainerProperty(String name, String defaultValue) {
        return _containerProperties.getProperty(name, defaultValue);
    }

    public int getIntContainerProperty(String name, int defaultValue) {
        return NumberUtil.toInteger(getContainerProperty(name, null), defaultValue);
    }

    public long getLongContainerProperty(String name, long defaultValue) {
        return NumberUtil.toLong(getContainerProperty(name, null), defaultValue);
    }

    public double getDoubleContainerProperty(String name, double defaultValue) {
        return NumberUtil.toDouble(getContainerProperty(name, null), defaultValue);
    }

    public boolean getBooleanContainerProperty(String name, boolean defaultValue) {
        return NumberUtil.toBoolean(getContainerProperty(name, null), defaultValue);
    }

    public <E extends Enum<E>> E getEnumContainerProperty(String name, Class<E> enumClass, E defaultValue) {
        return NumberUtil.toEnum(enumClass, getContainerProperty(name, null), defaultValue);
    }

    public List<Properties> getListContainerProperties(String prefix, String[] keys) {
        return PropertyUtil.getListProperties(_containerProperties, prefix, keys);
    }

    public List<Properties> getListContainerProperties(String prefix, String[] keys, String[] listKeys) {
        return PropertyUtil.getListProperties(_containerProperties, prefix, keys, listKeys);
    }

    public List<String> getListContainerProperty(String key) {
        return PropertyUtil.getListProperty(_containerProperties, key);
    }

    /**
     * setDefaultQuotaProperties treats the keys returned here as having the quota prefix removed.
     */
    public Properties getDefaultQuotaProperties() {
        return PropertyUtil.getPropertiesStartingWith(_containerProperties, KEY_CONTAINER_QUOTA_PREFIX);
    }

    /**
     * Replaces the whole set of quota defaults. With current quota keys a=1 and b=2 and defaults
     * {a=5}, the prefixed a is written as 5 and the prefixed b is removed; a null defaults map
     * removes every quota key. The write goes through setContainerQuotaProperties, which stores
     * atomically, reloads and notifies listeners.
     */
    public void setDefaultQuotaProperties(Properties defaults, String comment) {
        checkMutability();
        Properties newProps = new Properties();
        if (defaults == null) {
            defaults = new Properties();
        }
        Properties oldDefaults = getDefaultQuotaProperties();
        // add proper prefix to keys in defaults
        for (Map.Entry<String, String> e : PropertyUtil.entries(defaults)) {
            oldDefaults.remove(e.getKey());
            newProps.setProperty(KEY_CONTAINER_QUOTA_PREFIX + e.getKey(),
                                 e.getValue());
        }
        // remove any default properties that are no longer present in "defaults"
        Set<String> keysToRemove = new HashSet<>();
        for (String oldName : oldDefaults.stringPropertyNames()) {
            keysToRemove.add(KEY_CONTAINER_QUOTA_PREFIX + oldName);
        }
        // update container.properties and reload
        setContainerQuotaProperties(newProps,
                                    keysToRemove,
                                    comment,
                                    true);
    }

    /**
     * Monitoring stays on unless the property turns it off.
     */
    public boolean isDiskSpaceMonitored() {
        return PropertyUtil.getBooleanProperty(_containerProperties, KEY_CONTAINER_MONITOR_DISKSPACE, true);
    }

    public boolean isUseAtomClasspathWhenForking() {
        return this.getBooleanContainerProperty(KEY_CONTAINER_USE_ATOM_CLASSPATH_WHEN_FORKING, false);
    }

    public void setContainerProperty(String name, String value, String comment) {
        Map<String, String> newProps = Collections.singletonMap(name, value);
        setContainerProperties(newProps, comment);
    }

    /**
     * A non-atomic merge with no removals; the call chain below also reloads the properties and
     * notifies listeners.
     */
    public void setContainerProperties(Map<?, ?> newProps, String comment) {
        setContainerProperties(newProps,
                               null, comment,
                               false,
                               false);
    }

    public void getSystemProperties(UploadPropertiesResponse response) throws IOException
    {
        response.setSystemProperties(getSystemProperties());
    }

    /**
     * Parses the vmoptions file chosen by getSystemPropertiesFile.
     */
    public SystemProperties getSystemProperties()
            throws IOException
    {
        return SystemPropertyParser.loadSystemProperties(getSystemPropertiesFile());
    }

    public void replaceSystemProperties(SystemProperties systemProperties)
            throws IOException, SystemPropertyParser.ValidationException
    {
        SystemPropertyParser.writeSystemProperties(systemProperties, getSystemPropertiesFile());
    }

    /**
     * Clears every existing key except the quota settings, which are carried over, then writes the
     * new set atomically and reloads.
     */
    public void replaceContainerProperties(Map<?, ?> newProps, String comment) {
        setContainerProperties(newProps,
            null,
            comment,
            true,
            true,
            true);
    }

    public void setContainerProperties(Map<?, ?> newProps, String comment, Collection<?> keysToRemove) {
        setContainerProperties(newProps,
                               keysToRemove, comment,
                               false,
                               false);
    }

    /**
     * This public overload always reloads afterwards.
     */
    public void setContainerProperties(Map<?, ?> newProps,
                                       Collection<?> keysToRemove, String comment,
                                       boolean atomicStore,
                                       boolean clearExistingProperties) {
        setContainerProperties(newProps,
                               keysToRemove, comment,
                               atomicStore,
                               true,
                               clearExistingProperties);
    }

    /**
     * Builds a copy from the base file properties after a quiet reload. It then drops quota keys
     * and, when asked, any key containing Password, matched case-sensitively, such as
     * com.elsatia.container.proxyPassword.encrypted.
     */
    public Map<String, String> getContainerProperties(boolean filterPasswords) {
        Map<String, String> properties = new HashMap<>();
        Properties props = FileProperties.getBaseFileProperties(_containerProperties);
        // attempt to reload everything from the main file to remove previous override caching
        FileProperties.reloadQuietly(props);
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            properties.put(entry.getKey().toString(), entry.getValue().toString());
        }
        filterOutQuotaProperties(properties);
        if (filterPasswords) {
            filterOutPasswordProperties(properties);
        }
        return properties;
    }

    private static void filterOutPasswordProperties(Map<String, String> srcProps) {
        for (Iterator<Map.Entry<String, String>> iterator = srcProps.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry.getKey().contains("Password")) {
                iterator.remove();
            }
        }
    }

    /** Side-effect: filter specified map to remove quota properties */
    private static void filterOutQuotaProperties(Map<?, ?> srcProps) {
        for (Iterator<? extends Map.Entry<?, ?>> iterator = srcProps.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<?, ?> entry = iterator.next();
            if (String.valueOf(entry.getKey()).startsWith(KEY_CONTAINER_QUOTA_PREFIX)) {
                iterator.remove();
            }
        }
    }

    /**
     * Unlike setContainerProperties, this path lets quota keys through unfiltered, since it is
     * their write path.
     */
    private void setContainerQuotaProperties(Map<?, ?> newProps,
                                             Collection<?> keysToRemove, String comment,
                                             boolean doLoad) {
        checkMutability();
        Properties baseContProperties = FileProperties.getBaseFileProperties(_containerProperties);
        setProperties(newProps,
                      keysToRemove, comment,
                      baseContProperties,
                      true,
                      doLoad,
                      false);
    }

    /**
     * The caller's map is copied and then stripped of quota keys. When clearing, the current quota
     * entries are copied back in. With base {foo=1, quota.x=3} and new {bar=2, quota.x=9}, the
     * file ends as {bar=2, quota.x=3}, where quota.x is shorthand for the prefixed key.
     */
    private void setContainerProperties(Map<?, ?> newProps,
                                        Collection<?> keysToRemove, String comment,
                                        boolean atomicStore,
                                        boolean doReload,
                                        boolean clearExistingProperties) {
        checkMutability();
        Properties baseContProperties = FileProperties.getBaseFileProperties(_containerProperties);

        // NOTE: quota settings are never taken from newProps; when clearing existing properties,
        // the current quota settings are preserved.
        Map<Object, Object> properties = new HashMap<>(newProps);
        filterOutQuotaProperties(properties);
        if (clearExistingProperties == true) {
            for (Map.Entry<Object, Object> entry : baseContProperties.entrySet()) {
                if (entry.getKey().toString().startsWith(KEY_CONTAINER_QUOTA_PREFIX)) {
                    properties.put(entry.getKey().toString(), entry.getValue().toString());
                }
            }
        }

        setProperties(properties,
                      keysToRemove, comment,
                      baseContProperties,
                      atomicStore,
                      doReload,
                      clearExistingProperties);
    }

    /**
     * Writes first, then reloads the live properties and notifies listeners when doReload is set.
     */
    private void setProperties(Map<?, ?> newProps,
                               Collection<?> keysToRemove, String comment,
                               Properties baseContProperties,
                               boolean atomicStore,
                               boolean doReload,
                               boolean clearExistingProperties)
    {
        setProperties(newProps, keysToRemove, comment, baseContProperties, atomicStore, clearExistingProperties);
        if (doReload) {
            reloadContainerProperties();
        }
    }

    /**
     * Reloads the same Properties object, then refreshes only the reloadable values: the name, the
     * external host name cache, the purge flag and the quota defaults. After that it clears the
     * config registries and notifies listeners. Final fields such as tenancy, nest levels,
     * listener mode and the debug flags keep their construction values.
     */
    public final void reloadContainerProperties() {
        ManagementUtil.checkControlPermission();
        reloadProperties(_containerProperties);
        _name = loadName();
        _externalHostname = null;
        _purgeImmediately = loadPurgeImmediately();
        QuotaManager qmgr = QuotaManager.getInstance(this);
        if (qmgr != null) {
            qmgr.reloadDefaultQuotas();
        }
        notifyContainerConfigUpdated();
    }

    public String getContainerIdProperty(String name) {
        return getContainerIdProperty(name, null);
    }

    public String getContainerIdProperty(String name, String defaultValue) {
        return _containerIdProperties.getProperty(name, defaultValue);
    }
    /**
     * Requires useKMS to be true. The properties are written in Properties.store format into
     * memory and returned as a new stream.
     */
    public InputStream getKmsPropertiesAsInputStream() throws IOException  {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        _kmsProperties.store(output, null);
        return new ByteArrayInputStream(output.toByteArray());
    }

    /**
     * Requires the custom KMS properties to have been loaded by loadKMSCustomProperties.
     */
    public InputStream getCustomVaultPropertiesAsInputStream() throws IOException  {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        _kmsCustomProperties.store(output, null);
        return new ByteArrayInputStream(output.toByteArray());
    }

    public String getStartProperty(String name) {
        return getStartProperty(name, null);
    }

    public String getStartProperty(String name, String defaultValue) {
        return _startProperties.getProperty(name, defaultValue);
    }

    public File getBaseDirectory() {
        return _baseDir;
    }

    public String getBaseDirectoryPath() {
        return getBaseDirectory().getPath();
    }

    public File getDeletedNodesDirectory() {
        return _deletedNodesDir;
    }

    public String getDeletedNodesDirectoryPath() {
        return getDeletedNodesDirectory().getPath();
    }

    public boolean hasLocalStorage() {
        return _localBaseDir != null;
    }

    public File getLocalBaseDirectory() {
        return _localBaseDir;
    }

    public File getLocalJarDirectory() {
        return _localJarDir;
    }

    /**
     * Re-reads the same three system properties as loadLocalJarDir on each call, so it reflects
     * their current values rather than those at construction.
     */
    public boolean isContainerUsingLocalJarDir() {
        String localJarDir = System.getProperty(SystemProperty.ELSATIA_LOCAL_JAR_DIR.getIdentifier());
        String localWorkDir = System.getProperty(SYS_ELSATIA_LEGACY_LOCAL_WORK_DIR);
        String runnerWorkerDir = System.getProperty(SYS_ELSATIA_LEGACY_RUNNER_WORKER_DIR);
        return StringUtil.isNotBlank(localJarDir) || StringUtil.isNotBlank(localWorkDir) || StringUtil.isNotBlank(runnerWorkerDir);
    }

    /**
     * Null when no local dir is configured.
     */
    public String getLocalBaseDirectoryPath() {
        return hasLocalStorage() ? getLocalBaseDirectory().getPath() : null;
    }

    public File getLibDirectory() {
        return _libDir;
    }
    
    public List<File> getUserLibDirectories() {
        return _userLibDirs;
    }

    @Nullable
    public File getInstallLibDir() {
      return _installLibDir;
    }

    public File getLogsDirectory() {
        return _logDir;
    }

    public File getBaseMessageDirectory() {
        return _baseMessageDir;
    }

    public File getConnectorDirectory() {
        return _connectorDir;
    }

    public File getTmpDirectory() {
        return _tmpDir;
    }

    public File getWorkDirectory() {
        return _workDir;
    }

    public File getBaseArchiveDir() {
      return _baseArchiveDir;
    }
    public File getBoundedServiceDir() {
        return new File(_baseDir, DEFAULT_BOUNDS_DIRECTORY);
    }

    /**
     * Resolved on the first call and then cached. reloadContainerProperties resets the cache, so
     * the next call reads the property again.
     */
    public String getExternalHostname() {
        String extHostname = _externalHostname;
        if (extHostname == null) {
            extHostname = loadExternalHostname();
            _externalHostname = extHostname;
        }
        return extHostname;
    }

    public String getDefaultCharsetName() {
        return Charset.defaultCharset().name();
    }

    public ContainerCryptoUtil.CryptoContext getCryptoContext() {
        return _cryptoContext;
    }

    public ProgramExecUtility.CustomScriptEngine getOsScriptEngine() {
        return _osScriptEngine;
    }

    public boolean isContainerAccount(String accountId) {
        return isContainerAccount(accountId, AccountState.POSSIBLE);
    }

    /**
     * POSSIBLE checks only the id set, while EXISTING and READY check the created AccountConfig,
     * so an id can be possible before it exists.
     */
    public boolean isContainerAccount(String accountId, AccountState state) {
        switch (state) {
        case POSSIBLE:
            return _containerAccountIds.contains(accountId);
        case EXISTING:
            return getExistingAccountConfig(accountId) != null;
        case READY:
            return getReadyAccountConfig(accountId) != null;
        default:
            throw new RuntimeException("unexpected state " + state);
        }
    }

    @Override
    public int getContainerAccountCount() {
        return _containerAccountIds.size();
    }

    /**
     * Both iterables default to READY, so accounts whose config has not yet been created and
     * initialized are skipped.
     */
    public ProgressIterable<String> getContainerAccountIds() {
        return getContainerAccountIds(AccountState.READY);
    }

    public ProgressIterable<String> getContainerAccountIds(AccountState state) {
        return new AccountIds(state);
    }

    public ProgressIterable<AccountConfig> getContainerAccounts() {
        return getContainerAccounts(AccountState.READY);
    }

    public ProgressIterable<AccountConfig> getContainerAccounts(AccountState state) {
        return new Accounts(state);
    }

    @Override
    public List<String> getContainerAccountIdList() {
        // Returns a snapshot copy; later reloads do not change the returned list.
        return new ArrayList<>(_containerAccountIds);
    }

    /**
     * Does nothing for an effectively single-tenant container, whose id set is immutable.
     */
    public void reloadContainerAccountIds() {
        if (isEffectivelySingleTenant()) {
            return;
        }
        checkMutability();
        loadMultiTenantContainerAccountIds(_containerAccountIds);
    }

    public void reloadContainerAccountId(String targetAccountId) {
        if (isEffectivelySingleTenant()) {
            return;
        }
        checkMutability();
        loadMultiTenantContainerAccountId(_containerAccountIds, targetAccountId);
    }

    /**
     * An existing config is returned without checking membership again. Otherwise the id must be a
     * POSSIBLE account, or InvalidAccountException is thrown. A new config is created and
     * published with putIfAbsent. A thread that loses that race discards its copy and returns the
     * winner's, so only the winning thread registers the management services.
     */
    public AccountConfig getAccountConfig(String accountId) {
        if (accountId == null) {
            throw new IllegalArgumentException("accountId may not be null");
        }
        AccountConfig accountConfig = getExistingAccountConfig(accountId);
        if (accountConfig == null) {
            if (!isContainerAccount(accountId)) {
                throw new InvalidAccountException("Account " + accountId + " is not attached to this atom");
            }

            accountConfig = createAccountConfig(accountId);
            AccountConfig oldAccountConfig = _containerAccountConfigs.putIfAbsent(accountId, accountConfig);
            if (oldAccountConfig != null) {
                accountConfig = oldAccountConfig;
            } else {
                if (doRegisterManagementServices()) {
                    accountConfig.registerManagementService(CONFIG_SERVICE_NAME, accountConfig);
                    accountConfig.registerManagementService(CONF_REGISTRY_SERVICE_NAME,
                            accountConfig.getConfigRegistry());
                    accountConfig.registerManagementService(SVC_REGISTRY_SERVICE_NAME,
                            accountConfig.getServiceRegistry());
                }
            }
        }
        return accountConfig;
    }

    /**
     * Not cached and not registered; each call builds a fresh deleted-account config or returns
     * null.
     */
    public AccountConfig getDeletedAccountConfig(String accountId) {
        if (accountId == null) {
            throw new IllegalArgumentException("accountId may not be null");
        }
        return createDeletedAccountConfig(accountId);
    }

    /**
     * Mutability is checked even for a null argument. The account must already be gone from the id
     * set, so callers reload the ids first. remove(key, value) succeeds only if the mapped
     * instance is this exact one, and only then are the account's management services unregistered
     * by pattern.
     */
    private boolean removeAccountConfig(AccountConfig oldAccountConfig) {
        // this is a restricted operation
        checkMutability();
        if (oldAccountConfig == null) {
            return false;
        }

        String accountId = oldAccountConfig.getAccountId();
        if (isContainerAccount(accountId)) {
            throw new IllegalStateException("Trying to remove active account " + accountId);
        }

        boolean removed = _containerAccountConfigs.remove(accountId, oldAccountConfig);
        if (removed && doRegisterManagementServices()) {
            ManagementUtil.unregisterServices(oldAccountConfig.getManagementServiceName("*,*"));
        }
        return removed;
    }

    /**
     * Marking a config initialized is what moves an existing AccountConfig to READY.
     */
    private static void setAccountConfigInitializedImpl(AccountConfig accountConfig) {
        if (accountConfig != null) {
            accountConfig.setInitialized();
        }
    }

    private AccountConfig getExistingAccountConfig(String accountId) {
        return _containerAccountConfigs.get(accountId);
    }

    private AccountConfig getReadyAccountConfig(String accountId) {
        AccountConfig accountConfig = getExistingAccountConfig(accountId);
        return accountConfig != null && accountConfig.isInitialized() ? accountConfig : null;
    }

    public Config getConfig(ConfigRegistry.Factory factory) {
        return _configRegistry.get(factory, this);
    }

    public ConfigRegistry getConfigRegistry() {
        return _configRegistry;
    }

    private void clearConfigRegistry() {
        _configRegistry.clear();
    }

    public Service getService(String serviceName) {
        return _serviceRegistry.get(serviceName);
    }

    public Service getService(ServiceRegistry.Factory factory) {
        return _serviceRegistry.get(factory, this);
    }

    public StatusEventManager getStatusEventManager() {
        return _statusEventManager;
    }

    public String getSecurityCompatibility()
    {
        return SecurityCompatibility.getCompatibility();
    }

    public AuditLogEventManager getAuditLogEventManager() {
        return _auditLogEventManager;
    }

    /**
     * Listeners are kept in a copy-on-write list, so adding or removing one during a notification
     * does not affect the loop already running.
     */
    public void addListener(ConfigListener listener) {
        _listeners.add(listener);
    }

    public void removeListener(ConfigListener listener) {
        _listeners.remove(listener);
    }
    
    /**
     * Adds a {@link LifecycleHandler} to this {@link ContainerConfig}'s collection of handlers.
     * 
     * @param lifecycleHandler the {@link LifecycleHandler} to add
     */
    public void addLifecycleHandler(LifecycleHandler lifecycleHandler) {
        _lifecycleHandlers.add(lifecycleHandler);
    }
    
    /**
     * Removes a {@link LifecycleHandler} from this {@link ContainerConfig}'s collection of handlers.
     * 
     * @param lifecycleHandler the {@link LifecycleHandler} to remove.
     */
    public void removeLifecycleHandler(LifecycleHandler lifecycleHandler) {
        _lifecycleHandlers.remove(lifecycleHandler);
    }

    /**
     * Returns a {@link ProgressIterable} of the {@link WorkHandler}s present in the collection of {@link LifecycleHandler}s.
     * 
     * @return a {@link ProgressIterable} of the {@link WorkHandler}s present in the collection of {@link LifecycleHandler}s.
     */
    private ProgressIterable<WorkHandler> getWorkHandlers() {
        return getLifecycleHandlers(WorkHandler.class, "workHandler");
    }
    
    /**
     * Returns a {@link ProgressIterable} of the {@link ReportHandler}s present in the collection of {@link LifecycleHandler}s.
     * 
     * @return a {@link ProgressIterable} of the {@link ReportHandler}s present in the collection of {@link LifecycleHandler}s.
     */
    private ProgressIterable<ReportHandler> getReportHandlers() {
        return getLifecycleHandlers(ReportHandler.class, "reportHandler");
    }
    
    /**
     * Collects the {@link LifecycleHandler}s present in the collection of {@link LifecycleHandler}s that match a given
     * clazz, and returns a {@link ProgressIterable} of those matching elements.
     * 
     * @param <T> the type of LifecycleHandler for which we're seeking handlers.
     * @param clazz the class of the LifecycleHandlers we're seeking.
     * @param typeName the human-readable type name (user in debug messages for the purpose of identifying the handler type).
     * @return a {@link ProgressIterable} of the {@link LifecycleHandler}s collected from those present in the collection of
     * {@link LifecycleHandler}s that match the clazz.
     */
    private <T extends LifecycleHandler> ProgressIterable<T> getLifecycleHandlers(Class<T> clazz, String typeName) {
    	// Takes a snapshot of the matching handlers at call time; handlers added or removed later
    	// do not appear in the returned iterable.
    	final List<T> handlers = new ArrayList<T>(2);
    	CollectionUtil.addAll(CollectionUtil.filter(_lifecycleHandlers, clazz), handlers);
    	return new BaseProgressIterable<T>() {
            @Override
            protected String getElementTypeName() {
                return typeName;
            }

            @Override
            protected int getCurrentSize() {
                return handlers.size();
            }

            @Override
            public Iterator<T> iterator() {
                return trackIterator(handlers.iterator());
            }
        };
    }

    /**
     * Clears the container's config registry and that of each AccountConfig already created, then
     * notifies the listeners in order. A Throwable from one listener is logged and does not stop
     * the others.
     */
    private void notifyContainerConfigUpdated() {
        clearConfigRegistry();
        for (AccountConfig accountConfig : _containerAccountConfigs.values()) {
            // do not clear unloaded configs, so they are not created if unused
            accountConfig.clearConfigRegistry();
        }
        for (ConfigListener listener : _listeners) {
            try {
                listener.containerConfigUpdated(this);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Unable to notify config listener " + listener + " of config updates", t);
            }
        }
    }

    /**
     * Same pattern for a single account: clear its registry, then notify each listener and log any
     * failure.
     */
    void notifyAccountConfigUpdated(AccountConfig accountConfig) {
        accountConfig.clearConfigRegistry();
        for (ConfigListener listener : _listeners) {
            try {
                listener.accountConfigUpdated(accountConfig);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Unable to notify config listener " + listener +
                    " of account config updates for account " + accountConfig, t);
            }
        }
    }

    public ServiceRegistry getServiceRegistry() {
        return _serviceRegistry;
    }
    
    public ServiceRegistry.Factory getFactoryOverride(String name) {
        return _factoryOverrides.get(name);
    }

    /**
     * Runs at most once. The given handler and a std handler are wrapped in an AsyncHandler (queue
     * default 200, timeout default -1). That is wrapped in a ThresholdHandler with half the queue
     * size and the debugThreshold level, and the threshold is disabled in debug mode. The
     * com.elsatia logger gets ALL when tracing and FINE otherwise. stdout and stderr are
     * redirected to loggers with the same handlers, and the root logger receives the bad-state
     * detector, the shutdown block handler and the chain.
     */
    private synchronized void setupContainerLogging(Handler handler) {
        ManagementUtil.checkControlPermission();
        if (_loggingConfigured) {
            return;
        }

        Handler stdHandler = createStdHandler();
        long timeout = getLongContainerProperty(_PROP_PREFIX + "logging.timeOut", -1L);
        int queueSize = getIntContainerProperty(_PROP_PREFIX + "logging.queueSize", LOGGING_BUFFER_SIZE);
        handler = new AsyncHandler(Arrays.asList(handler, stdHandler), queueSize, timeout);
        DebugThreshold debugThreshold =
            NumberUtil.toEnum(DebugThreshold.class, getContainerProperty(KEY_CONTAINER_DEBUG_THRESHOLD), DebugThreshold.WARNING);
        ThresholdHandler thresholdHandler = new ThresholdHandler(handler,
                                                                 queueSize / 2,
                                                                 debugThreshold.getLevel());
        thresholdHandler.setLevel(Level.INFO);
        // disable threshold logging for debug mode to allow write to log file anything that's logged
        thresholdHandler.setEnabled(!isDebug());
        handler = thresholdHandler;

        // add the handler that blocks closing the log until the container has stopped
        _logShutdownBlockHandler = new ShutdownBlockHandler(handler);

        Logger elsatiaLogger = Logger.getLogger("com.elsatia");
        Level loggerLevel = isTrace() ? Level.ALL : Level.FINE;
        elsatiaLogger.setLevel(loggerLevel);

        Logger stdoutLogger = StdLogger.redirectStdout();
        stdoutLogger.addHandler(_logShutdownBlockHandler);
        stdoutLogger.addHandler(handler);
        stdoutLogger.setLevel(loggerLevel);

        Logger stderrLogger = StdLogger.redirectStderr();
        stderrLogger.addHandler(_logShutdownBlockHandler);
        stderrLogger.addHandler(handler);
        stderrLogger.setLevel(loggerLevel);

        Logger baseLogger = Logger.getLogger("");
        // The root handlers are removed unless debug mode is on and std logging is off; only that
        // combination keeps the existing console handlers.
        if (!isDebug() || isStdLoggingEnabled()) {
            // remove debugging message logging to the console
            Handler[] baseHandlers = baseLogger.getHandlers();
            if (!CollectionUtil.isEmpty(baseHandlers)) {
                for (Handler baseHandler : baseHandlers) {
                    baseLogger.removeHandler(baseHandler);
                }
            }
        }
        if (_connectorTrace) {
            ContainerDiagnosticUtil.enableConnectorTraceLogging(_confDir);
        }

        if (_sslDebug != null) {
            ContainerDiagnosticUtil.enableSslDebugLogging(_sslDebug);
        }

        baseLogger.addHandler(ResourceManager.BAD_STATE_DETECTOR);
        baseLogger.addHandler(_logShutdownBlockHandler);
        baseLogger.addHandler(handler);
        _loggingConfigured = true;
    }

    /**
     * stdout gets ALL when std logging is enabled and OFF otherwise. The stderr level comes from
     * its property with a default of WARNING, and Level.parse throws on an unknown name.
     */
    private Handler createStdHandler() {
        Level level = isStdLoggingEnabled() ? Level.ALL : Level.OFF;
        Level stdErrLevel = Level.parse(getContainerProperty(ContainerProperty.LOGGING_STD_STDERR_LEVEL.getKey(),
            Level.WARNING.getName()));

        return new StdHandler(new SingleLineFormatter(), level, stdErrLevel);
    }

    private Boolean isStdLoggingEnabled() {
        return getBooleanContainerProperty(ContainerProperty.LOGGING_STD_ENABLED.getKey(), false);
    }

    /**
     * Skipped entirely when management registration was not requested at creation.
     */
    public void registerManagementService(String serviceName, Object managementService) {
        if (doRegisterManagementServices()) {
            ManagementUtil.registerContainerService(getManagementServiceName(serviceName), managementService);
        }
    }

    public String getManagementServiceName(String serviceName) {
        return MANAGEMENT_PREFIX + serviceName; // no other props by default
    }

    /**
     * Returns a new view on each call; it reads the live container properties, so it follows later
     * reloads.
     */
    public ProxyConfig getProxyConfig() {
        return new ProxyConfig();
    }
    
    public boolean isSecureListenEnabled() {
        return getBooleanContainerProperty(KEY_CONTAINER_SECURE_LISTEN, true);
    }

    public boolean isAWSQuickStart() {
        return getBooleanContainerProperty(KEY_CONTAINER_DEPLOYMENT_QUICKSTART, false);
    }

    /**
     * Unset or non-positive values give 10000, and values above 300000 give 300000. For example, 0
     * gives 10000, 600000 gives 300000 and 30000 is kept.
     */
    public long getListenerShutdownTimeout() {
        long timeout = getLongContainerProperty(KEY_CONTAINER_LISTENER_SHUTDOWN_TIMEOUT, DEFAULT_LISTENER_SHUTDOWN_TIMEOUT);
        if (timeout <= 0) {
            return DEFAULT_LISTENER_SHUTDOWN_TIMEOUT;
        }
        if (timeout > MAX_LISTENER_SHUTDOWN_TIMEOUT) {
            return MAX_LISTENER_SHUTDOWN_TIMEOUT;
        }
        return timeout;
    }
    @Override
    public String toString() {
        return "Container[" + getContainerIdentifier() + "]";
    }

    /** Provide a customized ServiceRegistry for the Container context. */
    private ServiceRegistry createRegistry() {
        // The registry uses this ContainerConfig as its lock object. A factory override registered
        // for the service name replaces the default creation, and each service is published
        // through this config's management registration.
        return new ServiceRegistry(toString()) {
            protected Object getLock() {
                return ContainerConfig.this;
            }
            protected Service create(String serviceName,
                                     ServiceRegistry.Factory factory,
                                     Object context) {
                ServiceRegistry.Factory factoryOverride = ContainerConfig.this.getFactoryOverride(serviceName);
                return factoryOverride == null ?
                    super.create(serviceName, factory, context) :
                    factoryOverride.create(context);
            }
            protected void registerManagementService(String serviceName,
                                                     Service service) {
                ContainerConfig.this.registerManagementService(serviceName, service);
            }
        };
    }

    /**
     * The Controller is a thin delegate to private methods. It gives its holder the mutators that
     * ContainerConfig's public API leaves out.
     */
    private Controller createController() {
        return new Controller() {
            @Override
            public void setupContainerLogging(Handler handler) {
                ContainerConfig.this.setupContainerLogging(handler);
            }

            @Override
            public boolean setStatus(ContainerStatus oldStatus, ContainerStatus newStatus) {
                return ContainerConfig.this.setStatus(oldStatus, newStatus);
            }

            @Override
            public void setShutdownReason(String reason) {
                ContainerConfig.this.setShutdownReason(reason);
            }

            @Override
            public boolean beginRestart() {
                return ContainerConfig.this.beginRestart();
            }

            @Override
            public void endRestart() {
                ContainerConfig.this.endRestart();
            }

            @Override
            public void setNewBuildNumber(String newBuildNumber, String newEffectiveBuildNumber) {
                ContainerConfig.this.setNewBuildNumber(newBuildNumber, newEffectiveBuildNumber);
            }

            @Override
            public boolean removeAccountConfig(AccountConfig oldAccountConfig) {
                return ContainerConfig.this.removeAccountConfig(oldAccountConfig);
            }

            @Override
            public ProgressIterable<WorkHandler> getWorkHandlers() {
                return ContainerConfig.this.getWorkHandlers();
            }

            @Override
            public ProgressIterable<ReportHandler> getReportHandlers() {
                return ContainerConfig.this.getReportHandlers();

            }
            @Override
            public void setAccountConfigInitialized(AccountConfig accountConfig) {
                ContainerConfig.setAccountConfigInitializedImpl(accountConfig);
            }

            @Override
            public PasswordAuthentication getProxyAuthentication() {
                return ContainerConfig.this.getProxyAuthentication();
            }
        };
    }

    /**
     * Whether the running JVM is Java 11 or newer.
     * @return {@code true} for Java 11 or newer
     */
    public static boolean isJava11OrAbove() {
        // Returns false when the Java version could not be determined.
        return SystemUtil.JAVA_VERSION != null && SystemUtil.JAVA_VERSION.isAtLeast(SystemUtil.JavaVersion.JAVA_11);
    }

    /**
     * Create the ContainerConfig used in real execution.
     * @return ContainerConfig and it's matching Controller
     */
    public static Map.Entry<ContainerConfig, Controller> create() {
        // Uses no local host id or detail and no management registration.
        return create(null, null, false);
    }

    public static Map.Entry<ContainerConfig, Controller> create(String localHostId,
                                                                String localHostDetail,
                                                                boolean registerManagementServices,
                                                                ServiceRegistry.Factory... factoryOverrides) {
        // The thread's context class loader at creation time becomes the container loader given to
        // the class loader factory.
        ClassLoader containerLoader = Thread.currentThread().getContextClassLoader();
        ContainerConfig config = new ContainerConfig(localHostId, localHostDetail, registerManagementServices,
                                                     factoryOverrides, null, containerLoader);
        // When requested, the config, both registries and the status event manager are registered
        // as management services. getAccountConfig uses the same flag for the per-account
        // services.
        if (registerManagementServices) {
            config.registerManagementService(CONFIG_SERVICE_NAME, config);
            config.registerManagementService(CONF_REGISTRY_SERVICE_NAME, config.getConfigRegistry());
            config.registerManagementService(SVC_REGISTRY_SERVICE_NAME, config.getServiceRegistry());
            config.registerManagementService(STATUS_EVENT_MANAGER_SERVICE_NAME, config.getStatusEventManager());
        }
        // The returned pair is immutable, and this is where the Controller for a real config is
        // created.
        return CollectionUtil.newImmutableEntry(config, config.createController());
    }

    /**
     * Test variant that is its own Controller and replaces file-based loading. It uses a fixed
     * build number of 42, properties layered over the given initProps, fallbacks for the platform
     * URL, name, container id and account id, a dummy crypto context and unconditional mutability.
     */
    private static final class TestContainerConfig extends ContainerConfig implements Controller {
        private final Properties _initProps;

        /**
         * Called inside the super(...) argument list, so it lowers the level before any
         * ContainerConfig field initializer or constructor step runs.
         */
        private static String setLogLevel(String localHostId) {
            // lower the elsatia logging level to WARNING before the config is constructed
            LogUtil.setLevel("com.elsatia", Level.WARNING);

            return localHostId;
        }
        private TestContainerConfig(String localHostId, Properties initProps, ClassLoader containerLoader) {
            super(setLogLevel(localHostId), null, false, null, initProps, containerLoader);
            // Assigned only after super returns. Overrides that read _initProps therefore get its
            // value only once construction has finished, while the overrides used during
            // construction receive initProps as a parameter instead.
            _initProps = initProps;
        }

        @Override
        public void setupContainerLogging(Handler handler) {
            super.setupContainerLogging(handler);
        }
        @Override
        public boolean setStatus(ContainerStatus oldStatus, ContainerStatus newStatus) {
            return super.setStatus(oldStatus, newStatus);
        }
        @Override
        public void setShutdownReason(String reason) {
            super.setShutdownReason(reason);
        }
        @Override
        public boolean beginRestart() {
            return super.beginRestart();
        }
        @Override
        public void endRestart() {
            super.endRestart();
        }

        @Override
        public void setNewBuildNumber(String newBuildNumber, String newEffectiveBuildNumber) {
            super.setNewBuildNumber(newBuildNumber, newEffectiveBuildNumber);
        }

        @Override
        public boolean removeAccountConfig(AccountConfig oldAccountConfig) {
            return super.removeAccountConfig(oldAccountConfig);
        }

        @Override
        public boolean isMutable() {
            return true;
        }

        @Override
        public boolean isPurgeImmediately() {
            // Reads initProps on every call instead of the reloadable field.
            return PropertyUtil.getBooleanProperty(_initProps, KEY_CONTAINER_PURGE_IMMEDIATELY, false);
        }

        @Override
        protected File loadLibDir() {
            return FileUtil.makePath(getBaseDirectory(), INSTALL_LIB_DIRECTORY);
        }

        @Override
        protected File loadConnectorDir() {
            // use the connectors directory of the test classes
            return FileUtil.makeWorkingPath("test-classes", "connectors");
        }

        @Override
        protected String loadBuildNumber() {
            // fixed build number for tests
            return "42";
        }

        @Override
        protected Properties loadContainerProperties(Properties initProps) {
            // initProps become the defaults of a new Properties. setIfUnset therefore sees their
            // values through getProperty and stores any fallback only in the wrapper, never in
            // initProps.
            Properties props = new Properties(initProps);
            setIfUnset(props, KEY_CONTAINER_PLATFORM_URL, "http://localhost");
            setIfUnset(props, KEY_CONTAINER_NAME, "localhost");
            return props;
        }
        @Override
        protected Properties loadContainerIdProperties(Properties initProps) {
            Properties props = new Properties(initProps);
            // Fallback identity used when initProps lack one.
            setIfUnset(props, KEY_CONTAINER_ID, "test-container-id");
            setIfUnset(props, KEY_CONTAINER_ACCOUNT, "test-account-id");
            return props;
        }
        @Override
        protected Properties loadStartProperties(Properties initProps) {
            // The start properties are simply initProps used as defaults.
            return new Properties(initProps);
        }
        @Override
        protected AccountConfig createAccountConfig(String accountId) {
            return AccountConfig.createTest(this, accountId, _initProps);
        }
        @Override
        protected ContainerCryptoUtil.CryptoContext loadCryptoContext() {
            return ContainerCryptoUtil.loadDummyCryptoContext();
        }
        @Override
        public AccountConfig getAccountConfig(String accountId) {
            // Here a null id means the container's own account, instead of the
            // IllegalArgumentException the base class throws.
            if (accountId == null) {
                accountId = getContainerAccountId();
            }
            return super.getAccountConfig(accountId);
        }

        @Override
        public ProgressIterable<WorkHandler> getWorkHandlers() {
            return super.getWorkHandlers();
        }

        @Override
        public ProgressIterable<ReportHandler> getReportHandlers() {
            return super.getReportHandlers();
        }

        @Override
        public void setAccountConfigInitialized(AccountConfig accountConfig) {
            ContainerConfig.setAccountConfigInitializedImpl(accountConfig);
        }

        private static void setIfUnset(Properties props, String name, String value) {
            if (props.getProperty(name) == null) {
                props.setProperty(name, value);
            }
        }

        @Override
        protected List<File> loadUserLibDirs() {
            // use the default userlib directory under the base directory
            return Collections.singletonList(FileUtil.makePath(getBaseDirectory(), DEFAULT_USERLIB_DIRECTORY));
        }
        @Override
        public PasswordAuthentication getProxyAuthentication() {
            return super.getProxyAuthentication();
        }
    }

    public static ContainerConfig createTest() {
        return createTest(null, null);
    }

    public static ContainerConfig createTest(String localHostId, Properties props) {
        return createTest(localHostId, props, null);
    }

    /**
     * Null props means System.getProperties become the defaults. A given baseDir is placed in the
     * baseDir system property only while the config is constructed, and finally restores or
     * removes it even when construction throws. A ResourceManager is then registered in the new
     * config's service registry.
     */
    public static ContainerConfig createTest(String localHostId, Properties props, File baseDir) {
        if (props == null) {
            props = System.getProperties();
        }
        String originalBaseDir = System.getProperty(ContainerConfig.SYS_BASE_DIR);
        if (baseDir != null) {
            System.setProperty(ContainerConfig.SYS_BASE_DIR, baseDir.getAbsolutePath());
        }
        ContainerConfig testConfig;
        try {
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            testConfig = new TestContainerConfig(localHostId, props, contextClassLoader);
        } finally {
            if (baseDir != null) {
                if (originalBaseDir == null) {
                    System.getProperties().remove(ContainerConfig.SYS_BASE_DIR);
                } else {
                    System.setProperty(ContainerConfig.SYS_BASE_DIR, originalBaseDir);
                }
            }
        }
        testConfig.getServiceRegistry().register(new ResourceManager(testConfig, null, false, false));
        return testConfig;
    }

    private ProcessExecMode getDefaultProcessExecMode() {
        return _multiTenant ? DEFAULT_MULTI_TENANT_PROCESS_EXEC_MODE : DEFAULT_SINGLE_TENANT_PROCESS_EXEC_MODE;
    }

    public static String formatDateDirectory(long time) {
        return formatDateDirectory(new Date(time));
    }

    public static String formatDateDirectory(Date date) {
        return getDateDirectoryFormatter().format(date);
    }

    /**
     * Creates a new SimpleDateFormat on each call because that class is not thread-safe; both date
     * helpers use the time zone captured at class load.
     */
    public static DateFormat getDateDirectoryFormatter() {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_DIR_FORMAT);
        sdf.setTimeZone(ORIGINAL_TIME_ZONE); // preserve VM default time zone
        return sdf;
    }

    public static Calendar getCalendarInstance() {
        return Calendar.getInstance(ORIGINAL_TIME_ZONE); // reuse VM default time zone
    }

    // Properties are saved to disk so they persist across restarts.
    static void setProperties(Map<?, ?> newProps, String comment, Properties curProps) {
        // A merge only: no removals, no clearing and a non-atomic store.
        setProperties(newProps,
                      null, comment,
                      curProps,
                      false,
                      false);
    }
    // Properties are saved to disk so they persist across restarts.
    static void replaceAllProperties(Map<?, ?> newProps, String comment, Properties curProps) {
        // Clears the file's current keys before writing newProps.
        setProperties(newProps,
            null, comment,
            curProps,
            false,
            true);
    }

    /**
     * Does nothing when there is nothing to add or remove, so clearing with an empty map and no
     * removals leaves the file untouched. Under the lock on the Properties object it reloads from
     * disk, clears or removes keys, writes the entries cast to String and stores with the atomic
     * flag. Any exception, including a ClassCastException for a non-String entry, is logged and
     * swallowed, and the in-memory object may already hold the changes.
     */
    static void setProperties(Map<?, ?> newProps,
                              Collection<?> keysToRemove, String comment,
                              Properties curProps,
                              boolean atomicStore,
                              boolean clearExistingProperties) {
        if (CollectionUtil.isEmpty(newProps) && CollectionUtil.isEmpty(keysToRemove)) {
            // nothing to do
            return;
        }

        try {
            synchronized(curProps) {
                // since file could have been updated in the native environment, reload before
                // attempting to save changes
                FileProperties.reload(curProps);
                if (clearExistingProperties) {
                    curProps.clear();
                } else if (keysToRemove != null) {
                    for (Object key : keysToRemove) {
                        curProps.remove(key);
                    }
                }

                for(Map.Entry<?, ?> e : newProps.entrySet()) {
                    String value = (String)e.getValue();
                    String key = (String)e.getKey();
                    curProps.setProperty(key, value);
                }
                FileProperties.store(curProps, atomicStore, comment);
            }
        } catch(Exception ie) {
            LogUtil.warning(logger, "Error occurred while updating container properties.", ie);
        }
    }

    /**
     * Only a FileProperties can be reloaded; any other Properties, such as the test ones, is left
     * as it is. IO errors are logged, not thrown.
     */
    static void reloadProperties(Properties props) {
        if (props instanceof FileProperties) {
            try {
                ((FileProperties)props).reloadAll();
            } catch(IOException e) {
                LogUtil.severe(logger, "Error loading " + ((FileProperties)props).getFile(), e);
            }
        }
    }

    /**
     * A missing or unreadable file is logged at severe level and yields an empty FileProperties
     * that is still bound to that file and its defaults.
     */
    static FileProperties loadProperties(File propsFile, Properties defaults) {
        FileProperties props = new FileProperties(propsFile, defaults);
        try {
            props.load();
        } catch(IOException e) {
            LogUtil.severe(logger, "Error loading " + propsFile, e);
        }
        return props;
    }
    /**
     * Same as above, but reads with the given charset; try-with-resources closes the reader.
     */
    static FileProperties loadProperties(File propsFile, Properties defaults, Charset charset) {
        FileProperties props = new FileProperties(propsFile, defaults);
        try (Reader reader = Files.newBufferedReader(propsFile.toPath(), charset)) {
            props.load(reader);
        } catch(IOException e) {
            LogUtil.severe(logger, "Error loading " + propsFile, e);
        }
        return props;
    }

    /**
     * \W matches any character other than a letter, digit or underscore, so rack 2/n.1 becomes
     * rack_2_n_1.
     */
    private static String cleanLocalHostId(String localHostId) {
        // replace all non-word characters with underscores
        return localHostId != null ?
            localHostId.replaceAll("\\W", "_") :
            null;
    }

    /**
     * Verifies that an account id from the account directory is valid.
     * This will create the missing account id file if the account conf dir exists.
     */
    private static boolean verifyMultiTenantAccountId(File accountDir, String accountId) {
        // With a readable conf/account.id, the id inside must match the directory name. Without
        // that file, a readable conf directory gets a fresh account.id written. A missing conf
        // directory, or a read or write failure, rejects the directory with a warning.
        File accountIdFile = FileUtil.makePath(accountDir, DEFAULT_CONF_DIRECTORY, ACCOUNT_ID_FILENAME);
        // if conf/account.id is present, verify its account id
        if  (ContainerUtil.isReadableSharedFile(accountIdFile)) {
            try {
                FileProperties props = new FileProperties(accountIdFile);
                props.load();
                String accountIdProp = props.getProperty(KEY_CONTAINER_ACCOUNT);
                if (!ObjectUtil.equals(accountId, accountIdProp)) {
                    logger.warning("Ignoring invalid/corrupt account directory " + accountDir +
                        " due to mismatched account id: expected " + accountId + " but found " + accountIdProp);
                    return false;
                }
            } catch(IOException ioe) {
                LogUtil.warning(logger,
                                "Ignoring account directory "+ accountDir + " due to inability to read account id file " + accountIdFile,
                                ioe);
                return false;
            }
        } else {
            File accountConfDir = accountIdFile.getParentFile();
            if (FileUtil.isReadableDirectory(accountConfDir)) {
                try {
                    // the account conf dir is present but the account.id file is missing
                    AccountConfig.saveAccountIdProperties(accountDir, accountId, null);
                } catch (IOException ioe) {
                    LogUtil.warning(logger,
                                    "Ignoring account directory "+ accountDir + " due to inability to create account id file " + accountIdFile,
                                    ioe);
                    return false;
                }
            } else {
                logger.warning("Ignoring invalid/corrupt account directory " + accountDir);
                return false;
            }
        }
        return true;
    }

    @Deprecated
    public static String getComponentDirectory() {
        // These static shortcuts resolve through the current ContainerExecution context rather
        // than through an instance.
        return ContainerExecution.getCurrentDirectory();
    }

    @Deprecated
    public static void beaconTrayMessage(String caption, String text, TrayIcon.MessageType type) {
        // ERROR and WARNING map to the matching status levels, and every other tray type becomes
        // INFO. The event is added as atom.user.message to the current container's status event
        // manager.
        StatusEvent.Level eventLevel;
        switch (type) {
        case ERROR:
            eventLevel = StatusEvent.Level.ERROR;
            break;
        case WARNING:
            eventLevel = StatusEvent.Level.WARNING;
            break;
        default:
            eventLevel = StatusEvent.Level.INFO;
            break;
        }
        StatusQueueEvent event = new AtomEvent(ContainerExecution.getCurrentAccountConfig(), "atom.user.message",
                                               eventLevel, caption, text);
        ContainerExecution.getCurrentContainerConfig().getStatusEventManager().addEvent(event, true);
    }

    @Deprecated
    public static String getContainerId() {
        return ContainerExecution.getCurrentContainerConfig().getContainerIdentifier();
    }

    @Deprecated
    public static String getAccountId() {
        return ContainerExecution.getCurrentAccountConfig().getAccountId();
    }

    public String getTimeZoneId() {
        // Reports the JVM default zone captured at class load, not the current default.
        return ORIGINAL_TIME_ZONE.getID();
    }

    public void setOffboarding(boolean isOffboarding) {
        _isOffboarding.set(isOffboarding);
    }

    public boolean isOffboarding() {
        return _isOffboarding.get();
    }

    public boolean workersEnabled() {
        // Workers need both a forking execution mode and worker.enabled set to true.
        return isForkingProcessExecutionMode()
            && getBooleanContainerProperty(_PROP_PREFIX + "worker.enabled", false);
    }

    public boolean isForkingProcessExecutionMode() {
        return getProcessExecMode() == ProcessExecMode.MULTI_PROCESS || getProcessExecMode() == ProcessExecMode.ELASTIC;
    }

    public boolean isElasticExecutionMode() {
        return getProcessExecMode() == ProcessExecMode.ELASTIC;
    }

    public boolean isMDMEnabled() {
        return getBooleanContainerProperty(_PROP_PREFIX + "mdm.enabled", false);
    }

    public ContainerClassLoaderFactory getClassLoaderFactory() {
        return _classLoaderFactory;
    }

    /**
     * Shared base for the account iterables. It holds the state filter and a size used for
     * progress, which is taken at construction and refreshed whenever an iteration starts through
     * getAccountIdIter.
     */
    private abstract class BaseAccountIterable<T> extends BaseProgressIterable<T> {

        protected final AccountState _state;

        private int _size;

        private BaseAccountIterable(final AccountState state) {
            _state = state;
            _size = _containerAccountIds.size();
        }

        @Override
        protected String getElementTypeName() {
            return "account";
        }

        @Override
        protected int getCurrentSize() {
            // _size is refreshed whenever the account ids are iterated
            return _size;
        }

        protected Iterable<String> getAccountIdIter() {
            _size = _containerAccountIds.size();
            return _containerAccountIds;
        }
    }

    /**
     * Filters the live id set by state; POSSIBLE accepts every id.
     */
    private final class AccountIds extends BaseAccountIterable<String> implements CollectionUtil.Filter<String> {

        private AccountIds(final AccountState state) {
            super(state);
        }

        // verify element state meets criteria
        @Override
        public boolean accept(String accountId) {
            switch (_state) {
                case POSSIBLE:
                    return true;
                case EXISTING:
                    return getExistingAccountConfig(accountId) != null;
                case READY:
                    return getReadyAccountConfig(accountId) != null;
                default:
                    throw new RuntimeException("unexpected state " + _state);
            }
        }

        @Override
        public Iterator<String> iterator() {
            return trackIterator(CollectionUtil.filter(getAccountIdIter(), this).iterator());
        }
    }

    /**
     * Yields AccountConfigs. POSSIBLE creates them on demand through getAccountConfig, while
     * EXISTING and READY return only configs already created.
     */
    private final class Accounts extends BaseAccountIterable<AccountConfig> {

        private Accounts(final AccountState state) {
            super(state);
        }

        // verify element state meets criteria
        protected AccountConfig getNextAccountConfig(String accountId) {
            switch (_state) {
                case POSSIBLE:
                    return getAccountConfig(accountId);
                case EXISTING:
                    return getExistingAccountConfig(accountId);
                case READY:
                    return getReadyAccountConfig(accountId);
                default:
                    throw new RuntimeException("unexpected state " + _state);
            }
        }

        @Override
        public Iterator<AccountConfig> iterator() {
            // iterator that skips accounts which are not in the requested state or fail to load
            return new Iterator<AccountConfig>() {
                // Fields initialize in order, so _idIter exists before the look-ahead getNext call
                // fills _next.
                private final Iterator<String> _idIter = getAccountIdIter().iterator();
                private AccountConfig _next = getNext();

                // Look-ahead: ids whose lookup returns null or throws are skipped, and moveNext is
                // called once for every id consumed, whether it is skipped or returned.
                private AccountConfig getNext() {
                    if (_next == null) {
                        while (_idIter.hasNext()) {
                            String accountId = _idIter.next();
                            try {
                                _next = getNextAccountConfig(accountId);
                                if (_next != null) {
                                    break;
                                }
                            } catch(Throwable t) {
                                // Any Throwable is logged and the id skipped, including an
                                // InvalidAccountException for an id removed from the set since the
                                // iteration began.
                                LogUtil.infoDebug(logger, "Ignoring invalid account " + accountId, t);
                            }
                            moveNext();
                        }
                    }
                    return _next;
                }
                @Override
                public boolean hasNext() {
                    return getNext() != null;
                }
                @Override
                public AccountConfig next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    AccountConfig next = _next;
                    moveNext();
                    _next = null;
                    return next;
                }
                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }
    }

    /**
     * A view over the live proxy settings. Host, port, user and non-proxy hosts come from the
     * container properties, and the password is decrypted on each call. isProxyEnabled reflects
     * the proxySet system property written by setupProxy.
     */
    public class ProxyConfig {

        private final static String NON_PROXY_HOSTS_DELIMITER = "|";

        public boolean isProxyEnabled() {
             return Boolean.valueOf(System.getProperty(SYS_PROXY_SET));
        }

        public boolean isAuthenticationEnabled() {
            return StringUtil.isNotBlank(getProxyUser());
        }

        public String getProxyHost() {
            return _containerProperties.getProperty(KEY_CONTAINER_PROXY_HOST);
        }

        public String getProxyPort() {
            return _containerProperties.getProperty(KEY_CONTAINER_PROXY_PORT);
        }

        public String getProxyUser() {
            return _containerProperties.getProperty(KEY_CONTAINER_PROXY_USER);
        }

        public String getProxyPassword() {
            return decryptProxyPassword();
        }

        public String getNonProxyHostsString() {
            return _containerProperties.getProperty(KEY_CONTAINER_NON_PROXY_HOSTS);
        }

        public Iterable<String> getNonProxyHosts() {
            // Splits on '|', the http.nonProxyHosts format, so hostA|*.internal gives two entries;
            // a blank value gives an empty list.
            String nonProxyHostsString = getNonProxyHostsString();
            return StringUtil.isBlank(nonProxyHostsString) ?
                    Collections.<String>emptyList() :
                    Arrays.asList(StringUtil.fastSplit(NON_PROXY_HOSTS_DELIMITER, nonProxyHostsString));
        }
    }

    public boolean isReferencesDataFromObjTagEnabled() {
        return getBooleanContainerProperty(ContainerProperty.USE_REFERENCES_FROM_OBJECT_TAG_ENABLED.getKey(), Boolean.FALSE);
    }

    /** Container initialization class, with a highly limited API. */
    public static interface Controller {
        /**
         * Configures the {@link ContainerConfig} using the given {@link Handler} log handler from among other handlers.
         * 
         *  @param handler the {@link Handler} log handler with which to configure the {@link ContainerConfig}.
         */
        public void setupContainerLogging(Handler handler);

        /**
         * Atomically sets the status in this container by verifying that it's the expected oldStatus.
         * 
         * @param oldStatus the old {@link ContainerStatus} to use to determine whether the current status is consistent with expectations.
         * @param newStatus the proposed new {@link ContainerStatus} to assign to this container.
         * @return
         *      {@code false} if the current status does not match the assumed oldStatus.
         *      {@code true} if the current status matches the assumed oldStatus.
         */
        public boolean setStatus(ContainerStatus oldStatus, ContainerStatus newStatus);

        /**
         * Sets the shutdown reason, unless one has already been set.
         * 
         * @param reason the shutdown reason
         */
        public void setShutdownReason(String reason);

        /**
         * Casts an indication that the container shall restart.
         * 
         * @return
         *      {@code true} if the restarting status was assigned.
         *      {@code false} if a restart is already in progress.
         */
        public boolean beginRestart();

        /**
         * The complement to {@link #beginRestart()}, clears the restarting status.
         */
        public void endRestart();

        /**
         * Sets a new build number for the {@link ContainerConfig}.
         * 
         * @param newBuildNumber the new build number with which to associate this {@link ContainerConfig}.
         */
        public void setNewBuildNumber(String newBuildNumber, String newEffectiveBuildNumber);

        /**
         * Removes an {@link AccountConfig} from the list of currently configured {@link AccountConfig}s.
         * 
         * @param oldAccountConfig the {@link AccountConfig} to remove from the set of currently configured {@link AccountConfig}s.
         * @return {@code boolean} reflecting whether the {@link AccountConfig} was indeed removed, or in the alternative
         *         was not present among the current set of configured {@link AccountConfig}s.
         */
        public boolean removeAccountConfig(AccountConfig oldAccountConfig);

        /**
         * Returns an {@link ProgressIterable} of the {@link WorkHandler}s configured in the {@link ContainerConfig}.
         * 
         * @return an {@link ProgressIterable} of the {@link WorkHandler}s configured in the {@link ContainerConfig}.
         */
        public ProgressIterable<WorkHandler> getWorkHandlers();

        /**
         * Returns an {@link ProgressIterable} of the {@link ReportHandler}s configured in the {@link ContainerConfig}.
         * 
         * @return an {@link ProgressIterable} of the {@link ReportHandler}s configured in the {@link ContainerConfig}.
         */
        public ProgressIterable<ReportHandler> getReportHandlers();

        /**
         * Sets the initialized flag of the given {@link AccountConfig}.
         * 
         * @param accountConfig the {@link AccountConfig} whose initialized flag is to be set.
         */
        public void setAccountConfigInitialized(AccountConfig accountConfig);

        /**
         * Returns the PasswordAuthentication for the container.
         *
         * @return a {@link PasswordAuthentication} for the container.
         */
        public PasswordAuthentication getProxyAuthentication();
    }

    /**
     * Logs nothing itself; its only job is to make close wait. close flushes the wrapped handler
     * and then waits on a one-shot latch that setStatus releases on STOPPED, after which every
     * close returns at once.
     */
    private static final class ShutdownBlockHandler extends java.util.logging.Handler {
        private final CountDownLatch _allowClose = new CountDownLatch(1);
        private final Handler _realHandler;
        private ShutdownBlockHandler(Handler realHandler) {
            _realHandler = realHandler;
        }

        public void allowClose() {
            _allowClose.countDown();
        }

        /**
         * Rejects every record and reports level OFF, so it never changes log output.
         */
        public boolean isLoggable(LogRecord rec) { return false; }
        public void flush() {}

        // to not impact log output in any way
        public void publish(LogRecord record) {}
        public Level getLevel() { return Level.OFF; }

        public void close() {
            try {
                // flush out data first
                if (_realHandler != null) {
                    _realHandler.flush();
                }

                // now wait until the log is allowed to be closed
                _allowClose.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns without waiting any further.
                Thread.currentThread().interrupt();
            }
        }
    }
}
