/*
 * Exercises ResourceManager against the running JVM: the low-memory threshold and forced status,
 * the CSV resource log started and stopped, the bad-state log handler reacting to out-of-memory
 * errors, and the open-files watcher running the dump script. newConfig prefixes each given key
 * with the resource namespace and makes a base directory with bin and logs folders; waitFor polls
 * a condition, running garbage collections between checks, until it holds or time runs out. The
 * tests that construct a ResourceManager register it and call stop at the end.
 */
package com.elsatia.container.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.sun.management.UnixOperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceManagerTest {
    /**
     * Prefix added to each short key in newConfig, e.g. "lowMemoryThreshold" is set as KEY +
     * "lowMemoryThreshold".
     */
    private static final String KEY = "com.elsatia.container.resource.";

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private ContainerConfig newConfig(String localHostId, String... keyValues) throws Exception {
        Properties props = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(KEY + keyValues[i], keyValues[i + 1]);
        }
        // TemporaryFolder.newFolder throws if the folder already exists, so newConfig can be
        // called only once per test.
        File base = _tmp.newFolder("atom");
        // The tests look for log files in logs and copy the dump script into bin.
        for (String dir : new String[] {"bin", "logs"}) {
            new File(base, dir).mkdir();
        }
        return ContainerConfig.createTest(localHostId, props, base);
    }

    private static File[] list(File dir, String prefix, String suffix) {
        // listFiles returns null when the directory cannot be listed.
        return dir.listFiles((d, name) -> name.startsWith(prefix) && name.endsWith(suffix));
    }

    private static void waitFor(long millis, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before each wait; after the timeout the loop just ends and the
        // assertion that follows reports the failure.
        while (!done.call() && System.currentTimeMillis() < end) {
            // Garbage collections give the memory pools the chance to cross their usage threshold
            // while waiting.
            System.gc();
            Thread.sleep(50);
        }
    }

    @Test
    public void testLowMemoryThresholdAndForcedStatus() throws Exception {
        // The threshold 0.001 is a fraction of each heap pool, small enough that normal heap usage
        // passes it.
        ContainerConfig config = newConfig(null, "lowMemoryThreshold", "0.001");
        final ResourceManager rm = new ResourceManager(config, null, true, true).registerInstance();
        // the heap pools get the tiny threshold, so the next collections notify low memory
        waitFor(20000, () -> rm.isLowMemory());
        assertTrue(rm.isLowMemory());
        // Reaching low memory also records a last status, which is non-null here.
        assertNotNull(rm.getLastLowMemoryStatus());

        // out of range disables the threshold on the pools
        rm.setMemoryUsageThreshold(150);
        // After the out-of-range value the getter reports 0.0.
        assertEquals(0.0, rm.getMemoryUsageThreshold(), 0.0);
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            // Only heap pools that support usage thresholds are checked, since getUsageThreshold
            // throws UnsupportedOperationException on the others.
            if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported()) {
                assertEquals(0L, pool.getUsageThreshold());
            }
        }

        // A forced status overrides the measured state both ways.
        rm.forceLowMemoryStatus(false);
        assertFalse(rm.isLowMemory());
        rm.forceLowMemoryStatus(true);
        assertTrue(rm.isLowMemory());
        rm.stop();
    }

    @Test
    public void testResourceLogStartedAndStopped() throws Exception {
        // The local host id "node1" appears in the log file name, and the interval of 10 comes
        // from the settings.
        ContainerConfig config = newConfig("node1", "logTimeInterval", "10");
        final ResourceManager rm = new ResourceManager(config, null, true, true).registerInstance();
        final File log = new File(config.getLogsDirectory(), "resource.node1.log");
        // Waits until the log runs at interval 10 and its file exists.
        waitFor(10000, () -> rm.getLogTimeInterval() == 10 && log.isFile());
        // The pause lets some rows be written before the log stops.
        Thread.sleep(100);
        rm.stopLog();
        // stopLog resets the interval to 0 and clears the end time.
        assertEquals(0, rm.getLogTimeInterval());
        assertNull(rm.getLogEndTime());

        // Restarted with interval 10 for 60000 ms, the end time lies about a minute ahead; the
        // check allows 10 seconds of slack.
        rm.startLog(10, 60000);
        assertTrue(rm.getLogEndTime().getTime() > System.currentTimeMillis() + 50000);
        Thread.sleep(50);
        rm.stop();

        List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        // The columns are time in ms, free VM memory, used system memory and CPU time in ns.
        assertEquals("TIME_MS,VM_MEM_FREE,SYS_MEM_USED,CPU_TIME_NS", lines.get(0));
        // The header appears only once although the log was started twice in the same file.
        assertEquals(1, lines.stream().filter(l -> l.startsWith("TIME_MS")).count());
        assertTrue(lines.size() > 2);
        // Each row holds four whole numbers.
        assertTrue(lines.get(1).matches("\\d+,\\d+,\\d+,\\d+"));
        // Both log runs went into one file, the only one in logs.
        assertEquals(1, config.getLogsDirectory().list().length);
    }

    @Test
    public void testBadStateDetectorSeesOutOfMemoryLogged() throws Exception {
        ContainerConfig config = newConfig(null);
        // getInstance is used here instead of the constructor, and nothing needs stopping
        // afterwards.
        ResourceManager rm = ResourceManager.getInstance(config);
        // the container adds the detector to its base logger; here a quiet logger of its own
        Logger logger = Logger.getLogger("com.elsatia.test.badstate");
        logger.setUseParentHandlers(false);
        logger.addHandler(ResourceManager.BAD_STATE_DETECTOR);
        // An out-of-memory error about the array size limit does not put the container in a bad
        // state.
        logger.log(Level.SEVERE, "big array", new OutOfMemoryError("Requested array size exceeds VM limit"));
        assertFalse(rm.isAtomInBadState());
        assertEquals(ContainerConfig.ContainerHealth.GOOD, config.getContainerHealth());
        // A heap out-of-memory error found as the cause of another exception marks out-of-memory,
        // not too many open files, and turns the health BAD.
        logger.log(Level.SEVERE, "failed", new IllegalStateException(new OutOfMemoryError("Java heap space")));
        assertTrue(rm.isOutOfMemory());
        assertFalse(rm.isTooManyOpenFiles());
        assertEquals(ContainerConfig.ContainerHealth.BAD, config.getContainerHealth());
    }

    @Test
    public void testHighOpenFileCountRunsTheDumpScript() throws Exception {
        // Skipped where the JVM cannot report file descriptor counts.
        assumeTrue(ManagementFactory.getOperatingSystemMXBean() instanceof UnixOperatingSystemMXBean);
        // the script shipped in the example installation (tests run in the project directory)
        File script = new File("example/bin/dumpopenfiles.sh");
        long max = ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getMaxFileDescriptorCount();
        // The fraction 200 / max sets the threshold at 200 open descriptors; e.g. with a limit of
        // 1024 it is about 0.195.
        ContainerConfig config = newConfig(null, "lowOpenFilesThreshold", String.valueOf(200.0 / max),
            "dumpToFileOnLowOpenFiles", "true", "monitorOpenFileCount", "true");
        // The script is placed in the config's bin directory.
        Files.copy(script.toPath(), new File(config.getBinDirectory(), script.getName()).toPath());
        // the setting turns on what the caller's default leaves off
        ResourceManager rm = new ResourceManager(config, null, true, false).registerInstance();
        assertTrue(rm.isMonitorOpenFileCount());

        // one tick of the watcher that runs every minute
        Method tick = ResourceManager.class.getDeclaredMethod("updateOpenFilesStatus");
        tick.setAccessible(true);
        tick.invoke(rm);
        assertTrue(rm.isHighOpenFiles());
        assertNotNull(rm.getLastHighOpenFileCountStatus());
        // The dump is a .txt file in logs whose name starts with "openfiles." and this process id.
        File[] dumps = list(config.getLogsDirectory(), "openfiles." + ProcessHandle.current().pid() + ".", ".txt");
        assertEquals(1, dumps.length);
        assertTrue(dumps[0].length() > 0);
        rm.stop();
    }
}
