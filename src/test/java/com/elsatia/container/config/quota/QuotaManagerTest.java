/*
 * Checks how quota limits are resolved, saved and reloaded, and what each quota type counts as
 * exceeded. A limit is looked up first in the account's limits file, then in the container
 * defaults built from prefixed container properties, then in the default the caller passes. The
 * first test starts a QuotaManager over a temporary container and walks it through this lookup. It
 * then queries it through its MBean, edits and reloads the limits file, and saves account and
 * default quotas. The second test builds single quotas from text and checks their parsing, their
 * exceeded rule and their messages.
 */
package com.elsatia.container.config.quota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.management.ManagementUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Properties;

import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QuotaManagerTest {
    /**
     * Container properties named with this prefix plus a quota type name become container
     * defaults. Of the three set below, only CONCURRENT_PROCESSES survives: "many" is not a number
     * and NO_SUCH_QUOTA names no type, so getDefaultQuotas holds one entry.
     */
    private static final String PREFIX = "com.elsatia.container.config.quota.";

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Parent directories are created first because the quota directory of a fresh temporary
     * container may not exist yet. FileWriter replaces any earlier content, which the reload step
     * relies on.
     */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (Writer w = new FileWriter(file)) {
            w.write(text);
        }
    }

    @Test
    public void testQuotasLoadSaveAndReloadAsTheLauncherStartsThem() throws Exception {
        Properties props = new Properties();
        props.setProperty(PREFIX + "CONCURRENT_PROCESSES", "5");
        props.setProperty(PREFIX + "PROCESS_WORKERS", "many");
        props.setProperty(PREFIX + "NO_SUCH_QUOTA", "1");
        ContainerConfig config = ContainerConfig.createTest(null, props, _tmp.newFolder("atom"));
        String accountId = config.getContainerAccountId();
        // Each account's limits file is named by its account id inside the accounts quota
        // directory.
        File limits = new File(config.getAccountsQuotaDirectory(), accountId);
        // "2 GB" is read as bytes: 2 << 30 = 2147483648, the value checked below.
        write(limits, "CONCURRENT_PROCESSES=7\nACCOUNT_DISK_USAGE=2 GB\nACCOUNT_DATA_ARCHIVE_ALLOWED=false\n");

        QuotaManager qm = new QuotaManager(config).registerInstance();
        qm.start();
        AccountConfig ac = config.getAccountConfig(accountId);

        // account value, then container default, then the caller's default; bad entries skipped
        assertEquals(7, IntQuota.getLimit(ac, QuotaType.CONCURRENT_PROCESSES, 1));
        // "other" has no limits file, so the container default of 5 wins over the caller's 1.
        assertEquals(5, IntQuota.getLimit(qm.getQuota("other", QuotaType.CONCURRENT_PROCESSES), 1));
        // Neither the account nor the container sets the HTTP request rate, so the quota passed in
        // comes back and gives 3.
        assertEquals(3, IntQuota.getLimit(qm.getQuota("other", new HttpRequestRateQuota(3)), 1));
        // The unparsable "many" was dropped rather than stored, so the lookup finds nothing.
        assertNull(qm.getQuota(accountId, QuotaType.PROCESS_WORKERS));
        assertEquals(1, qm.getDefaultQuotas().size());
        assertEquals(2L << 30, LongQuota.getLimit(ac, QuotaType.ACCOUNT_DISK_USAGE, 0L));
        assertTrue(BooleanQuota.getLimit(ac, QuotaType.WORKER_WARMUP, true));
        assertEquals("x", StringQuota.getLimit(ac, QuotaType.DEFAULT_HTTP_WORKLOAD, "x"));
        // The account file turns archiving off for this account only, while "other" keeps it.
        assertFalse(AccountConfig.isArchvingAllowedForAccount(config, accountId));
        assertTrue(AccountConfig.isArchvingAllowedForAccount(config, "other"));

        // the MBean answers the quota text
        String name = config.getManagementServiceName(qm.getName());
        // Registering under the config-derived service name makes the manager reachable on the
        // platform MBean server. The invoke signature must list one String class name for each
        // parameter.
        ManagementUtil.registerContainerService(name, qm);
        assertEquals("CONCURRENT_PROCESSES=7", ManagementUtil.getMBeanServer().invoke(new ObjectName(name),
            "getQuotaString", new Object[] {accountId, "CONCURRENT_PROCESSES"},
            new String[] {String.class.getName(), String.class.getName()}));

        // an edited limits file is read again when the account reloads its properties
        write(limits, "CONCURRENT_PROCESSES=8\n");
        // The file now lacks the archiving entry, so after the reload archiving is allowed again.
        ac.reloadAccountProperties();
        assertEquals(8, IntQuota.getLimit(ac, QuotaType.CONCURRENT_PROCESSES, 1));
        assertTrue(AccountConfig.isArchvingAllowedForAccount(config, accountId));

        // saving writes and reloads: account file, container defaults through reloadContainerProperties
        qm.saveAccountQuotas(accountId, Collections.singletonMap("TEST_MODE_MAX_DOCS", "9"), "test");
        assertTrue(limits.isFile());
        assertEquals(9, IntQuota.getLimit(ac, QuotaType.TEST_MODE_MAX_DOCS, 1));
        // The saved map replaced the account file rather than merging into it: the earlier 8 is
        // gone and the container default of 5 applies.
        assertEquals(5, IntQuota.getLimit(ac, QuotaType.CONCURRENT_PROCESSES, 1));
        // Saving defaults updates the container's default quota properties and the manager's
        // lookups alike, so "other" now gets 6.
        qm.saveDefaultQuotas(Collections.singletonMap("CONCURRENT_PROCESSES", "6"), "test");
        assertEquals("6", config.getDefaultQuotaProperties().getProperty("CONCURRENT_PROCESSES"));
        assertEquals(6, IntQuota.getLimit(qm.getQuota("other", QuotaType.CONCURRENT_PROCESSES), 1));
    }

    @Test
    public void testExceededRulesAndMessages() {
        // The blanks around the number are trimmed, giving a limit of 5.
        IntQuota processes = new ConcurrentProcessesQuota(" 5 ");
        // A usage equal to the limit is not exceeded; only 6 and above is.
        assertFalse(processes.quotaIsExceeded(5));
        assertTrue(processes.quotaIsExceeded(6L));
        // a usage beyond the int range is exceeded, not wrapped to a negative number
        assertTrue(processes.quotaIsExceeded((Number) 3000000000L));
        assertEquals("Account has exceeded the limit of 5 concurrent processes.", processes.getExceededMessage());
        AccountDiskUsageQuota disk = new AccountDiskUsageQuota("1 GB");
        // One byte above 1 GB (1073741825 bytes) already exceeds the quota.
        assertTrue(disk.quotaIsExceeded((Number) ((1L << 30) + 1)));
        assertEquals("Account directory has exceeded its size quota of 1 GB.  Account suspended.  Please Contact support.",
            disk.getExceededMessage());
        assertEquals("Process exceeded maximum execution time limit of 1500 ms.",
            new WorkerMaxExecutionTimeQuota("1500").getExceededMessage());
        try {
            // A size that does not parse fails in the constructor with IllegalArgumentException.
            new AccountDiskUsageQuota("lots");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("Disk space configuration [lots] is invalid."));
        }
        try {
            // A boolean quota has no usage to compare, so asking whether it is exceeded throws.
            new DataArchivingEnabledQuota("TRUE").quotaIsExceeded(1);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
