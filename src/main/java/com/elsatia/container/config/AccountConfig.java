/*
 * Builds and holds one account's configuration inside the container: resolves its shared, local
 * and archive directories, loads conf/start.properties, conf/account.properties, conf/account.id
 * and the KMS settings from the conf directory, and derives persistence, time zone, purge and
 * latency settings from them. The constructor order matters because later loaders read fields set
 * earlier, such as the conf directory and the account properties. Property edits go through
 * setAccountProperties or replaceAccountProperties, which reload the shared Properties object,
 * recompute the derived volatile fields, refresh quotas and notify the container. The crypto
 * context is built lazily and cached until forceCryptoContextReload clears it, and static
 * factories build the normal, deleted and test variants.
 */
package com.elsatia.container.config;

import com.elsatia.container.config.ContainerCryptoUtil.CryptoContext;
import com.elsatia.container.config.ContainerCryptoUtil.KeystoreCryptoContext;
import com.elsatia.container.config.management.AccountConfigMXBean;
import com.elsatia.container.config.management.ManagementUtil;
import com.elsatia.container.config.quota.DataArchivingEnabledQuota;
import com.elsatia.container.config.quota.QuotaManager;
import com.elsatia.container.util.ContainerMgmtFunctions;
import com.elsatia.model.event.AuditLogAction;
import com.elsatia.model.event.AuditLogLevel;
import com.elsatia.model.event.AuditLogModifier;
import com.elsatia.model.platform.AccountResourceType;
import com.elsatia.queue.LimitedStorageQueue;
import com.elsatia.queue.StorageQueue;
import com.elsatia.util.CollectionUtil;
import com.elsatia.util.FileUtil;
import com.elsatia.util.NumberUtil;
import com.elsatia.util.PropertyUtil;
import com.elsatia.util.StringUtil;
import com.elsatia.util.URLUtil;
import com.elsatia.util.management.Service;
import com.elsatia.util.management.ServiceRegistry;
import com.elsatia.vault.VaultClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.resource.Representation;

public class AccountConfig implements AccountConfigMXBean {
    /**
     * Sentinel for "no threshold configured"; the loader treats an account value equal to it as
     * unset and falls through to the container value, which uses the same sentinel as its own
     * default.
     */
    private static final long LOW_LATENCY_WARN_THRESHOLD_DISABLED_VALUE = -1L;

    private static final Logger logger = Logger.getLogger("com.elsatia.container.config");

    private static final String DEFAULT_DATA_DIRECTORY = "data";
    private static final String DEFAULT_PROCESS_DIRECTORY = "process";

    public static final String DEFAULT_TEMP_DATA_DIRECTORY = "tmpdata";
    public static final String DEFAULT_EXECUTION_DIRECTORY = "execution";
    public static final String DEFAULT_SETTINGS_DIRECTORY = "settings";
    public static final String DEFAULT_ATOM_SETTINGS_DIRECTORY = "atom";
    public static final String DEFAULT_SETTINGS_TEST_DIRECTORY = "settings-test";
    private static final String MANUAL_DEPLOY_DIRECTORY = "processes";
    public static final String CACHED_SCRIPTS_DIRECTORY = "cached_scripts";
    private static final String DEFAULT_COMPONENT_DIRECTORY = "component";
    private static final String DEFAULT_COUNTERS_DIRECTORY = "counter";
    private static final String DEFAULT_CONTROLID_DIRECTORY = "controlid";
    public static final String DEFAULT_PLUGINS_DIRECTORY = "plugins";
    private static final String DEFAULT_DOCCACHE_DIRECTORY = "doccache";
    private static final String DEFAULT_AS2_DIRECTORY = "as2";
    public static final String DEFAULT_RESOURCES_DIRECTORY = "resources";
    private static final String DEFAULT_MLLP_DIRECTORY = "mllp";
    private static final String DEFAULT_OFTP_DIRECTORY = "oftp";
    private static final String DEFAULT_AUTH_DIRECTORY = "auth";

    /**
     * Relative resource paths shared by getResourceDeployDirectory and its inverse
     * getResourceTypeForDeployDirectory, so each pair must map one to one; for example COMPONENT
     * maps to "resources" joined with "component" by FileUtil.makePathString.
     */
    private static final String DEFAULT_RESOURCE_COMPONENT_PATH = FileUtil.makePathString(
            DEFAULT_RESOURCES_DIRECTORY, DEFAULT_COMPONENT_DIRECTORY);
	private static final String DEFAULT_RESOURCE_CERTIFICATE_PATH = FileUtil.makePathString(DEFAULT_RESOURCES_DIRECTORY,
			"certificate");
	private static final String DEFAULT_RESOURCE_PROCESS_ROUTE_PATH = FileUtil.makePathString(
			DEFAULT_RESOURCES_DIRECTORY, "processroute");
    public static final String DEFAULT_RESOURCE_CUSTOM_LIBRARY_PATH = FileUtil.makePathString(DEFAULT_RESOURCES_DIRECTORY,
            "customlibrary");

    private static final String ACCOUNT_PROPERTIES_FILENAME = "account.properties";
    protected static final String ACCOUNT_SEGMENT = "account";

    /**
     * Text before the first separator is the platform account, so "A1.dev" gives platform id "A1",
     * and "A1.dev.x" also gives "A1".
     */
    private static final String VIRTUAL_ACCOUNT_SEPARATOR = ".";

    public static final String MANAGEMENT_DOMAIN = "com.elsatia.account.services";

    /**
     * Fallback quotas handed to QuotaManager.getQuota when the account has no quota of its own:
     * archiving defaults to off on multitenant containers and on for single-tenant ones.
     */
    private static final DataArchivingEnabledQuota DEFAULT_MULTITENANT_DATA_ARCHIVING_QUOTA =
            new DataArchivingEnabledQuota(false);
    private static final DataArchivingEnabledQuota DEFAULT_SINGLETENANT_DATA_ARCHIVING_QUOTA =
            new DataArchivingEnabledQuota(true);

    private final ContainerConfig _containerConfig;

    private final String _accountId;
    private final String _platformAccountId;
    private final String _managementPrefix;

    private final File _accountDir;
    private final File _localAccountDir;
    private final String _effectiveContainerId;
    /**
     * Volatile because reloadAccountProperties reassigns it while other threads may be reading it.
     */
    private volatile String _effectiveContainerName;
    private volatile String _defaultTimeZoneId;

    private final File _confDir;
    private final File _dataDir;
    private final File _tmpDataDir;
    private final File _processDir;
    private final File _executionDir;
    private final File _baseMessageDir;
    private final File _tmpDir;
    private final File _workDir;
    private final File _countersDir;
    private final File _controlIdDir;
    private final File _logDir;
    private final File _docCacheDir;
    private final File _pluginsDir;
    private final File _authTokenDir;
    private final File _archiveDataDir;

    private final PersistenceConfig _defaultPersistenceConfig;
    private final PersistenceConfig _defaultMemPersistenceConfig;

    /**
     * These volatile fields are recomputed together by initializeAccountPropertyDependentFields on
     * every property reload, so readers see each new value without locking.
     */
    private volatile long _lowLatencyProcElapsedWarnThreshold;
    private volatile boolean _purgeImmediately;

    /**
     * The reference is final but the Properties content is changed in place by
     * ContainerConfig.setProperties, replaceAllProperties and reloadProperties.
     */
    private final Properties _startProperties;
    private final Properties _accountProperties;

    private final ConfigRegistry _configRegistry;
    private final ServiceRegistry _serviceRegistry;

    private volatile boolean _initialized;

    /**
     * Null when no KMS settings were found; useKMS also treats an empty set as off.
     */
    private Properties _kmsProperties;

    private VaultClient _vaultClient;
    private VaultClient _customVaultClient;

    /**
     * Assigned only when KMS properties exist and VaultUtil.loadDataKeys succeeds; on an
     * IOException the previous map, possibly null, stays in place.
     */
    private SortedMap<Long, String> _dataKeysMap;

    /**
     * One bounded queue per message queue id, created on first request by
     * getMessageStorageBatchQueue and kept for the life of this config.
     */
    private final ConcurrentMap<String, StorageQueue<Representation>> _storageBatchQueues = new ConcurrentHashMap<>();

    /**
     * Holds null until getCryptoContext first loads a context; forceCryptoContextReload resets it
     * to null.
     */
    private final AtomicReference<CryptoContext> _cryptoContext = new AtomicReference<>();

    /**
     * Every directory field is derived from _accountDir, so it is resolved first; _confDir must be
     * set before the loaders that read account.id, start.properties, account.properties and the
     * KMS files, and _accountProperties must be loaded before the container name, archive
     * directory and derived fields. The persistence configs need _dataDir and _localAccountDir,
     * since hasLocalStorage reads the latter.
     */
    private AccountConfig(ContainerConfig containerConfig, String accountId, Properties initProps) {
        _containerConfig = containerConfig;
        _accountId = accountId;
        if (accountId.contains(VIRTUAL_ACCOUNT_SEPARATOR)) {
            _platformAccountId = accountId.substring(0, accountId.indexOf(VIRTUAL_ACCOUNT_SEPARATOR));
        } else {
            _platformAccountId = accountId;
        }
        // Management names become "com.elsatia.account.services:accountId=A1,type=" plus the service
        // name. A comma or equals sign in the account id would change the name's key list.
        _managementPrefix = MANAGEMENT_DOMAIN + ":accountId=" + _accountId + ",type=";

        _accountDir = loadAccountDir();
        _localAccountDir = loadLocalAccountDir(_containerConfig, _accountId);
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Account dir for account " + accountId + " is " + _accountDir);
        }
        _confDir = new File(_accountDir, "conf");
        _dataDir = new File(_accountDir, DEFAULT_DATA_DIRECTORY);
        _tmpDataDir = new File(_accountDir, DEFAULT_TEMP_DATA_DIRECTORY);
        _processDir = new File(_accountDir, DEFAULT_PROCESS_DIRECTORY);
        _executionDir = new File(_accountDir, DEFAULT_EXECUTION_DIRECTORY);
        _baseMessageDir = new File(_accountDir, "message");
        _tmpDir = new File(_accountDir, "tmp");
        _workDir = new File(_accountDir, "work");
        _countersDir = new File(_accountDir, DEFAULT_COUNTERS_DIRECTORY);
        _controlIdDir = new File(_accountDir, DEFAULT_CONTROLID_DIRECTORY);
        _logDir = new File(_accountDir, "logs");
        _pluginsDir = new File(_accountDir, DEFAULT_PLUGINS_DIRECTORY);
        _docCacheDir = new File(_accountDir, DEFAULT_DOCCACHE_DIRECTORY);
        _authTokenDir = new File(_accountDir, DEFAULT_AUTH_DIRECTORY);

        // Reads conf/account.id, so it has to run after _confDir is assigned above; being final,
        // this value is not refreshed by reloadAccountProperties.
        _effectiveContainerId = loadEffectiveContainerId();
        // The base loader ignores initProps; only the test and deleted subclasses use it, as
        // defaults for an in-memory Properties.
        _startProperties = loadStartProperties(initProps);
        _accountProperties = loadAccountProperties();
        _effectiveContainerName = loadEffectiveContainerName();

        // Depends on _accountProperties, which is why it follows loadAccountProperties.
        _archiveDataDir = loadArchiveDataDir();

        _defaultPersistenceConfig = loadDefaultPersistenceConfig(PersistenceConfigType.DEFAULT);
        _defaultMemPersistenceConfig = loadDefaultPersistenceConfig(PersistenceConfigType.MEMORY);

        // Both registries are named from toString, giving "Account[A1]" for account A1.
        _configRegistry = new ConfigRegistry(toString());
        _serviceRegistry = createRegistry();

        // KMS data keys load before the derived fields; the crypto context itself is not built
        // here but on the first getCryptoContext call.
        initializeKMS();
        initializeAccountPropertyDependentFields();
    }

    /**
     * Shared by the constructor and reloadAccountProperties, so every value that depends on
     * account properties is recomputed in one place.
     */
    private void initializeAccountPropertyDependentFields() {
        _lowLatencyProcElapsedWarnThreshold = loadLowLatencyProcElapsedWarnThreshold();
        _purgeImmediately = loadPurgeImmediately();
        _defaultTimeZoneId = loadDefaultTimeZoneId();

    }

    // account value wins; falls back to the container value when the account leaves it disabled
    protected long loadLowLatencyProcElapsedWarnThreshold() {
        // Example: with no account entry the value is -1, so the container value is used, and that
        // too defaults to -1; an account value of 500 is returned as is, while an explicit -1
        // counts as unset.
        long valueFromAcctProps = PropertyUtil.getLongProperty(_accountProperties, AccountProperty.LOWLATENCY_WARN_THRESHOLD.getKey(), LOW_LATENCY_WARN_THRESHOLD_DISABLED_VALUE);
        if (LOW_LATENCY_WARN_THRESHOLD_DISABLED_VALUE == valueFromAcctProps) {
            return _containerConfig.getLongContainerProperty(AccountProperty.LOWLATENCY_WARN_THRESHOLD.getKey(), LOW_LATENCY_WARN_THRESHOLD_DISABLED_VALUE);
        }

        return valueFromAcctProps;
    }

    /**
     * A blank account schedule time zone falls back to the container's time zone id; the result is
     * cached in _defaultTimeZoneId and recomputed on reload.
     */
    protected String loadDefaultTimeZoneId() {
        String defaultTimeZoneId = getAccountProperty(AccountProperty.DEFAULT_SCHEDULE_TIMEZONE.getKey());
        if (StringUtil.isBlank(defaultTimeZoneId)) {
            defaultTimeZoneId = _containerConfig.getTimeZoneId();
        }
        return defaultTimeZoneId;
    }

    public boolean isMutable() {
        return _containerConfig.isMutable();
    }

    public boolean isInitialized() {
        return _initialized;
    }

    /**
     * Package-private; the deleted and test subclasses call it from their constructors so they
     * count as initialized at once.
     */
    void setInitialized() {
        _initialized = true;
    }

    protected void checkMutability() {
        _containerConfig.checkMutability();
    }

    /**
     * Wraps the arguments in an AuditLogEvent whose source is this account and fires it through
     * the container's audit log event manager.
     */
    public void addAuditLog(String message, AuditLogLevel level, String type, AuditLogAction action,
                            AuditLogModifier modifier, Map<String, String> properties) {
        getContainerConfig().getAuditLogEventManager().fireEvent(
                new AuditLogEvent(this, message, level, type, action, modifier, properties));
    }

    /**
     * Precedence: the accountDir system property wins and must be absolute, otherwise
     * IllegalArgumentException is thrown; a single-tenant container uses its base directory; a
     * multitenant container running as one specific account uses the working directory; any other
     * case uses the container's directory for this account id.
     */
    private File loadAccountDir() {
        String sysAccountDir = System.getProperty("com.elsatia.container.accountDir");
        if (!StringUtil.isBlank(sysAccountDir)) {
            File dir = new File(sysAccountDir);
            if (!dir.isAbsolute()) {
                throw new IllegalArgumentException("com.elsatia.container.accountDir must be absolute");
            }

            return dir;
        }

        if (!_containerConfig.isMultiTenant()) {
            return _containerConfig.getBaseDirectory();
        }

        if (_containerConfig.isRunningAsSingleSpecificAccount()) {
            return FileUtil.WORKING_DIR;
        }

        return _containerConfig.getAccountDirectory(_accountId);
    }

    /**
     * Static so that createAccountDirectories can resolve the same path without an instance.
     * Returns null when the container has no local storage, and that null is what makes
     * hasLocalStorage false. The system property override applies to any account id.
     */
    private static File loadLocalAccountDir(ContainerConfig containerConfig, String accountId) {
        if (!containerConfig.hasLocalStorage()) {
            return null;
        }

        String sysLocalAccountDir = System.getProperty("com.elsatia.container.localAccountDir");
        if (!StringUtil.isBlank(sysLocalAccountDir)) {
            File dir = new File(sysLocalAccountDir);
            if (!dir.isAbsolute()) {
                throw new IllegalArgumentException("com.elsatia.container.localAccountDir must be absolute");
            }
            return dir;
        }

        return getLocalAccountDirectory(containerConfig, accountId);
    }

    /**
     * Returns a directory only when the container enables archiving, the account property is true
     * (default true single-tenant, false multitenant) and the account's quota allows it; otherwise
     * null, which disables archiving for this account.
     */
    private File loadArchiveDataDir() {
        if (isContainerDataArchivingEnabled(_containerConfig)) {
            boolean acctDataArchivingEnabled = PropertyUtil.getBooleanProperty(
                    _accountProperties,
                    "com.elsatia.container.account.archive.data",
                    !_containerConfig.isMultiTenant()); // default to true on singletenant, false on multitenant

            if (acctDataArchivingEnabled && isArchvingAllowedForAccount(_containerConfig, _accountId)) {
                return determineArchiveDataDir(_containerConfig, _accountId);
            }
        }

        return null;
    }

    /**
     * With no QuotaManager for the container, archiving is refused. The returned quota is cast to
     * DataArchivingEnabledQuota, so the quota registered for this account must be of that type.
     */
    public static boolean isArchvingAllowedForAccount(ContainerConfig containerConfig, String accountId) {
        QuotaManager qmgr = QuotaManager.getInstance(containerConfig);
        if (qmgr != null) {
            DataArchivingEnabledQuota archiveQuota = (DataArchivingEnabledQuota) qmgr.getQuota(accountId,
                    containerConfig.isMultiTenant() ? DEFAULT_MULTITENANT_DATA_ARCHIVING_QUOTA :
                            DEFAULT_SINGLETENANT_DATA_ARCHIVING_QUOTA);
            return archiveQuota.getLimit();
        } else {
            return false;
        }
    }

    /**
     * Both conditions are required: a base archive directory must be configured and the container
     * property must be true, which defaults to false.
     */
    public static boolean isContainerDataArchivingEnabled(ContainerConfig containerConfig) {
        return containerConfig.getBaseArchiveDir() != null && containerConfig.getBooleanContainerProperty(
                "com.elsatia.container.account.archive.data", false);
    }

    /**
     * Single-tenant gives <base>/data; multitenant gives <base>/<accountId>/data, for example
     * <base>/A1/data. Each level is created with FileUtil.ensureDir, and any FileNotFoundException
     * is logged as a warning and turned into a null result instead of being thrown.
     */
    public static File determineArchiveDataDir(ContainerConfig containerConfig, String accountId) {
        File baseArchiveDir = containerConfig.getBaseArchiveDir();
        if (baseArchiveDir != null) {
            try {
                FileUtil.ensureDir(baseArchiveDir);
            } catch (FileNotFoundException e) {
                logger.log(Level.WARNING, "Archive directory (" + baseArchiveDir + ") for account " + accountId +
                        " is not readable.", e);

                return null;
            }

            if (!containerConfig.isMultiTenant()) {
                File dataArchiveDir = FileUtil.makePath(baseArchiveDir, DEFAULT_DATA_DIRECTORY);
                try {
                    FileUtil.ensureDir(dataArchiveDir);
                    return dataArchiveDir;
                } catch (FileNotFoundException e) {
                    logger.log(Level.WARNING,
                            "Error accessing data archive directory - " + dataArchiveDir.getAbsolutePath(), e);
                    return null;
                }
            } else {
                File accountArchiveDir = FileUtil.makePath(baseArchiveDir, accountId, DEFAULT_DATA_DIRECTORY);
                try {
                    FileUtil.ensureDir(accountArchiveDir);
                    return accountArchiveDir;
                } catch (FileNotFoundException e) {
                    logger.log(Level.WARNING,
                            "Error accessing account archive directory - " + accountArchiveDir.getAbsolutePath(),
                            e);
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Single-tenant accounts share the container's crypto context. Multitenant accounts start from
     * their keystore context and, when a vault client has been set, wrap it in a vault context
     * built on that keystore context, which relies on the keystore loader returning a
     * KeystoreCryptoContext.
     */
    protected CryptoContext loadCryptoContext() {
        if (!_containerConfig.isMultiTenant()) {
            return _containerConfig.getCryptoContext();
        }
        CryptoContext cryptoContext = ContainerCryptoUtil.loadAccountKeystoreCryptoContext(this);
        if (_vaultClient != null) {
            cryptoContext = ContainerCryptoUtil.loadAccountVaultCryptoContext(this,
                    (KeystoreCryptoContext) cryptoContext, _vaultClient, _customVaultClient);
        }
        return cryptoContext;
    }

    /**
     * True only when KMS properties were loaded and contain at least one entry.
     */
    public boolean useKMS() {
        return _kmsProperties != null && !_kmsProperties.isEmpty();
    }

    /**
     * Only multitenant accounts may override the id, through the effective container id key in
     * conf/account.id as written by saveAccountIdProperties; a missing file entry or a blank value
     * falls back to the container identifier.
     */
    private String loadEffectiveContainerId() {
        if (_containerConfig.isMultiTenant()) {
            Properties props = ContainerConfig.loadProperties(new File(_confDir, "account.id"), null);
            String effectiveContainerId = StringUtil.trimToNull(props.getProperty(AccountProperty.EFFECTIVE_CONTAINERID.getKey()));
            if (effectiveContainerId != null) {
                return effectiveContainerId;
            }
        }
        return _containerConfig.getContainerIdentifier();
    }

    /**
     * Multitenant accounts may rename the effective container through the NAME account property;
     * blank values fall back to the container name, and the name is recomputed on every reload.
     */
    protected String loadEffectiveContainerName() {
        if (_containerConfig.isMultiTenant()) {
            String effectiveContainerName = StringUtil.trimToNull(_accountProperties.getProperty(AccountProperty.NAME.getKey()));
            if (effectiveContainerName != null) {
                return effectiveContainerName;
            }
        }
        return _containerConfig.getContainerName();
    }

    /**
     * Reads conf/start.properties as UTF-8; the initProps argument exists for subclasses that
     * build start properties in memory.
     */
    protected Properties loadStartProperties(Properties initProps) {
        return ContainerConfig.loadProperties(new File(_confDir, "start.properties"), null, StandardCharsets.UTF_8);
    }

    protected Properties loadAccountProperties() {
        return ContainerConfig.loadProperties(new File(_confDir, ACCOUNT_PROPERTIES_FILENAME), null);
    }

    /**
     * Final and public so the constructor and forceCryptoContextReload share one path: KMS
     * settings are reread from the conf directory before the data keys that depend on them.
     */
    public final void initializeKMS() {
        _kmsProperties = VaultUtil.loadKmsProperties(_confDir);
        initializeDataKeys();
    }

    /**
     * When no KMS settings exist the data key map is left unchanged; a load failure is logged at
     * SEVERE rather than thrown, so construction and reloads continue.
     */
    public final void initializeDataKeys() {
        if (_kmsProperties != null) {

            try {
                _dataKeysMap = VaultUtil.loadDataKeys(this);
            } catch (IOException e) {
                logger.log(Level.SEVERE, String.format("Error loading datakeys for account: %s", this.getAccountId()), e);
            }
        }
    }

    /**
     * Three cases: in STAND_ALONE maintenance mode a full config uses the shared data directory in
     * both roles; without local storage a simple config uses the shared data directory alone;
     * otherwise a full config pairs the local data directory with the shared one. The document
     * sharing and sync flags always come from the container.
     */
    protected PersistenceConfig loadDefaultPersistenceConfig(PersistenceConfigType type) {
        boolean useAtomicDocumentSharingOnlyOnWindows = _containerConfig.isUseAtomicDocumentSharingOnlyOnWindows();
        boolean disableSyncOnDocumentClose = _containerConfig.isDisableSyncOnDocumentClose();

        if (_containerConfig.getMaintenanceMode() == ContainerConfig.MaintenanceMode.STAND_ALONE) {
            return new FullPersistenceConfig(type, _dataDir, _dataDir,
                    PersistenceHoldability.DEFAULT, SimplePersistenceConfig.USE_DEFAULT_MEM_CACHE_LIMIT, _containerConfig.getDataDirNestLevel(),
                    useAtomicDocumentSharingOnlyOnWindows, disableSyncOnDocumentClose);
        }

        if (!hasLocalStorage()) {
            return new SimplePersistenceConfig(type, _dataDir,
                    _containerConfig.getDataDirNestLevel(),
                    useAtomicDocumentSharingOnlyOnWindows,
                    disableSyncOnDocumentClose);
        }

        return new FullPersistenceConfig(type, getLocalDataDirectory(), _dataDir,
                PersistenceHoldability.DEFAULT, SimplePersistenceConfig.USE_DEFAULT_MEM_CACHE_LIMIT,
                _containerConfig.getDataDirNestLevel(),
                useAtomicDocumentSharingOnlyOnWindows,
                disableSyncOnDocumentClose);
    }

    // called on initialization and if properties change
    protected boolean loadPurgeImmediately() {
        boolean containerPurgeImmediately = _containerConfig.isPurgeImmediately();

        // Single-tenant accounts ignore account.properties here and always follow the container;
        // for a multitenant account with the container value false, an account value of "true"
        // yields true.
        if (!_containerConfig.isMultiTenant()) {
            return containerPurgeImmediately;
        }

        //shortcut to prevent tenants from overriding the setting if the container is configured with it
        if (containerPurgeImmediately) {
            return containerPurgeImmediately;
        }

        // if container is not configured, we allow it to be set for the tenant.
        return PropertyUtil.getBooleanProperty(_accountProperties,
                "com.elsatia.container.purgeImmediately", containerPurgeImmediately);
    }

    public ContainerConfig getContainerConfig() {
        return _containerConfig;
    }

    @Override
    public String getAccountId() {
        return _accountId;
    }

    public String getPlatformAccountId() {
        return _platformAccountId;
    }

    public String getStartProperty(String name) {
        return getStartProperty(name, null);
    }

    public String getStartProperty(String name, String defaultValue) {
        return _startProperties.getProperty(name, defaultValue);
    }

    /**
     * Returns a new HashMap copy with keys and values converted by toString, so edits to the
     * result never reach the stored properties; changes must go through setAccountProperties.
     */
    public Map<String, String> getAccountProperties() {
        Map<String, String> editableProps = new HashMap<String, String>();
        for (Map.Entry<Object, Object> property : _accountProperties.entrySet()) {
            editableProps.put(property.getKey().toString(), property.getValue().toString());
        }
        return editableProps;
    }

    public String getAccountProperty(String name) {
        return getAccountProperty(name, null);
    }

    public String getAccountProperty(String name, String defaultValue) {
        return _accountProperties.getProperty(name, defaultValue);
    }

    /**
     * The typed getters pass null for an absent property so NumberUtil applies the caller's
     * default; parsing rules are those of NumberUtil.
     */
    public int getIntAccountProperty(String name, int defaultValue) {
        return NumberUtil.toInteger(getAccountProperty(name, null), defaultValue);
    }

    public long getLongAccountProperty(String name, long defaultValue) {
        return NumberUtil.toLong(getAccountProperty(name, null), defaultValue);
    }

    public double getDoubleAccountProperty(String name, double defaultValue) {
        return NumberUtil.toDouble(getAccountProperty(name, null), defaultValue);
    }

    public boolean getBooleanAccountProperty(String name, boolean defaultValue) {
        return NumberUtil.toBoolean(getAccountProperty(name, null), defaultValue);
    }

    public <E extends Enum<E>> E getEnumAccountProperty(String name, Class<E> enumClass, E defaultValue) {
        return NumberUtil.toEnum(enumClass, getAccountProperty(name, null), defaultValue);
    }

    /**
     * A single-entry wrapper, so it also runs the mutability check and a full reload of every
     * derived field.
     */
    public void setAccountProperty(String name, String value, String comment) {
        setAccountProperties(Collections.singletonMap(name, value), comment);
    }

    /**
     * Mutability is checked before the property store is touched, and the reload afterwards
     * recomputes derived fields, refreshes quotas and notifies the container just as
     * setAccountProperties does.
     */
    public void replaceAccountProperties(Map<?, ?> newProps, String comment) {
        checkMutability();
        ContainerConfig.replaceAllProperties(newProps, comment, _accountProperties);
        reloadAccountProperties();
    }

    public void setAccountProperties(Map<?, ?> newProps, String comment) {
        checkMutability();
        ContainerConfig.setProperties(newProps, comment, _accountProperties);
        reloadAccountProperties();
    }

    /**
     * Serializes the KMS properties into memory and returns them as a fresh stream; it needs
     * loaded KMS properties, so callers check useKMS first.
     */
    public InputStream getKMSPropertiesAsInputStream() throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        _kmsProperties.store(output, null);

        return new ByteArrayInputStream(output.toByteArray());
    }

    public void shutdownVaultClient() {
        if (_vaultClient != null) {
            _vaultClient.shutdown(0);
        }
    }

    /**
     * Setting a client does not reset a cached crypto context; forceCryptoContextReload is needed
     * for a later getCryptoContext to use it.
     */
    public void setVaultClient(VaultClient vaultClient) {
        this._vaultClient = vaultClient;
    }

    public void setCustomVaultClient(VaultClient customVaultClient) {
        this._customVaultClient = customVaultClient;
    }

    public SortedMap<Long, String> getDataKeysMap() {
        return _dataKeysMap;
    }

    /**
     * Runs the control permission check first, so every property edit also requires that
     * permission. The stored Properties are refreshed in place, then the name and derived fields,
     * then the account's quotas, and the container is notified last so listeners see the updated
     * values.
     */
    @Override
    public final void reloadAccountProperties() {
        ManagementUtil.checkControlPermission();
        ContainerConfig.reloadProperties(_accountProperties);
        _effectiveContainerName = loadEffectiveContainerName();
        initializeAccountPropertyDependentFields();

        QuotaManager qmgr = QuotaManager.getInstance(_containerConfig);
        if (qmgr != null) {
            qmgr.reloadAccountQuotas(_accountId);
        }

        _containerConfig.notifyAccountConfigUpdated(this);
    }

    public String getComponentDirectory() {
        return DEFAULT_COMPONENT_DIRECTORY;
    }

    public String getManualDeployDirectory() {
        return MANUAL_DEPLOY_DIRECTORY;
    }

    /**
     * Resolves a relative component directory name against the shared account directory.
     */
    public File toComponentDirectoryFile(String componentDir) {
        return new File(_accountDir, componentDir);
    }

    /**
     * Test mode selects settings-test instead of settings; neither directory is created by
     * createAccountDirectories.
     */
    public File getSettingsDir(boolean testMode) {
        if (testMode) {
            return new File(_accountDir, DEFAULT_SETTINGS_TEST_DIRECTORY);
        } else {
            return new File(_accountDir, DEFAULT_SETTINGS_DIRECTORY);
        }
    }

    public File getAccountDirectory() {
        return _accountDir;
    }

    @Override
    public String getAccountDirectoryPath() {
        return getAccountDirectory().getPath();
    }

    public boolean hasLocalStorage() {
        return _localAccountDir != null;
    }

    public File getLocalAccountDirectory() {
        return _localAccountDir;
    }

    /**
     * Prefers local storage when configured, else the shared account directory.
     */
    public File getLocalOrSharedAccountDirectory() {
        return (_localAccountDir == null) ? _accountDir : _localAccountDir;
    }

    public File getConfDirectory() {
        return _confDir;
    }

    public File getUserLibDirectory() {
        return FileUtil.makePath(getAccountDirectory(), "userlib");
    }

    /**
     * Multitenant accounts get a per-account folder, <localJarDir>/userlib/A1 for account A1;
     * single-tenant uses <localJarDir>/userlib.
     */
    public File getLocalUserLibDirectory() {
        if (_containerConfig.isMultiTenant()) {
            return FileUtil.makePath(_containerConfig.getLocalJarDirectory(), "userlib", _accountId);
        }
        return FileUtil.makePath(_containerConfig.getLocalJarDirectory(), "userlib");
    }

    public File getProcessDirectory() {
        return _processDir;
    }

    public File getDataDirectory() {
        return _dataDir;
    }

    /**
     * Like the other local variants below, this returns null when the container has no local
     * storage, so callers must handle that case.
     */
    public File getLocalDataDirectory() {
        return (!hasLocalStorage()) ? null : new File(_localAccountDir, DEFAULT_DATA_DIRECTORY);
    }

    public File getTempDataDirectory() {
        return _tmpDataDir;
    }

    public File getLocalTempDataDirectory() {
        return (!hasLocalStorage()) ? null : new File(_localAccountDir, DEFAULT_TEMP_DATA_DIRECTORY);
    }

    public File getExecutionDirectory() {
        return _executionDir;
    }

    public File getBaseMessageDirectory() {
        return _baseMessageDir;
    }

    public File getTmpDirectory() {
        return _tmpDir;
    }

    public File getLocalTmpDirectory() {
        return (!hasLocalStorage()) ? null : new File(_localAccountDir, "tmp");
    }

    public File getWorkDirectory() {
        return _workDir;
    }

    public File getCountersDirectory() {
        return _countersDir;
    }

    public File getControlIdDir() {
        return _controlIdDir;
    }

    public File getAuthTokenDirectory() {
        return _authTokenDir;
    }

    public File getLogsDirectory() {
        return _logDir;
    }

    public File getDocCacheDirectory() {
        return _docCacheDir;
    }

    public File getLocalDocCacheDirectory() {
        return (!hasLocalStorage()) ? null : new File(_localAccountDir, DEFAULT_DOCCACHE_DIRECTORY);
    }

    public File getLocalScriptCacheDirectory() {
        return (!hasLocalStorage()) ? null : new File(_localAccountDir, CACHED_SCRIPTS_DIRECTORY);
    }

    /**
     * Builds a string path, for example "/acct/cached_scripts" when /acct is the local or shared
     * account directory.
     */
    public String getLocalOrSharedScriptCachePath() {
        return getLocalOrSharedAccountDirectory().getPath() + File.separator + CACHED_SCRIPTS_DIRECTORY;
    }

    /**
     * Protocol logs live under the work directory, for example work/as2; these paths are not
     * created by createAccountDirectories.
     */
    public File getAS2LogDirectory() {
        return new File(_workDir, DEFAULT_AS2_DIRECTORY);
    }

    public File getMLLPLogDirectory() {
        return new File(_workDir, DEFAULT_MLLP_DIRECTORY);
    }

    public File getOFTPLogDirectory() {
        return new File(_workDir, DEFAULT_OFTP_DIRECTORY);
    }

    public File getPluginsDirectory() {
        return _pluginsDir;
    }

    public File getArchiveDataDir() {
        return _archiveDataDir;
    }

    /**
     * Null throws IllegalArgumentException, as does any type without a registered path, so a new
     * resource type needs a case here and a matching branch in getResourceTypeForDeployDirectory.
     */
    public String getResourceDeployDirectory(AccountResourceType type) {
        if (type == null) {
            throw new IllegalArgumentException("Account resource type is null.");
        }
        switch (type) {
            case COMPONENT:
                return DEFAULT_RESOURCE_COMPONENT_PATH;
			case CERTIFICATE:
				return DEFAULT_RESOURCE_CERTIFICATE_PATH;
			case PROCESS_ROUTE:
				return DEFAULT_RESOURCE_PROCESS_ROUTE_PATH;
            case CUSTOM_LIBRARY:
                return DEFAULT_RESOURCE_CUSTOM_LIBRARY_PATH;
			default:
                throw new IllegalArgumentException("Unregistered type " + type + " when attempting to get account resource path.");
        }
    }

    /**
     * Matches by exact string equality, so only the strings produced by getResourceDeployDirectory
     * are accepted; any other spelling throws IllegalArgumentException.
     */
    public AccountResourceType getResourceTypeForDeployDirectory(String dir) {
        if (DEFAULT_RESOURCE_COMPONENT_PATH.equals(dir)) {
            return AccountResourceType.COMPONENT;
		} else if (DEFAULT_RESOURCE_CERTIFICATE_PATH.equals(dir)) {
			return AccountResourceType.CERTIFICATE;
		} else if (DEFAULT_RESOURCE_PROCESS_ROUTE_PATH.equals(dir)) {
			return AccountResourceType.PROCESS_ROUTE;
        } else if (DEFAULT_RESOURCE_CUSTOM_LIBRARY_PATH.equals(dir)) {
            return AccountResourceType.CUSTOM_LIBRARY;
        } else {
            throw new IllegalArgumentException("Given path is not a resource path: " + dir);
        }
    }

    public String getEffectiveContainerIdentifier() {
        return _effectiveContainerId;
    }

    public String getEffectiveContainerName() {
        return _effectiveContainerName;
    }

    /**
     * Joins the container URL, the "account" segment and the account id.
     */
    public String getContainerAccountUrl() {
        return URLUtil.makeUrlString(_containerConfig.getContainerUrl(), ACCOUNT_SEGMENT, getAccountId());
    }

    public boolean isPurgeImmediately() {
        return _purgeImmediately;
    }

    public long getLowLatencyProcessElapsedWarnThreshold() {
        return _lowLatencyProcElapsedWarnThreshold;
    }

    public PersistenceConfig getDefaultPersistenceConfig() {
        return _defaultPersistenceConfig;
    }

    public PersistenceConfig getDefaultMemoryPersistenceConfig() {
        return _defaultMemPersistenceConfig;
    }

    /**
     * KMS and data keys are reloaded before the cache is cleared, so the context rebuilt by the
     * next getCryptoContext call sees the new keys.
     */
    public final void forceCryptoContextReload() {
        initializeKMS();
        _cryptoContext.set(null);
    }

    /**
     * Lazy and lock-free: concurrent first callers may each build a context, and the value
     * returned by CollectionUtil.putIfAbsent is used; a null from it is reported as
     * IllegalStateException.
     */
    public CryptoContext getCryptoContext() {
        CryptoContext cc = _cryptoContext.get();
        if (cc == null) {
            cc = CollectionUtil.putIfAbsent(_cryptoContext, loadCryptoContext());
            if (cc == null) {
                throw new IllegalStateException("failed setting crypto context");
            }
        }
        return cc;
    }

    /**
     * Queues are created on demand with capacity ContainerConfig.MAX_STORAGE_MESSAGE_QUEUE_SIZE;
     * under a race a spare queue may be built, but the one that putIfAbsent returns is used.
     */
    public StorageQueue<Representation> getMessageStorageBatchQueue(String msgQueueId) {
        StorageQueue<Representation> queue = _storageBatchQueues.get(msgQueueId);
        if (queue == null) {
            queue = CollectionUtil.putIfAbsent(_storageBatchQueues, msgQueueId,
                    new LimitedStorageQueue(ContainerConfig.MAX_STORAGE_MESSAGE_QUEUE_SIZE));
        }
        return queue;
    }

    /**
     * The registry resolves the config through the factory with this account as context.
     */
    public Config getConfig(ConfigRegistry.Factory factory) {
        return _configRegistry.get(factory, this);
    }

    @Override
    public ConfigRegistry getConfigRegistry() {
        return _configRegistry;
    }

    void clearConfigRegistry() {
        _configRegistry.clear();
    }

    public Service getService(String serviceName) {
        return _serviceRegistry.get(serviceName);
    }

    public Service getService(ServiceRegistry.Factory factory) {
        return _serviceRegistry.get(factory, this);
    }

    @Override
    public ServiceRegistry getServiceRegistry() {
        return _serviceRegistry;
    }

    /**
     * Registration only happens when the container enables management services; the name gets this
     * account's management prefix.
     */
    public void registerManagementService(String serviceName, Object managementService) {
        if (getContainerConfig().doRegisterManagementServices()) {
            ManagementUtil.registerContainerService(getManagementServiceName(serviceName), managementService);
        }
    }

    @Override
    public String getManagementServiceName(String serviceName) {
        return _managementPrefix + serviceName;
    }

    /**
     * Returns normally for active accounts; a suspended account throws SuspendedAccountException
     * with the reason the container records for it.
     */
    public void verifyAccountIsActive() {
        if (!_containerConfig.isAccountSuspended(this)) {
            return;
        }

        throw new SuspendedAccountException(ContainerMgmtFunctions.getSuspendedAccountReason(_containerConfig, getAccountId()));
    }

    @Override
    public String toString() {
        return "Account[" + getAccountId() + "]";
    }

    /**
     * Service creation locks on this AccountConfig instance, a container-level factory override
     * for the service name replaces the supplied factory, and management registration goes through
     * this account so names carry its prefix.
     */
    private ServiceRegistry createRegistry() {
        return new ServiceRegistry(toString()) {
            protected Object getLock() {
                return AccountConfig.this;
            }

            @Override
            protected Service create(String serviceName, Factory factory, Object context) {
                Factory factoryOverride = AccountConfig.this.getContainerConfig().getFactoryOverride(serviceName);
                return (factoryOverride == null) ? super.create(serviceName, factory, context) :
                        factoryOverride.create(context);
            }

            protected void registerManagementService(String serviceName, Service service) {
                AccountConfig.this.registerManagementService(serviceName, service);
            }
        };
    }

    /**
     * Delegates to the static version with this account's container, id and shared directory.
     */
    public void createAccountDirectories() throws FileNotFoundException {
        createAccountDirectories(getContainerConfig(), getAccountId(), getAccountDirectory());
    }

    /**
     * Usable before an AccountConfig exists. Each ensureDir may throw FileNotFoundException, which
     * stops the remaining steps. Local directories are created only with local storage, and the
     * archive directory only when container archiving and the quota allow it; the account archive
     * property is not consulted here.
     */
    public static void createAccountDirectories(ContainerConfig config, String accountId, File accountDir) throws FileNotFoundException{
        FileUtil.ensureDir(new File(accountDir, "conf"));
        FileUtil.ensureDir(new File(accountDir, DEFAULT_DATA_DIRECTORY));
        FileUtil.ensureDir(new File(accountDir, DEFAULT_TEMP_DATA_DIRECTORY));
        FileUtil.ensureDir(new File(accountDir, DEFAULT_DOCCACHE_DIRECTORY));
        FileUtil.ensureDir(new File(accountDir, DEFAULT_PROCESS_DIRECTORY));
        FileUtil.ensureDir(new File(accountDir, DEFAULT_EXECUTION_DIRECTORY));
        FileUtil.ensureDir(new File(accountDir, MANUAL_DEPLOY_DIRECTORY));
        FileUtil.ensureDir(new File(accountDir, CACHED_SCRIPTS_DIRECTORY));
        FileUtil.ensureDir(new File(accountDir, DEFAULT_COMPONENT_DIRECTORY));
        FileUtil.ensureDir(new File(accountDir, "message"));
        FileUtil.ensureDir(new File(accountDir, "tmp"));
        FileUtil.ensureDir(new File(accountDir, "work"));
        FileUtil.ensureDir(new File(accountDir, DEFAULT_COUNTERS_DIRECTORY));
        FileUtil.ensureDir(new File(accountDir, DEFAULT_AUTH_DIRECTORY));
        FileUtil.ensureDir(new File(accountDir, DEFAULT_PLUGINS_DIRECTORY));
        FileUtil.ensureDir(new File(accountDir, DEFAULT_CONTROLID_DIRECTORY));

        if (config.hasLocalStorage()) {
            File localAccountDir = loadLocalAccountDir(config, accountId);
            FileUtil.ensureDir(new File(localAccountDir, DEFAULT_DATA_DIRECTORY));
            FileUtil.ensureDir(new File(localAccountDir, DEFAULT_TEMP_DATA_DIRECTORY));
            FileUtil.ensureDir(new File(localAccountDir, DEFAULT_DOCCACHE_DIRECTORY));
            FileUtil.ensureDir(new File(localAccountDir, CACHED_SCRIPTS_DIRECTORY));
            FileUtil.ensureDir(new File(localAccountDir, "tmp"));
        }

        if (isContainerDataArchivingEnabled(config) && isArchvingAllowedForAccount(config, accountId)) {
            File archiveDataDir = AccountConfig.determineArchiveDataDir(config, accountId);
            if (archiveDataDir != null) {
                FileUtil.ensureDir(archiveDataDir);
            }
        }
    }

    /**
     * A missing or unreadable directory is skipped silently. Only component, settings,
     * settings-test, process, processes and plugins are emptied; conf, data, counters and the rest
     * are left untouched.
     */
    public static void cleanAccountDirectories(File accountDir) {
        
        if (!FileUtil.isReadableDirectory(accountDir)) {
            return;
        }
        
        FileUtil.deleteDirectoryContents(new File(accountDir, DEFAULT_COMPONENT_DIRECTORY));
        FileUtil.deleteDirectoryContents(new File(accountDir, DEFAULT_SETTINGS_DIRECTORY));
        FileUtil.deleteDirectoryContents(new File(accountDir, DEFAULT_SETTINGS_TEST_DIRECTORY));
        FileUtil.deleteDirectoryContents(new File(accountDir, DEFAULT_PROCESS_DIRECTORY));
        FileUtil.deleteDirectoryContents(new File(accountDir, MANUAL_DEPLOY_DIRECTORY));
        FileUtil.deleteDirectoryContents(new File(accountDir, DEFAULT_PLUGINS_DIRECTORY));
    }

     /**
      * Writes conf/start.properties under the given account directory, the file
      * loadStartProperties reads.
      */
     public static void saveStartProperties(File accountDir, Properties startProperties) throws IOException {
         File startPropsFile = FileUtil.makePath(accountDir, "conf", "start.properties");
         PropertyUtil.store(startPropsFile, startProperties, true);
    }

     /**
      * Writes conf/account.id with the account id and, when not empty, the effective container id;
      * omitting an empty id makes loadEffectiveContainerId fall back to the container identifier.
      */
     public static void saveAccountIdProperties(File accountDir, String accountId, String effectiveContainerId) throws IOException {
         File accountIdFile = FileUtil.makePath(accountDir, "conf", "account.id");
         Properties props = new Properties();
         props.setProperty("com.elsatia.container.account", accountId);
         if (!StringUtil.isEmpty(effectiveContainerId)) {
             props.setProperty(AccountProperty.EFFECTIVE_CONTAINERID.getKey(),effectiveContainerId);
         }
         PropertyUtil.storeAtomic(accountIdFile, props, null, true);
    }

    @Override
    public String getDefaultTimeZoneId() {
        return _defaultTimeZoneId;
    }

    /**
     * Normal accounts pass null initProps because the base loader reads start.properties from disk
     * instead.
     */
    static AccountConfig create(ContainerConfig config, String accountId) {
        return new AccountConfig(config, accountId, null);
    }

    static AccountConfig createDeleted(ContainerConfig config, String accountId) {
        return new DeletedAccountConfig(config, accountId, null);
    }

    /**
     * A null props argument uses the JVM system properties as the test account's start properties.
     */
    static AccountConfig createTest(ContainerConfig config, String accountId, Properties props) {
        if (props == null) {
            props = System.getProperties();
        }
        return new TestAccountConfig(config, accountId, props);
    }

    /**
     * Variant marked initialized at construction that takes its start properties from the supplied
     * Properties and uses a dummy crypto context instead of keystores or vault.
     */
    private static final class TestAccountConfig extends AccountConfig {
        private TestAccountConfig(ContainerConfig containerConfig, String accountId, Properties initProps) {
            super(containerConfig, accountId, initProps);
            setInitialized();
        }

        @Override
        protected Properties loadStartProperties(Properties initProps) {
            // initProps becomes the defaults of a new Properties, so lookups fall through to it
            // without copying; with null initProps lookups find nothing.
            return new Properties(initProps);
        }

        @Override
        protected CryptoContext loadCryptoContext() {
            return ContainerCryptoUtil.loadDummyCryptoContext();
        }
    }

    /**
     * Variant for a deleted account: initialized at once, no start.properties read, a dummy crypto
     * context, and verifyAccountIsActive always throws InvalidAccountException.
     */
    public static class DeletedAccountConfig extends AccountConfig {
        private DeletedAccountConfig(ContainerConfig containerConfig, String accountId, Properties initProps) {
            super(containerConfig, accountId, initProps);
            setInitialized();
        }

        @Override
        public void verifyAccountIsActive() {
            throw new InvalidAccountException("This account has been deleted.");
        }

        @Override
        protected Properties loadStartProperties(Properties initProps) {
            return new Properties(initProps);
        }

        @Override
        protected CryptoContext loadCryptoContext() {
            return ContainerCryptoUtil.loadDummyCryptoContext();
        }
    }

    /**
     * Single-tenant containers use the local base directory; multitenant containers use their
     * local directory for this account id.
     */
    private static File getLocalAccountDirectory(ContainerConfig config, String accountId) {
        if (!config.isMultiTenant()) {
            return config.getLocalBaseDirectory();
        }

        return config.getLocalAccountDirectory(accountId);
    }
}
