/*
 * Builds a multi-tenant installation whose accounts directory mixes valid, mismatched, incomplete
 * and deleted entries, then follows the accounts through discovery, loading, readiness, reload and
 * removal. The config and its controller come from the shared create helper; the controller marks
 * accounts initialized and removes them.
 */
package com.elsatia.container.config;

import static com.elsatia.container.config.ContainerConfigPropertiesTest.P;
import static com.elsatia.container.config.ContainerConfigPropertiesTest.write;
import static org.junit.Assert.*;

import com.elsatia.container.config.ContainerConfig.AccountState;

import java.io.File;
import java.util.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContainerConfigAccountsTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void multiTenantAccountsAreDiscoveredLoadedReloadedAndDeleted() throws Exception {
        File base = _tmp.getRoot();
        // acct-a has start properties but no account.id, acct-b an id that matches, bad an id
        // naming another account, noconf no conf directory, tmp and gone empty conf directories,
        // and gone is also listed under accounts-deleted.
        write(base, "accounts/acct-a/conf/start.properties", "");
        write(base, "accounts/acct-b/conf/start.properties", "");
        write(base, "accounts/acct-b/conf/account.id", P + "account=acct-b\n");
        write(base, "accounts/bad/conf/account.id", P + "account=other\n");
        new File(base, "accounts/noconf").mkdirs();
        new File(base, "accounts/tmp/conf").mkdirs();
        new File(base, "accounts/gone/conf").mkdirs();
        write(base, "accounts-deleted/gone", "");
        Map.Entry<ContainerConfig, ContainerConfig.Controller> entry =
            ContainerConfigPropertiesTest.create(base, null, P + "multiTenant=true\n");
        ContainerConfig config = entry.getKey();
        ContainerConfig.Controller controller = entry.getValue();
        // Only the owner, acct-a and acct-b are discovered; noconf, tmp, gone and bad are left
        // out.
        assertEquals(new HashSet<>(Arrays.asList("owner", "acct-a", "acct-b")),
            new HashSet<>(config.getContainerAccountIdList()));
        // Discovery writes an account.id naming acct-a for the account that had none.
        assertEquals("acct-a", ContainerConfigPropertiesTest.load(new File(base, "accounts/acct-a/conf/account.id"))
            .getProperty(P + "account"));

        // A discovered account is POSSIBLE but only becomes EXISTING once its config is loaded,
        // and READY only after the controller marks it initialized.
        assertTrue(config.isContainerAccount("acct-a", AccountState.POSSIBLE));
        assertFalse(config.isContainerAccount("acct-a", AccountState.EXISTING));
        AccountConfig a = config.getAccountConfig("acct-a");
        // The loaded config is cached: a second lookup returns the same instance.
        assertSame(a, config.getAccountConfig("acct-a"));
        assertEquals(new File(base, "accounts/acct-a"), a.getAccountDirectory());
        assertTrue(config.isContainerAccount("acct-a", AccountState.EXISTING));
        assertFalse(config.isContainerAccount("acct-a", AccountState.READY));
        controller.setAccountConfigInitialized(a);
        List<String> ready = new ArrayList<>();
        config.getContainerAccountIds().forEach(ready::add);
        // Only READY accounts are listed here, and acct-a is the only one marked initialized.
        assertEquals(Collections.singletonList("acct-a"), ready);
        // An account whose id file names another account cannot be loaded.
        assertThrows(InvalidAccountException.class, () -> config.getAccountConfig("bad"));

        new File(base, "accounts/acct-c/conf").mkdirs();
        // A new account with only a conf directory is picked up on reload.
        config.reloadContainerAccountIds();
        assertTrue(config.isContainerAccount("acct-c"));

        AccountConfig b = config.getAccountConfig("acct-b");
        // Listing acct-b under accounts-deleted and reloading removes it from the container
        // accounts.
        write(base, "accounts-deleted/acct-b", "");
        config.reloadContainerAccountIds();
        assertFalse(config.isContainerAccount("acct-b"));
        // Removing an account that is not deleted is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> controller.removeAccountConfig(a));
        assertTrue(controller.removeAccountConfig(b));
        assertFalse(config.isContainerAccount("acct-b", AccountState.EXISTING));
        // The removed account's config stays reachable as deleted but reports itself as inactive.
        assertThrows(InvalidAccountException.class, () -> config.getDeletedAccountConfig("acct-b").verifyAccountIsActive());
        // An account that was never deleted has no deleted config.
        assertNull(config.getDeletedAccountConfig("acct-a"));
    }
}
