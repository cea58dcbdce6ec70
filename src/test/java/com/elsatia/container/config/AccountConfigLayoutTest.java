/*
 * Checks an account's configuration inside a test container config built in a temporary folder:
 * its property file and update notices, its directory layout and default persistence configs,
 * resource deploy directories, message batch queues, data archiving and the serialized form of a
 * delegating persistence config. Each test builds its own container config through the config
 * helper, which takes alternating keys and values, and a null account id gets the account config
 * used throughout.
 */
package com.elsatia.container.config;

import static org.junit.Assert.*;

import com.elsatia.container.config.quota.QuotaManager;
import com.elsatia.model.platform.AccountResourceType;

import java.io.*;
import java.util.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AccountConfigLayoutTest {
    /**
     * The container property prefix shared with the properties test, so keys here match what
     * ContainerConfig reads.
     */
    private static final String P = ContainerConfigPropertiesTest.P;

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Arguments come in key and value pairs, so their count must be even.
     */
    private ContainerConfig config(String... keyValues) throws Exception {
        Properties props = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return ContainerConfig.createTest(null, props, _tmp.newFolder());
    }

    @Test
    public void accountPropertiesAreSetReplacedAndReloaded() throws Exception {
        ContainerConfig config = config();
        List<AccountConfig> updates = new ArrayList<>();
        config.addListener(new ConfigListener() {
            public void containerConfigUpdated(ContainerConfig containerConfig) {
            }
            public void accountConfigUpdated(AccountConfig accountConfig) {
                updates.add(accountConfig);
            }
        });
        AccountConfig account = config.getAccountConfig(null);
        // Setting one property and then a map of them each write the account's property file and
        // notify the listeners.
        account.setAccountProperty("k", "v", "set");
        account.setAccountProperties(Collections.singletonMap("n", "5"), "set");
        assertEquals(5, account.getIntAccountProperty("n", 0));
        File file = new File(account.getConfDirectory(), "account.properties");
        // The value set has to reach account.properties in the account's conf directory, not only
        // memory.
        assertEquals("v", ContainerConfigPropertiesTest.load(file).getProperty("k"));
        // Replacing drops k and n and leaves z as the only property.
        account.replaceAccountProperties(Collections.singletonMap("z", "1"), "replace");
        assertEquals(Collections.singletonMap("z", "1"), account.getAccountProperties());

        // The file is rewritten with only the time zone, and its modification time is moved two
        // seconds ahead so it counts as newer than the last write.
        long modified = file.lastModified();
        ContainerConfigPropertiesTest.write(file.getParentFile(), file.getName(), P + "defaultScheduleTimeZone=Asia/Tokyo");
        file.setLastModified(modified + 2000);
        account.reloadAccountProperties();
        assertEquals("Asia/Tokyo", account.getDefaultTimeZoneId());
        // The reload takes the file as the whole set, so z, absent from it, is gone.
        assertNull(account.getAccountProperty("z"));
        // Four notices: the single set, the map set, the replace and the reload each notify the
        // listener once.
        assertEquals(4, updates.size());
    }

    @Test
    public void directoriesAreCreatedWhereTheAccountUsesThem() throws Exception {
        File mine = new File(_tmp.getRoot(), "mine");
        // The local account directory comes from a system property, cleared in finally so it does
        // not leak into later tests.
        System.setProperty(P + "localAccountDir", mine.getPath());
        AccountConfig account;
        try {
            account = config(P + "localDir", _tmp.newFolder().getPath()).getAccountConfig(null);
            account.createAccountDirectories();
        } finally {
            System.clearProperty(P + "localAccountDir");
        }
        // createAccountDirectories makes the processes directory under the account directory.
        assertTrue(new File(account.getAccountDirectory(), "processes").isDirectory());
        // The local data directory sits under the directory named by the system property.
        assertEquals(new File(mine, "data"), account.getLocalDataDirectory());
        assertTrue(account.getLocalDataDirectory().isDirectory() && account.getLocalTmpDirectory().isDirectory());
        PersistenceConfig persistence = account.getDefaultPersistenceConfig();
        // The default persistence config keeps its files in the local data directory and shares
        // data through the account's data directory.
        assertEquals(account.getLocalDataDirectory(), persistence.getDirectory());
        assertEquals(account.getDataDirectory(), persistence.getSharedDirectory());
        assertEquals(PersistenceConfigType.MEMORY, account.getDefaultMemoryPersistenceConfig().getType());

        // Deploy directories are relative paths, such as resources/certificate for the CERTIFICATE
        // type.
        assertEquals("resources" + File.separator + "certificate",
            account.getResourceDeployDirectory(AccountResourceType.CERTIFICATE));
        // Every resource type maps to a deploy directory and back to itself.
        for (AccountResourceType type : AccountResourceType.values()) {
            assertEquals(type, account.getResourceTypeForDeployDirectory(account.getResourceDeployDirectory(type)));
        }
        // A directory that belongs to no resource type is rejected.
        assertThrows(IllegalArgumentException.class, () -> account.getResourceTypeForDeployDirectory("processes"));
        // One queue is kept per name: the same name returns the same queue and another name a
        // different one, each holding up to 10000 entries.
        assertSame(account.getMessageStorageBatchQueue("q1"), account.getMessageStorageBatchQueue("q1"));
        assertNotSame(account.getMessageStorageBatchQueue("q1"), account.getMessageStorageBatchQueue("q2"));
        assertEquals(10000, account.getMessageStorageBatchQueue("q1").remainingCapacity());
    }

    @Test
    public void dataArchivingNeedsTheContainerSwitchAndTheQuota() throws Exception {
        File archive = new File(_tmp.getRoot(), "archive");
        String[] archiving = {P + "account.archive.data", "true", P + "archiveDir", archive.getPath()};
        // With the archiving switch on but no QuotaManager registered, no archive data directory
        // is given.
        assertNull(config(archiving).getAccountConfig(null).getArchiveDataDir());
        ContainerConfig config = config(archiving);
        new QuotaManager(config).registerInstance();
        // Once a QuotaManager is registered, the archive data directory is archive/data and is
        // created on demand.
        assertEquals(new File(archive, "data"), config.getAccountConfig(null).getArchiveDataDir());
        assertTrue(new File(archive, "data").isDirectory());
        // With the archive directory set but the switch off, no archive data directory is given
        // even with a QuotaManager.
        ContainerConfig switchedOff = config(P + "archiveDir", archive.getPath());
        new QuotaManager(switchedOff).registerInstance();
        assertNull(switchedOff.getAccountConfig(null).getArchiveDataDir());
    }

    @Test
    public void delegatePersistenceConfigSnapshotKeepsRequiresSharedData() throws Exception {
        // An anonymous subclass wraps the account's default persistence config.
        PersistenceConfig delegate = new DelegatePersistenceConfig(
            config().getAccountConfig(null).getDefaultPersistenceConfig()) {
        };
        // The flag is set on the wrapper so the round trip can show whether it survives
        // serialization.
        delegate.setRequiresSharedData(false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(delegate);
        }
        PersistenceConfig copy = (PersistenceConfig) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The copy keeps the false flag and the wrapped config's directory.
        assertFalse(copy.requiresSharedData());
        assertEquals(delegate.getDirectory(), copy.getDirectory());
    }
}
