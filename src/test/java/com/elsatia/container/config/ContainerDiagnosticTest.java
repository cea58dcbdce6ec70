/*
 * Starts a single container through the launcher on a copy of the example installation for the
 * whole class. It then drives the container's diagnostic MXBean through a proxy on the platform
 * MBean server and checks the effects on the container log, the JVM loggers and system properties.
 * flushedLog asks the bean to flush and reads container.log in full, so each log check also sees
 * what earlier tests wrote. Some tests call ContainerDiagnosticUtil or ContainerConfig.createTest
 * directly instead of going through the bean.
 */
package com.elsatia.container.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elsatia.container.ContainerLauncher;
import com.elsatia.container.ContainerLauncherTest;
import com.elsatia.container.config.management.ContainerDiagnosticMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The diagnostic MBean of a container that the launcher starts on a copy of the example installation. */
public class ContainerDiagnosticTest {
    @ClassRule
    public static TemporaryFolder TMP = new TemporaryFolder();
    /**
     * Built through name(), which wraps the checked exception of the ObjectName constructor so
     * that a static initializer can use it.
     */
    private static final ObjectName NAME = name("com.elsatia.container.services:type=ContainerDiagnostic");
    private static ContainerLauncher _launcher;
    private static File _conf;
    private static ContainerDiagnosticMXBean _diag;

    @BeforeClass
    public static void start() throws Exception {
        Path base = TMP.newFolder("atom").toPath();
        ContainerLauncherTest.installExample(base);
        _conf = base.resolve("conf").toFile();
        // Started once, after the example is installed; stop() shuts it down after all tests.
        _launcher = ContainerLauncher.start(null);
        // Local proxy: calls run in this JVM against the bean registered under NAME.
        _diag = JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(), NAME, ContainerDiagnosticMXBean.class);
    }

    @AfterClass
    public static void stop() {
        _launcher.stop("test stop");
    }

    @Test
    public void testDumpsToContainerLog() throws Exception {
        _diag.dumpSystemConfig();
        String log = flushedLog();
        assertTrue(log.contains("Security Compat["));
        assertTrue(log.contains("java.class.path = "));
        // The log accumulates across tests, so this holds only while no earlier test has dumped
        // threads.
        assertFalse(log.contains("*** THREAD DUMP ***"));
        _diag.dumpAllThreads();
        _diag.dumpAllContainerAttributes();
        // The vmId is expected to be this process id followed by "@".
        String vmId = ContainerDiagnosticUtil.getVmId(Logger.getLogger("test"));
        assertTrue(vmId, vmId.startsWith(ProcessHandle.current().pid() + "@"));
        log = flushedLog();
        assertTrue(log.contains("*** THREAD DUMP ***"));
        assertTrue(log.contains("Local vmId: " + vmId));
        // The thread dump quotes thread names, including that of the thread running this test.
        assertTrue(log.contains("\"" + Thread.currentThread().getName() + "\""));
        assertTrue(log.contains("*** CONTAINER INFO DUMP ***"));
        assertTrue(log.contains("com.elsatia.container.services:type=Config "));
        assertTrue(log.contains("ContainerName = Example Container"));

        // The example installation is not instrumented, so this dump throws IllegalStateException
        // with the asserted message.
        try {
            _diag.dumpInstrumentation();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Atom is not instrumented", e.getMessage());
        }
    }

    @Test
    public void testLogBufferingControls() throws Exception {
        Logger logger = Logger.getLogger("diagnostic.test");
        logger.setLevel(Level.FINE);
        // At FINE this record is held back rather than written until forceLog dumps the buffer
        // along with a marker line.
        logger.fine("buffered detail 1");
        _diag.forceLog();
        String log = flushedLog();
        assertTrue(log.contains("buffered detail 1"));
        assertTrue(log.contains("Detailed log dump requested"));

        // With debug logging on, fine records reach the log directly; switching it off returns to
        // buffering, so record 3 stays out of the flushed log.
        _diag.enableDebugLogging(true);
        logger.fine("debug detail 2");
        assertTrue(flushedLog().contains("debug detail 2"));
        _diag.enableDebugLogging(false);
        logger.fine("buffered detail 3");
        assertFalse(flushedLog().contains("buffered detail 3"));
    }

    @Test
    public void testInterruptThread() throws Exception {
        CountDownLatch interrupted = new CountDownLatch(1);
        Thread sleeper = new Thread(() -> {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
        });
        sleeper.start();
        // Interrupting a live thread by id returns true and ends its sleep, and the latch waits up
        // to 10 seconds for that; after join the thread is gone, so the second call returns false.
        assertTrue(_diag.interruptThread(sleeper.getId()));
        assertTrue(interrupted.await(10, TimeUnit.SECONDS));
        sleeper.join();
        assertFalse(_diag.interruptThread(sleeper.getId()));
    }

    @Test
    public void testGetDebugInfo() throws Exception {
        // Lookup paths are segments split by '#': a root, then fields, methods or the __TO_STRING
        // keyword; long results are cut short and end with the truncation note.
        String info = _diag.getDebugInfo("CONFIG.ResourceManager#__TO_STRING");
        assertTrue(info, info.startsWith(ResourceManager.class.getName() + "@"));
        assertTrue(info, info.length() <= 500 || info.endsWith("truncated (see log for full output)..."));
        assertEquals("Example Container", _diag.getDebugInfo("CONFIG.ResourceManager#_config#getContainerName()"));
        assertEquals(ContainerConfig.MANAGEMENT_DOMAIN, _diag.getDebugInfo(ContainerConfig.class.getName() + "#MANAGEMENT_DOMAIN"));
        try {
            // An empty segment between the two '#' signs makes the lookup fail with a
            // RuntimeException.
            _diag.getDebugInfo("CONFIG.ResourceManager##_config");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Failed processing lookup"));
        }
    }

    @Test
    public void testRemoteJmxConnector() throws Exception {
        // serve on loopback only
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // Sets the private static address the connector uses to loopback, which together with the
        // RMI hostname above keeps the server and its stubs on 127.0.0.1.
        Field best = ContainerDiagnosticUtil.class.getDeclaredField("BEST_LOCAL_ADDR");
        best.setAccessible(true);
        best.set(null, InetAddress.getByName("127.0.0.1"));
        // Binding port 0 picks a free port, which is released again before the connector takes it.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        _diag.startRemoteJMXConnector(port);
        try (JMXConnector client = JMXConnectorFactory.connect(ContainerDiagnosticUtil.getRemoteJMXUrl("127.0.0.1", port))) {
            ContainerDiagnosticMXBean remote =
                JMX.newMXBeanProxy(client.getMBeanServerConnection(), NAME, ContainerDiagnosticMXBean.class);
            assertEquals("Example Container", remote.getDebugInfo("CONFIG.ResourceManager#_config#getContainerName()"));
        } finally {
            // Stops the platform RMI connector even when the test fails, so the connector and port
            // do not outlive the test.
            ManagementFactory.getPlatformMBeanServer().invoke(name("connectors:protocol=rmi,name=platform"), "stop", null, null);
        }
    }

    @Test
    public void testLocalJmxUrlOfIpv6Address() throws Exception {
        JMXServiceURL url = ContainerDiagnosticUtil.getLocalJMXUrl("fd00:0:0:0:0:0:0:2%eth0", 9999, Logger.getLogger("test"));
        // An IPv6 address with a zone id is put in brackets in the RMI URL path.
        assertEquals("/jndi/rmi://[fd00:0:0:0:0:0:0:2%eth0]:9999/jmxrmi", url.getURLPath());
    }

    @Test
    public void testConnectorTraceLogging() throws Exception {
        // Creates the capture rules file in the installation's conf directory; enabling tracing
        // publishes its path as sun.net.http.captureRules.
        File rules = new File(_conf, "http_capture_rules.txt");
        assertTrue(rules.createNewFile());
        _diag.enableConnectorTraceLogging(true);
        assertEquals(Level.FINEST, Logger.getLogger("sun.net.www.protocol.http.HttpURLConnection").getLevel());
        assertEquals(Level.FINE, Logger.getLogger("org.apache.http.wire").getLevel());
        assertEquals("true", System.getProperty("com.sun.xml.ws.transport.http.client.HttpTransportPipe.dump"));
        assertEquals(rules.getPath(), System.getProperty("sun.net.http.captureRules"));

        // Turning tracing off resets the wire logger to INFO and clears both system properties.
        _diag.enableConnectorTraceLogging(false);
        assertEquals(Level.INFO, Logger.getLogger("org.apache.http.wire").getLevel());
        assertNull(System.getProperty("com.sun.xml.ws.transport.http.client.HttpTransportPipe.dump"));
        assertNull(System.getProperty("sun.net.http.captureRules"));
    }

    @Test
    public void testStartupDebugFlags() throws Exception {
        // Each key is set to true under the container prefix: trace implies debug, connector.trace
        // implies debug and trace, debug.ssl implies debug and SSL debug, and the empty key sets
        // no flag.
        assertFlags("", false, false, false, false);
        assertFlags("debug", true, false, false, false);
        assertFlags("trace", true, true, false, false);
        assertFlags("connector.trace", true, true, false, true);
        assertFlags("debug.ssl", true, false, true, false);
        // A javax.net.debug value containing ssl, padded with spaces, also turns on debug and SSL
        // debug; the property is cleared afterwards so it does not leak into later configs.
        System.setProperty("javax.net.debug", " ssl ");
        try {
            assertFlags("", true, false, true, false);
        } finally {
            System.clearProperty("javax.net.debug");
        }
    }

    private static void assertFlags(String key, boolean debug, boolean trace, boolean sslDebug, boolean connectorTrace)
        throws Exception {
        Properties props = new Properties();
        props.setProperty("com.elsatia.container." + key, "true");
        ContainerConfig config = ContainerConfig.createTest(null, props, TMP.newFolder());
        // The key serves as the assertion message, and comparing lists reports all four flags at
        // once.
        assertEquals(key, Arrays.asList(debug, trace, sslDebug, connectorTrace),
                     Arrays.asList(config.isDebug(), config.isTrace(), config.isSslDebug(), config.isConnectorTrace()));
    }

    private static String flushedLog() throws Exception {
        _diag.flushLog();
        // The launcher's config supplies the logs directory; the file is read in full as UTF-8.
        File log = new File(_launcher.getConfig().getLogsDirectory(), "container.log");
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    private static ObjectName name(String name) {
        try {
            return new ObjectName(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
