/*
 * Keeps default and per-account quotas in memory, parsing each properties entry into a Quota
 * object by finding the class registered for its type and calling that class's String constructor.
 * A lookup checks the account's map, then the default map, then the default the caller passes in.
 * Reloads build new maps and swap them into volatile fields in one step, so readers never see a
 * map half filled. Both maps start empty, so until start() or a reload runs, lookups return only
 * the caller's default. Saving writes properties to the config or to the account's quota file, but
 * does not itself refresh the in-memory maps.
 */
package com.elsatia.container.config.quota;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.ContainerUtil;
import com.elsatia.container.config.FileProperties;
import com.elsatia.container.config.InvalidAccountException;
import com.elsatia.container.config.management.ManagementUtil;
import com.elsatia.container.config.management.QuotaManagerMXBean;
import com.elsatia.util.CollectionUtil;
import com.elsatia.util.FileUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.NumberUtil;
import com.elsatia.util.ObjectUtil;
import com.elsatia.util.PropertyUtil;
import com.elsatia.util.StringUtil;
import com.elsatia.util.management.Service;
import com.elsatia.util.retry.RetryException;
import com.elsatia.util.retry.RetryStrategy;
import com.elsatia.util.retry.Retryable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/** 
 * Manages account/container quotas. Quotas are loaded on startup and may be reloaded 
 * at any time via JMX methods.
 * 
 * @see Quota
 * @see QuotaType
 * @see ContainerConfig
 * @see QuotaManagerMXBean
 */
public final class QuotaManager implements QuotaManagerMXBean, Service
{
    private static final Logger LOG = Logger.getLogger("com.elsatia.container.config.quota");
    private static final String SERVICE_NAME = "QuotaManager";
    /**
     * Type-to-class registry used by getQuotaInstance; it is static and is only filled when a
     * QuotaManager is constructed, so a type with no entry fails on lookup and its property is
     * skipped with a logged warning.
     */
    private static final Map<QuotaType, Class<? extends Quota>> _quotaTypes = new HashMap<>();
    
    private final ContainerConfig _config;
    private final RetryStrategy _strategy;
    /**
     * Account id to that account's quotas; the field is replaced with a new map rather than
     * changed in place, so unsynchronised readers always get a complete snapshot.
     */
    private volatile Map<String, Map<QuotaType, Quota>> _quotas = Collections.emptyMap();
    /**
     * Replaced whole by setDefaultQuotas, the same way _quotas is replaced.
     */
    private volatile Map<QuotaType, Quota> _defaultQuotas = Collections.emptyMap();

    public QuotaManager(ContainerConfig config)
    {
        // Uses the container's short retry strategy for reading account quota files.
        this(config, ContainerConfig.SHORT_RETRY);
    }

    /**
     * Lets a caller supply another retry strategy for the account file reads in loadAccountQuotas.
     */
    QuotaManager(ContainerConfig config, RetryStrategy strategy)
    {
        _config = config;
        _strategy = strategy;
        _quotaTypes.put(QuotaType.ACCOUNT_DISK_USAGE, AccountDiskUsageQuota.class);
        _quotaTypes.put(QuotaType.CONCURRENT_PROCESSES, ConcurrentProcessesQuota.class);
        _quotaTypes.put(QuotaType.PROCESS_WORKERS, ProcessWorkersQuota.class);
        _quotaTypes.put(QuotaType.SOA_INPUT_SIZE, SoaInputSizeQuota.class);
        _quotaTypes.put(QuotaType.SOA_WORKING_OVERFLOW_SIZE, SoaWorkingOverflowSizeQuota.class);
        _quotaTypes.put(QuotaType.SOA_OUTPUT_OVERFLOW_SIZE, SoaOutputOverflowSizeQuota.class);
        _quotaTypes.put(QuotaType.HTTP_REQUEST_RATE, HttpRequestRateQuota.class);
        _quotaTypes.put(QuotaType.WORKER_MAX_EXECUTION_TIME, WorkerMaxExecutionTimeQuota.class);
        _quotaTypes.put(QuotaType.WORKER_MAX_GENERAL_EXECUTION_TIME, WorkerMaxGeneralExecutionTimeQuota.class);
        _quotaTypes.put(QuotaType.WORKER_MAX_RUNNING_EXECUTIONS, WorkerMaxRunningExecutionsQuota.class);
        _quotaTypes.put(QuotaType.WORKER_MAX_QUEUED_EXECUTIONS, WorkerMaxQueuedExecutionsQuota.class);
        _quotaTypes.put(QuotaType.WORKER_QUEUED_EXECUTION_TIMEOUT, WorkerQueuedExecutionTimeoutQuota.class);
        _quotaTypes.put(QuotaType.MAX_CONNECTOR_TRACK_DOCS, MaxConnectorTrackDocsQuota.class);
        _quotaTypes.put(QuotaType.DEFAULT_HTTP_WORKLOAD, DefaultHttpWorkloadQuota.class);
        _quotaTypes.put(QuotaType.DEFAULT_AS2_WORKLOAD,DefaultAs2WorkloadQuota.class);
        _quotaTypes.put(QuotaType.CLOUD_ACCOUNT_EXECUTION_LIMIT, AccountExecutionLimitQuota.class);
        _quotaTypes.put(QuotaType.CLOUD_ACCOUNT_EXECUTION_WARNING_OFFSET, AccountExecutionWarningQuota.class);
        _quotaTypes.put(QuotaType.WORKER_WARMUP, WorkerWarmupEnabledQuota.class);
        _quotaTypes.put(QuotaType.MIN_PROCESS_WORKERS, MinProcessWorkersQuota.class);
        _quotaTypes.put(QuotaType.TEST_MODE_MAX_DOCS, TestModeMaxDocsQuota.class);
        _quotaTypes.put(QuotaType.TEST_MODE_MAX_BYTES, TestModeMaxBytesQuota.class);
        _quotaTypes.put(QuotaType.ACCOUNT_DATA_ARCHIVE_ALLOWED, DataArchivingEnabledQuota.class);
        _quotaTypes.put(QuotaType.LISTENER_MAX_CONCURRENT_EXECUTIONS, ListenerConcurrentExecutionsQuota.class);
        _quotaTypes.put(QuotaType.DOWNLOAD_RUNNER_LOGS, RunnerLogsEnabledQuota.class);
        _quotaTypes.put(QuotaType.FLOW_CONTROL_PARALLEL_PROCESSING_TYPE_OVERRIDE, FlowControlParallelProcessingOverrideQuota.class);
    }

    public void start()
    {
        // Loads defaults and every account, so lookups made before start() fall back to the
        // caller's default.
        ManagementUtil.checkControlPermission();
        reloadQuotas();
    }

    public synchronized void stop()
    {
        // Only checks permission; the loaded quotas stay in place.
        ManagementUtil.checkControlPermission();
    }

    public String getName()
    {
        return SERVICE_NAME;
    }
    
    /**
     * Claims this instance as THE QuotaManager for the configured ContainerConfig.
     * @return this
     */
    public QuotaManager registerInstance()
    {
        ManagementUtil.checkControlPermission();
        // After this, getInstance can find the manager by SERVICE_NAME, the same name getName
        // returns.
        _config.getServiceRegistry().register(this);
        return this;
    }
    
    @Override
    public void reloadQuotas()
    {
        ManagementUtil.checkControlPermission();
        // Defaults load before accounts; the list of accounts that failed to load is dropped here.
        loadDefaultQuotas();
        loadAccountQuotas(null);
    }
    
    public void reloadDefaultQuotas()
    {
        ManagementUtil.checkControlPermission();
        // Leaves account quotas untouched.
        loadDefaultQuotas();
    }
    
    public void reloadAccountQuotas(String accountId)
    {
        ManagementUtil.checkControlPermission();
        // Rejected because loadAccountQuotas reads a null id as a request to reload every account.
        if (accountId == null) {
            throw new IllegalArgumentException("Missing account id");
        }

        loadAccountQuotas(accountId);
    }
    
    public Map<QuotaType, Quota> getAccountQuotas(String accountId)
    {
        Map<QuotaType, Quota> quotas = _quotas.get(accountId);
        // EnumMap's copy constructor throws IllegalArgumentException when given an empty map that
        // is not an EnumMap, so the empty case builds a new EnumMap instead; either way the caller
        // gets a copy it may change freely.
        return quotas == null || quotas.isEmpty()
            ? new EnumMap<QuotaType, Quota>(QuotaType.class)
            : new EnumMap<>(quotas);
    }
    
    public Map<QuotaType, Quota> getDefaultQuotas()
    {
        // Same empty-map guard as getAccountQuotas; _defaultQuotas does not change until
        // loadDefaultQuotas runs.
        return _defaultQuotas.isEmpty() ? new EnumMap<QuotaType, Quota>(QuotaType.class) 
                : new EnumMap<>(_defaultQuotas);
    }
    
    public void saveDefaultQuotas(Map<String, String> defQuotas, String comment)
    {
        checkMutability();
        // The new Properties holds only the non-blank entries of defQuotas; _defaultQuotas stays
        // unchanged until reloadDefaultQuotas is called.
        Properties newProps = saveQuotasToProperties(defQuotas, _config, new Properties());
        _config.setDefaultQuotaProperties(newProps, comment);
    }

    public void saveAccountQuotas(String accountId, Map<String, String> quotas, String comment)
    {
        checkMutability();
        
        try {
            FileProperties newProps = saveQuotasToProperties(quotas, accountId, new FileProperties(getAccountFile(accountId)));
            // Creates the quota directory the first time an account's file is written.
            FileUtil.ensureParentDir(newProps.getFile());
            newProps.storeAtomic(comment, true);
            
        } catch (Exception ie) {
            // A write failure is only logged, so the caller does not learn of it, and the account
            // reload below still runs.
            LogUtil.warning(LOG, "Error occurred while updating account quotas for " + accountId, ie);
        }

        try {
            // Only the account's configuration reloads; this manager's _quotas keeps the old
            // values until reloadAccountQuotas runs. An account the config rejects is skipped
            // silently.
            _config.getAccountConfig(accountId).reloadAccountProperties();
        } catch (InvalidAccountException ex) {  }
        
    }

    private void checkMutability() 
    {
        // Mutability is checked before permission, so an immutable config throws SecurityException
        // for every caller.
        if (!_config.isMutable()) {
            throw new SecurityException("QuotaManager is not mutable");
        }
        ManagementUtil.checkControlPermission();
    }
    
    public static QuotaManager getInstance(ContainerConfig config)
    {
        // The cast throws ClassCastException if another kind of service is registered under this
        // name.
        return (QuotaManager)config.getService(SERVICE_NAME);
    }
    
    void loadDefaultQuotas()
    {
        // Passes _config as the owner only so that warnings about invalid entries name it.
        setDefaultQuotas(loadQuotasFromProperties(_config.getDefaultQuotaProperties(), _config));
    }

    void setDefaultQuotas(Map<QuotaType, Quota> quotas)
    {
        _defaultQuotas = quotas;
    }

    /**
     * With a null id, it builds a new map from every POSSIBLE account, so an account that failed
     * or has no quotas falls back to defaults. With an id, it copies the current map and drops
     * that account, so only that account can change. Returns the ids whose files could not be
     * read. The lock keeps two concurrent reloads from overwriting each other's copies.
     */
    synchronized List<String> loadAccountQuotas(final String singleAccountId)
    {
        final List<String> failures = new ArrayList<>();
        Map<String, Map<QuotaType, Quota>> quotas = null;
        Iterable<String> accountIdsToLoad = null;

        if (singleAccountId == null)
        {
            quotas = new HashMap<>(); 
            accountIdsToLoad = _config.getContainerAccountIds(ContainerConfig.AccountState.POSSIBLE);
        } 
        else
        {
            quotas = new HashMap<>(_quotas);
            quotas.remove(singleAccountId);
            accountIdsToLoad = Collections.singletonList(singleAccountId);
            // Refreshes the shared directory before the single read so the file is current.
            ContainerUtil.refreshSharedDirectory(_config.getAccountsQuotaDirectory()); //working with a single accountId, ensure file system is up to date
        }
        
        for (final String accountId : accountIdsToLoad)
        {
            Properties props;
            
            try {
                // Repeats loadAccountQuotaProperties as _strategy allows; RetryException means
                // every attempt failed, and it carries the last cause.
                props = new Retryable<Properties>(_strategy) {
                    @Override
                    protected Properties execute() throws IOException {
                        return loadAccountQuotaProperties(accountId);
                    }
                    @Override
                    public String toString() {
                        return "Load account quotas for " + accountId;
                    }
                }.call();
                
            } catch (RetryException e) {
                LogUtil.warning(LOG, "Failed reading quotas for account " + accountId, e.getCause());
                failures.add(accountId);
                continue;
            }

            // A missing file (null) or an empty file leaves the account with no entry, so its
            // lookups use defaults.
            if (CollectionUtil.isEmpty(props)) {
                continue;
            }

            quotas.put(accountId, loadQuotasFromProperties(props, accountId));
        }

        // Publishes every account at once; readers keep the old map until this assignment.
        setQuotas(quotas);

        return failures;
    }

    Properties loadAccountQuotaProperties(String account) throws IOException
    {
        File accountFile = getAccountFile(account);
        if (accountFile.exists()) {
            FileProperties props = new FileProperties(accountFile);
            props.load();
            return props;
        }
        
        // Null means no file, which the caller treats the same as an empty file.
        return null;
    }

    synchronized void setQuotas(Map<QuotaType, Quota> quotas, String accountId)
    {
        // Copy-on-write: only accountId's entry changes, and readers holding the old map are not
        // affected.
        Map<String, Map<QuotaType, Quota>> copy = new HashMap<>(_quotas);
        copy.put(accountId, quotas);
        _quotas = copy;
    }

    void setQuotas(Map<String, Map<QuotaType, Quota>> quotas)
    {
        // Not synchronized; loadAccountQuotas calls it while holding the instance lock.
        _quotas = quotas;
    }
    
    public Quota getQuota(AccountConfig account, QuotaType type)
    {
        return getQuota(account.getAccountId(), type);
    }

    public Quota getQuota(AccountConfig account, Quota defQuota)
    {
        return getQuota(account.getAccountId(), defQuota.getType(), defQuota);
    }

    public Quota getQuota(String accountId, QuotaType type)
    {
        return getQuota(accountId, type, null);
    }
    
    public Quota getQuota(String accountId, Quota defQuota)
    {
        return getQuota(accountId, defQuota.getType(), defQuota);
    }

    /**
     * Order of lookup: the account's own quota, then the default for the type, then defQuota. For
     * example, an account with no PROCESS_WORKERS entry gets the default PROCESS_WORKERS quota, or
     * defQuota if no default exists either. The public overloads that take only a type pass null
     * as defQuota.
     */
    private Quota getQuota(String accountId, QuotaType type, Quota defQuota)
    {
        Map<QuotaType, Quota> quotas = _quotas.get(accountId);
        if (null != quotas) {
            Quota q = quotas.get(type);
            if (null != q) {
                return q;
            }
        }

        return ObjectUtil.defaultIfNull(_defaultQuotas.get(type), defQuota);
    }

    public int getIntQuotaLimit(AccountConfig accountConfig, IntQuota defQuota)
    {
        // The cast assumes the stored quota for this type is an IntQuota; a properties entry that
        // builds another class makes this throw ClassCastException. The long and boolean versions
        // below work the same way.
        return ((IntQuota)getQuota(accountConfig.getAccountId(), defQuota.getType(), defQuota)).getLimit();
    }
    
    public long getLongQuotaLimit(AccountConfig accountConfig, LongQuota defQuota)
    {
        return ((LongQuota)getQuota(accountConfig.getAccountId(), defQuota.getType(), defQuota)).getLimit();
    }

    public boolean getBooleanQuotaLimit(AccountConfig accountConfig, BooleanQuota defQuota)
    {
        return ((BooleanQuota)getQuota(accountConfig.getAccountId(), defQuota.getType(), defQuota)).getLimit();
    }

    /** String-only quota lookup */
    @Override
    public String getQuotaString(String accountId, QuotaType type) {
        // Uses the same account-then-default lookup with no caller default.
        return StringUtil.toString(getQuota(accountId, type), null);
    }
    
    /** Creates a single-argument instance of the specified Quota type */
    private static Quota getQuotaInstance(QuotaType type, String limit) throws Exception
    {
        // An unregistered type makes get return null, and the NullPointerException that follows is
        // caught by loadQuotasFromProperties.
        return _quotaTypes.get(type).getConstructor(new Class[] { String.class }).newInstance(limit);
    }
    
    private static Map<QuotaType, Quota> loadQuotasFromProperties(Properties conf, Object owner) throws IllegalArgumentException
    {
        Map<QuotaType, Quota> quotas = new HashMap<>();
        // Any failure, from an unknown key to a value the quota class rejects, costs only that one
        // entry, which is logged at debug level and skipped.
        for (Map.Entry<String, String> e : PropertyUtil.entries(conf))
        {
            try {
                QuotaType type = NumberUtil.toEnum(QuotaType.class, e.getKey());
                // Blank values are skipped, so the type falls back to the next level of lookup.
                if (StringUtil.isNotBlank(e.getValue())) 
                {
                    Quota quota = getQuotaInstance(type, e.getValue());
                    // Stored under the type the new object reports, not the key that was parsed.
                    quotas.put(quota.getType(), quota);
                }
            } catch (Exception ex) {
                LogUtil.warnDebug(LOG, "Ignoring invalid quota " + e + " for " + owner, ex);
            }
        }
        return quotas;
    }

    private static <P extends Properties> P saveQuotasToProperties(Map<String, String> quotas, Object owner, P props) throws IllegalArgumentException
    {
        for (Map.Entry<String, String> e : quotas.entrySet()) 
        {
            // Blank values are left out of props, while keys props already held are kept; keys are
            // not checked against QuotaType.
            if (StringUtil.isBlank(e.getValue())) 
            {
                continue;
            }
            props.setProperty(e.getKey(), e.getValue());
        }
        
        return props;
    }

    private File getAccountFile(String accountId) {
        // The account's quota file is named by its id and sits directly in the quotas directory.
        return new File(_config.getAccountsQuotaDirectory(), accountId);
    }
}
