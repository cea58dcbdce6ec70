/*
 * Boots one container for the whole class from a temporary copy of the example installation, then
 * checks its status, its log file, its JMX beans and a heap dump through that shared launcher. The
 * class rule creates the folder before start runs, and start sets the base and lib system
 * properties before ContainerLauncher.start reads them. The tests read one log file found under
 * the config's logs directory, polling it because lines appear in it over time. stop runs last and
 * stops twice, expecting the first reason to be the one kept.
 */
package com.elsatia.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.ContainerStatus;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Starts the example installation the way main does, in a temporary copy. */
public class ContainerLauncherTest {
    /**
     * A class rule, so the folder exists before the BeforeClass method runs and is removed only
     * after the AfterClass method.
     */
    @ClassRule
    public static TemporaryFolder TMP = new TemporaryFolder();
    private static ContainerLauncher _launcher;
    private static File _logFile;

    @BeforeClass
    public static void start() throws Exception {
        // This must come before the launcher starts, because it sets the system properties that
        // give the base and lib directories.
        installExample(TMP.newFolder("atom").toPath());
        _launcher = ContainerLauncher.start(null);
        _logFile = new File(_launcher.getConfig().getLogsDirectory(), ContainerLauncher.LOG_FILE_NAME);
    }

    /**
     * Copies the example installation to base and points the container's base and lib directories at the copy.
     */
    public static void installExample(Path base) throws Exception {
        Path example = Paths.get("example").toAbsolutePath();
        try (Stream<Path> files = Files.walk(example)) {
            // Files.walk visits a directory before its contents, so each target directory exists
            // before files are copied into it.
            for (Path source : (Iterable<Path>) files::iterator) {
                // Resolving the string form of the relative path lets the target be built under
                // base without mixing Path objects from the two trees.
                Path target = base.resolve(example.relativize(source).toString());
                if (!Files.isDirectory(source)) {
                    Files.copy(source, target);
                } else if (!Files.exists(target)) {
                    Files.createDirectories(target);
                }
            }
        }
        // the example names its keystore relative to the installation, where the README starts it
        Path start = base.resolve("conf/start.properties");
        // Reading and writing as ISO-8859-1, the encoding Properties files use, keeps every byte
        // unchanged while the relative keystore entry becomes an absolute path under base.
        Files.write(start, new String(Files.readAllBytes(start), StandardCharsets.ISO_8859_1)
            .replace("=conf/keystore", "=" + base.resolve("conf/keystore")).getBytes(StandardCharsets.ISO_8859_1));
        System.setProperty(ContainerConfig.SYS_BASE_DIR, base.toString());
        System.setProperty(ContainerConfig.SYS_ELSATIA_LIB_DIR, base.resolve("lib").toString());
    }

    @AfterClass
    public static void stop() {
        ContainerConfig config = _launcher.getConfig();
        // Stopping a second time with another reason checks that the status stays STOPPED and the
        // first reason is kept.
        _launcher.stop("test stop");
        _launcher.stop("second stop");
        assertEquals(ContainerStatus.STOPPED, config.getStatus());
        assertEquals("test stop", config.getShutdownReason());
    }

    @Test
    public void testRunningAndHealthy() throws Exception {
        ContainerConfig config = _launcher.getConfig();
        assertEquals(ContainerStatus.RUNNING, config.getStatus());
        assertEquals(ContainerConfig.ContainerHealth.GOOD, config.getContainerHealth());
        assertEquals("example-account", config.getContainerAccounts().iterator().next().getAccountId());
        // The status change line may not be in the file yet, so waitForLog polls rather than
        // reading once.
        assertTrue(waitForLog("Container status changed from INITIALIZING to RUNNING"));
    }

    @Test
    public void testLoggingBuffersDebugUntilThreshold() throws Exception {
        Logger logger = Logger.getLogger("com.elsatia.container.test");
        // The test expects this FINE record to stay out of the file until a WARNING is logged.
        logger.fine("debug detail before the problem");
        System.out.println("a line on standard out");
        // Waiting for the standard out line first shows the file is being written, so the absence
        // check that follows is not simply too early.
        assertTrue(waitForLog("a line on standard out"));
        assertTrue(!read().contains("debug detail before the problem"));
        logger.log(Level.WARNING, "the problem");
        assertTrue(waitForLog("the problem"));
        String log = read();
        // After the WARNING, the earlier FINE record is expected in the file as well.
        assertTrue(log.indexOf("debug detail before the problem") >= 0);
    }

    @Test
    public void testManagementBeansAnswer() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName config = new ObjectName("com.elsatia.container.services:type=Config");
        assertEquals("Example Container", server.getAttribute(config, "ContainerName"));
        assertEquals("RUNNING", String.valueOf(server.getAttribute(config, "Status")));
        // The attribute may come back as a List or as an array; toArray turns a List into a String
        // array so either form compares the same way.
        assertEquals(List.of("example-account"), List.of((String[]) toArray(server.getAttribute(config, "ContainerAccountIdList"))));
        // The example installation is expected to have no local base directory, so this attribute
        // reads as null.
        assertNull(server.getAttribute(config, "LocalBaseDirectoryPath"));
        // Null parameters and signature invoke the operation with no arguments.
        server.invoke(config, "reloadContainerProperties", null, null);
        for (String type : new String[] {"ServiceRegistry", "ConfigRegistry", "StatusEventManager", "ResourceManager",
                                         "QuotaManager"}) {
            assertTrue(type, server.isRegistered(new ObjectName("com.elsatia.container.services:type=" + type)));
        }
        ObjectName account = new ObjectName("com.elsatia.account.services:accountId=example-account,type=Config");
        assertEquals("example-account", server.getAttribute(account, "AccountId"));
    }

    @Test
    public void testHeapDumpOnLowMemory() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName resources = new ObjectName("com.elsatia.container.services:type=ResourceManager");
        // With the heap dump switch on, forcing the low-memory status on and then off is expected
        // to write one heap dump into the container's tmp directory.
        server.setAttribute(resources, new Attribute("HeapDumpOnLowMemory", true));
        server.invoke(resources, "forceLowMemoryStatus", new Object[] {true}, new String[] {"boolean"});
        server.invoke(resources, "forceLowMemoryStatus", new Object[] {false}, new String[] {"boolean"});
        File[] dumps = _launcher.getConfig().getTmpDirectory().listFiles((dir, name) -> name.endsWith(".hprof"));
        // Exactly one .hprof file is expected from the single on-then-off toggle.
        assertEquals(1, dumps.length);
        assertTrue(dumps[0].length() > 0);
    }

    private static Object toArray(Object value) {
        // A List becomes a String array; any other value passes through unchanged.
        return value instanceof List ? ((List<?>) value).toArray(new String[0]) : value;
    }

    private static boolean waitForLog(String text) throws Exception {
        // 100 checks 50 ms apart bound the wait to about five seconds; false means the text never
        // appeared.
        for (int i = 0; i < 100; i++) {
            if (read().contains(text)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static String read() throws Exception {
        // The whole file is read on each call, so a caller sees every line written so far.
        return new String(Files.readAllBytes(_logFile.toPath()), StandardCharsets.UTF_8);
    }
}
