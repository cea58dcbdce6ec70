/*
 * Exercises ContainerUtil helpers on a test config for host "node-1": deploy directory naming,
 * host-suffixed script and executable names, the background task pool, a size-bounded concurrent
 * cache, and retried access to shared files and directories. The shared-file test steers the retry
 * loop by overriding waitBeforeRetry so that the file appears partway through.
 */
package com.elsatia.container.config;

import static org.junit.Assert.*;

import com.elsatia.util.ProgramExecUtility;
import com.elsatia.util.retry.PhasedRetry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.ConcurrentMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContainerUtilDirectoriesTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void deployDirectoriesHostNamesPoolAndCache() throws Exception {
        Properties props = new Properties();
        // Selects script type v2 for "dump", so its base name becomes "dump-v2".
        props.setProperty("com.elsatia.container.script.type.dump", "v2");
        ContainerConfig config = ContainerConfig.createTest("node-1", props, _tmp.newFolder());
        AccountConfig account = config.getAccountConfig(null);
        String process = "processes" + File.separator + "proc-1";
        // A blank id maps to "component", while a typed id such as PROCESS_ROUTE:r1 maps to a
        // directory under resources chosen by its type.
        assertEquals("component", ContainerUtil.getDeployDirectory(" ", account));
        assertEquals("resources" + File.separator + "processroute",
            ContainerUtil.getDeployDirectory("PROCESS_ROUTE:r1", account));
        assertEquals(process, ContainerUtil.getComponentDeployedDirectory("proc-1", false, account));
        // The flag switches the result from the process directory to "component".
        assertEquals("component", ContainerUtil.getComponentDeployedDirectory("proc-1", true, account));
        assertTrue(ContainerUtil.isActiveDeployment("proc-1", process, account));

        File dir = _tmp.newFolder("bin");
        // "node-1" becomes ".node_1": a leading dot is added and the hyphen is replaced by an
        // underscore.
        assertEquals(".node_1", ContainerUtil.getLocalHostIdSuffix(config));
        assertEquals("dump-v2", ContainerUtil.getScriptBaseName(config, dir, "dump"));
        ProgramExecUtility.getScriptFile(config.getOsScriptEngine(), dir, "dump-v2.node_1").createNewFile();
        // Once a file with the host suffix exists, it is chosen over the plain name; executables
        // follow the same rule.
        assertEquals("dump-v2.node_1", ContainerUtil.getScriptBaseName(config, dir, "dump"));
        ProgramExecUtility.getExecutableFile(dir, "run.node_1").createNewFile();
        assertEquals("run.node_1", ContainerUtil.getExecutableBaseName(config, dir, "run"));

        Thread worker = ContainerUtil.executeBackgroundTask(Thread::currentThread).get();
        // Background tasks run on a daemon thread from a named pool.
        assertTrue(worker.getName(), worker.getName().contains("AtomBackgroundTasks") && worker.isDaemon());
        // Bounded to 2 entries: putting "c" drops "a", the oldest, and the TreeMap sorts the keys
        // so the string is stable.
        ConcurrentMap<String, Integer> cache = ContainerUtil.newConcurrentSimpleCache(2);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.put("c", 3);
        assertEquals("{b=2, c=3}", new java.util.TreeMap<>(cache).toString());
    }

    @Test
    public void sharedFilesAreReadAndCreatedWithRetries() throws Exception {
        File staged = _tmp.newFile();
        Files.write(staged.toPath(), "ok".getBytes("UTF-8"));
        File file = new File(_tmp.newFolder(), "late.txt");
        try (InputStream in = ContainerUtil.readSharedFile(file, new PhasedRetry(3, 0) {
            @Override
            public void waitBeforeRetry(int retryNumber) {
                if (retryNumber == 2) {
                    // The file appears only during the second wait, so the earlier attempts miss
                    // it and a later one opens it.
                    staged.renameTo(file);
                }
            }
        })) {
            assertEquals('o', in.read());
        }
        assertThrows(FileNotFoundException.class,
            () -> ContainerUtil.readSharedFile(new File(_tmp.getRoot(), "missing/file"), new PhasedRetry(2, 0)));
        File dir = new File(_tmp.getRoot(), "a/b");
        // Creates the missing parent "a" along with "b".
        ContainerUtil.ensureSharedDir(dir, new PhasedRetry(1, 0));
        assertTrue(ContainerUtil.isReadableSharedDirectory(dir));
    }
}
