package com.elsatia.container.util;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.FileProperties;
import com.elsatia.container.config.InvalidAccountException;
import com.elsatia.util.FileUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.PropertyUtil;
import com.elsatia.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Central utility for performing various functions necessary for managing the container.
 */
public class ContainerMgmtFunctions {

    private static final Logger LOG = Logger.getLogger(ContainerMgmtFunctions.class.getPackage().getName());

    /**
     * Holds the reason key most recently written to the suspension file. That key in turn maps to
     * its details.
     */
    private static final String LAST_REASON = "com.elsatia.container.config.quota.lastReason";
    private static final String CANCEL_EXECUTIONS = "com.elsatia.container.config.cancelExecutions";

    private ContainerMgmtFunctions() {
    }

    /**
     * Gathers active suspensions for accounts (i.e., existing accounts)
     * @param machineConfig the machine config
     * @return the set of IDs of the active suspended accounts, otherwise empty set.
     */
    public static Set<String> getSuspendedAccounts(ContainerConfig machineConfig) {
        Set<String> suspended = new HashSet<String>();
        // File.list returns null when the directory is missing or unreadable. That case yields an
        // empty set.
        String[] accountIds = machineConfig.getSuspendedAccountsDirectory().list();
        if (null != accountIds) {
            for (String each : accountIds) {
                // Suspension files for accounts not attached to this container, such as future
                // suspensions, are left out.
                if (machineConfig.isContainerAccount(each)) {
                    suspended.add(each);
                }
            }
        }

        return suspended;
    }

    /**
     * Get the reason string for the account's suspension. Only the last reason is stored.
     *
     * @param config is the container config
     * @param accountId the account to query
     * @return <code>null</code> if the account is not suspended, else the reason string
     */
    public static String getSuspendedAccountReason(ContainerConfig config, String accountId) {
        SuspendedAccountDetails details = getSuspendedAccountDetails(config, accountId);
        return details == null ? null : details.getReason();
    }

    public static SuspendedAccountDetails getSuspendedAccountDetails(ContainerConfig config, String accountId) {
        // Null means no suspension file exists. The account lookup inside isAccountSuspended runs
        // before the file is checked.
        if (!isAccountSuspended(config, accountId)) {
            return null;
        }

        FileProperties props = new FileProperties(config.getSuspendedAccountFile(accountId));
        String reason = null;
        // Defaults to true, matching suspendAccount's default, and is used if the file cannot be
        // read.
        boolean cancelExecutions = true;

        try {
            props.load();
            // This is a two-step lookup. For example, after suspendAccount(..., "QUOTA", "Disk
            // limit reached"), lastReason holds "QUOTA", so the value read here is "Disk limit
            // reached".
            reason = props.getProperty(props.getProperty(LAST_REASON, ""));
            cancelExecutions = PropertyUtil.getBooleanProperty(props, CANCEL_EXECUTIONS, true);
        } catch (IOException e) {
            // just report unknown reason
            LogUtil.warning(LOG, "Failed determining account suspension details", e);
        }

        // A missing or empty reason becomes "Account suspended: REASON UNKNOWN".
        return new SuspendedAccountDetails("Account suspended: " + (StringUtil.isEmpty(reason) ? "REASON UNKNOWN" : reason), cancelExecutions);
    }


    /**
     * Provides access to the suspension status of the account
     *
     * @param config is the container config
     * @param accountId the account
     * @return is the account suspended
     */
    public static boolean isAccountSuspended(ContainerConfig config, String accountId) throws InvalidAccountException {
        // Confirm account is at least known
        config.getAccountConfig(accountId);

        // The mere existence of the file is the suspension state; its contents are not consulted.
        return config.getSuspendedAccountFile(accountId).exists();
    }

    /**
     * Add the reason and details for suspending the account.
     *
     * @param config is the container config
     * @param accountId the account
     * @param reason is a reason
     * @param details is a message for the reason
     */
    public static void suspendAccount(ContainerConfig config, String accountId,
                                      String reason, String details) throws IOException, InvalidAccountException, IllegalStateException {
        suspendAccount(config, accountId, reason, details, true);
    }

    /**
     * Add the reason and details for suspending the account.
     *
     * @param config is the container config
     * @param accountId the account
     * @param reason is a reason
     * @param details is a message for the reason
     * @param cancelExecutions indicates whether executions should be cancelled or allowed to complete
     */
    public static void suspendAccount(ContainerConfig config, String accountId,
                                      String reason, String details, boolean cancelExecutions) throws IOException, InvalidAccountException, IllegalStateException {
        suspendAccountImpl(config, accountId, reason, details, cancelExecutions, true);
    }

    public static void suspendFutureAccount(ContainerConfig config, String accountId, String reason, String details) throws IOException, InvalidAccountException, IllegalStateException {
        // Future suspensions never cancel executions and skip the attached-account check.
        suspendAccountImpl(config, accountId, reason, details, false, false);
    }

    private static void suspendAccountImpl(ContainerConfig config, String accountId, String reason, String details, boolean cancelExecutions,
                                           boolean checkAccountAttached) throws IOException, InvalidAccountException, IllegalStateException {
        // This check runs before any file is written. Calling equals on the owner id means a null
        // accountId simply fails the check here.
        if (config.getContainerAccountId().equals(accountId)) {
            throw new IllegalStateException("Cannot suspend container owner account.");
        }

        // When skipped, a file can be written for an account not yet attached.
        // getSuspendedAccounts ignores it until the account is attached.
        if (checkAccountAttached) {
            config.getAccountConfig(accountId);
        }

        File suspendedAccount = config.getSuspendedAccountFile(accountId);
        FileUtil.ensureParentDir(suspendedAccount);

        FileProperties props = new FileProperties(suspendedAccount);
        // The file is loaded first so earlier reasons survive. Each reason key keeps its own
        // details, and repeating a reason overwrites only its details.
        props.load();

        props.put(reason, details);
        props.put(LAST_REASON, reason);
        props.put(CANCEL_EXECUTIONS, String.valueOf(cancelExecutions));
        props.store("Account has been suspended", true);
        config.reloadSuspendedAccounts();
    }

    /**
     * Clear the account file, i.e. unsuspend
     *
     * @param config to look up the machine-level accounts directory
     * @param accountId of the account to unsuspend
     * @throws InvalidAccountException if the account id is invalid for this machine
     */
    public static void unSuspendAccount(ContainerConfig config, String accountId) throws InvalidAccountException {
        // An unknown account fails here before any file is touched.
        AccountConfig account = config.getAccountConfig(accountId);
        File accountFile = account.getContainerConfig().getSuspendedAccountFile(accountId);
        // Deleting the file is what clears the suspension, whatever reasons it held.
        FileUtil.deleteQuietly(accountFile);
        config.reloadSuspendedAccounts();
    }

    /**
     * An immutable pair returned by getSuspendedAccountDetails.
     */
    public static class SuspendedAccountDetails {

        private final String _reason;
        private final boolean _isCancelExecutions;

        public SuspendedAccountDetails(String reason, boolean isCancelExecutions) {
            _reason = reason;
            _isCancelExecutions = isCancelExecutions;
        }

        public String getReason() {
            return _reason;
        }

        public boolean isCancelExecutions() {
            return _isCancelExecutions;
        }
    }
}
