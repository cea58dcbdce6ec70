/*
 * Checks account suspension through ContainerMgmtFunctions against a multi-tenant test container
 * rebuilt in a fresh folder before each test. The tests cover suspending and unsuspending an
 * attached account, as seen by verifyAccountIsActive and the suspended-account queries. They also
 * cover refusing the owner and unknown accounts, and a suspension filed before its account exists.
 * The last test covers a suspension file that has no reason entry.
 */
package com.elsatia.container.util;

import static org.junit.Assert.*;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.InvalidAccountException;
import com.elsatia.container.config.SuspendedAccountException;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContainerMgmtFunctionsSuspendTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();
    private ContainerConfig _config;

    @Before
    public void setUp() throws Exception {
        File base = _tmp.newFolder("atom");
        // An accounts/<id>/conf directory is what makes acct-a a known account of the container.
        new File(base, "accounts/acct-a/conf").mkdirs();
        Properties props = new Properties();
        props.setProperty("com.elsatia.container.multiTenant", "true");
        _config = ContainerConfig.createTest(null, props, base);
    }

    @Test
    public void suspensionAndUnsuspensionReachVerifyAccountIsActive() throws Exception {
        AccountConfig account = _config.getAccountConfig("acct-a");
        // An active account passes without throwing.
        account.verifyAccountIsActive();
        // The description, not the reason code, becomes the exception text after "Account
        // suspended: ".
        ContainerMgmtFunctions.suspendAccount(_config, "acct-a", "QUOTA", "Disk limit reached");
        assertEquals("Account suspended: Disk limit reached",
            assertThrows(SuspendedAccountException.class, account::verifyAccountIsActive).getMessage());
        assertEquals(Collections.singleton("acct-a"), _config.getSuspendedAccountIds());
        assertEquals(Collections.singleton("acct-a"), ContainerMgmtFunctions.getSuspendedAccounts(_config));
        // suspendAccount marks running executions for cancellation, unlike the future suspension
        // tested below.
        assertTrue(ContainerMgmtFunctions.getSuspendedAccountDetails(_config, "acct-a").isCancelExecutions());

        ContainerMgmtFunctions.unSuspendAccount(_config, "acct-a");
        account.verifyAccountIsActive();
        assertTrue(_config.getSuspendedAccountIds().isEmpty());
        assertNull(ContainerMgmtFunctions.getSuspendedAccountDetails(_config, "acct-a"));

        assertEquals("Cannot suspend container owner account.", assertThrows(IllegalStateException.class,
            () -> ContainerMgmtFunctions.suspendAccount(_config, _config.getContainerAccountId(), "R", "D")).getMessage());
        // An unknown account is refused, and no suspension file is left behind for it.
        assertThrows(InvalidAccountException.class, () -> ContainerMgmtFunctions.suspendAccount(_config, "x", "R", "D"));
        assertFalse(_config.getSuspendedAccountFile("x").exists());
    }

    @Test
    public void futureSuspensionAppliesOnceTheAccountIsAttached() throws Exception {
        // acct-f has no account directory yet, so the file is written but the account is not
        // listed as suspended.
        ContainerMgmtFunctions.suspendFutureAccount(_config, "acct-f", "LATER", "Not paid");
        assertTrue(_config.getSuspendedAccountFile("acct-f").isFile());
        assertTrue(ContainerMgmtFunctions.getSuspendedAccounts(_config).isEmpty());

        new File(_config.getBaseDirectory(), "accounts/acct-f/conf").mkdirs();
        // Creating the account directory and reloading the account ids attaches acct-f, and the
        // suspension waiting in its file now applies.
        _config.reloadContainerAccountIds();
        ContainerMgmtFunctions.SuspendedAccountDetails details =
            ContainerMgmtFunctions.getSuspendedAccountDetails(_config, "acct-f");
        assertEquals("Account suspended: Not paid", details.getReason());
        // A future suspension does not cancel executions.
        assertFalse(details.isCancelExecutions());
    }

    @Test
    public void suspensionFileWithoutLastReasonGivesReasonUnknown() throws Exception {
        File file = _config.getSuspendedAccountFile("acct-a");
        file.getParentFile().mkdirs();
        // The suspension file is a properties file. Written without a reason entry, its reason
        // falls back to "REASON UNKNOWN".
        Files.write(file.toPath(), "com.elsatia.container.config.cancelExecutions=false\n".getBytes("ISO-8859-1"));
        ContainerMgmtFunctions.SuspendedAccountDetails details =
            ContainerMgmtFunctions.getSuspendedAccountDetails(_config, "acct-a");
        assertEquals("Account suspended: REASON UNKNOWN", details.getReason());
        assertFalse(details.isCancelExecutions());
    }
}
