/*
 * Collects JVM and container diagnostics and drives the related runtime switches. It turns network
 * trace logging on or off through logger levels and system properties, and writes thread dumps,
 * system and security properties and container MBean attributes to a logger. It also starts an
 * RMI-based JMX connector on a chosen local address and walks objects by reflection to build a
 * debug string. Each dump formats into a StringBuilder through a Formatter and calls flushBuffer
 * whenever the text passes MAX_DUMP_SIZE, so a large dump is split over several SEVERE records.
 * Trace state lives in static maps filled once by the static initializer and in JVM-wide logger
 * levels and properties, which the synchronized methods change.
 */
package com.elsatia.container.config;

import com.elsatia.container.config.jvmcompatibility.SecurityCompatibility;
import com.elsatia.container.config.management.ManagementUtil;
import com.elsatia.logging.ThresholdHandler;
import com.elsatia.util.ClassUtil;
import com.elsatia.util.CollectionUtil;
import com.elsatia.util.ExecutorUtil;
import com.elsatia.util.LogUtil;
import com.elsatia.util.StringUtil;

import java.io.File;
import java.io.ObjectStreamException;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ContainerDiagnosticUtil {
    /**
     * Logger names mapped to the level they get while connector tracing is on; filled only by the
     * static block and read-only afterwards.
     */
    private static final Map<String, Level> NETWORK_LOGGER_SETTINGS = new HashMap<String, Level>();
    /**
     * System properties set verbatim when connector tracing is enabled and cleared again when it
     * is disabled.
     */
    private static final Map<String, String> NETWORK_SYSTEM_PROPERTIES = new HashMap<String, String>();
    /**
     * Holds strong references to the loggers whose level was raised, because the logging manager
     * keeps loggers weakly and a collected logger would lose its level.
     */
    private static final Set<Logger> NETWORK_LOGGERS = new HashSet<Logger>();

    /**
     * The standard JSSE debug property, and the value used when the container itself asks for SSL
     * debugging.
     */
    private static final String PROPERTY_SSL_DEBUG = "javax.net.debug";
    private static final String DEFAULT_SSL_DEBUG = "all";

    /**
     * Points at a capture rules file; set from the conf directory only when no value is already
     * present.
     */
    private static final String PROPERTY_HTTP_CAPTURE_RULES = "sun.net.http.captureRules";

    //readResolve keeps a single FORCE level instance when deserialized
    private static final Level FORCE_LEVEL = new Level("FORCE", Level.SEVERE.intValue() + 100) {
        private static final long serialVersionUID = 20100323L;

        // FORCE is SEVERE's 1000 plus 100, i.e. 1100, so any logger or handler whose threshold is
        // SEVERE or lower still passes forceLog records.
        private Object readResolve() throws ObjectStreamException {
            return FORCE_LEVEL;
        }
    };

    /**
     * Character count past which a dump buffer is logged early; the check runs after a whole
     * thread or MBean is written, so a chunk can exceed this by one entry.
     */
    private static final int MAX_DUMP_SIZE = 10000;
    /**
     * Longest string getDebugInfo returns; longer results are logged in full and cut to this
     * length.
     */
    private static final int MAX_DEBUG_INFO_SIZE = 500;
    
    static {
        // HashMap order is unspecified, so loggers and properties are applied in no fixed order;
        // each entry is independent of the others.
        NETWORK_LOGGER_SETTINGS.put("sun.net.www.protocol.http.HttpURLConnection", Level.FINEST);
        NETWORK_LOGGER_SETTINGS.put("javax.enterprise.resource.webservices.jaxws.handler", Level.FINEST);
        NETWORK_SYSTEM_PROPERTIES.put("com.sun.xml.ws.transport.http.client.HttpTransportPipe.dump", "true");
        
        NETWORK_LOGGER_SETTINGS.put("httpclient", Level.FINE);
        NETWORK_LOGGER_SETTINGS.put("httpclient.wire.header", Level.FINE);
        NETWORK_LOGGER_SETTINGS.put("httpclient.wire.content", Level.FINE);
        NETWORK_LOGGER_SETTINGS.put("org.apache.http.impl.client.DefaultHttpClient", Level.FINE);
        NETWORK_LOGGER_SETTINGS.put("org.apache.http.wire", Level.FINE);
        NETWORK_LOGGER_SETTINGS.put("org.apache.http.headers", Level.FINE);

        NETWORK_LOGGER_SETTINGS.put("org.apache.axis.TIME", Level.FINE);
        NETWORK_LOGGER_SETTINGS.put("org.apache.axis.EXCEPTIONS", Level.FINE);
        NETWORK_LOGGER_SETTINGS.put("org.apache.axis.enterprise", Level.FINE);
        NETWORK_LOGGER_SETTINGS.put("org.apache.axis.AxisEngine", Level.FINE);
        NETWORK_LOGGER_SETTINGS.put("org.apache.axis.AxisFault", Level.FINE);
        NETWORK_LOGGER_SETTINGS.put("org.apache.axisProperties", Level.FINE);
        NETWORK_LOGGER_SETTINGS.put("org.apache.axis.client.AxisClient", Level.FINE);
        NETWORK_LOGGER_SETTINGS.put("org.apache.axis.client.Call", Level.FINE);
        NETWORK_LOGGER_SETTINGS.put("org.apache.axis.Message", Level.FINE);
        NETWORK_LOGGER_SETTINGS.put("org.apache.axis.MessageContext", Level.FINE);
        NETWORK_LOGGER_SETTINGS.put("org.apache.axis.transport.http.HTTPSender", Level.FINE);
    }

    //appended to debug info output that was cut short
    private static final String TRUNCATION_STR = StringUtil.LINE_SEPARATOR
        + "truncated (see log for full output)...";

    /**
     * Null until the first findBestLocalAddress call; read and written only under the class lock
     * of that synchronized method.
     */
    private static InetAddress BEST_LOCAL_ADDR;
    
    private ContainerDiagnosticUtil() {
    }

    /**
     * Dispatches on the flag; containerConfig is only dereferenced when tracing is turned on, so
     * it may be null when turning it off.
     */
    public static synchronized void enableConnectorTraceLogging(
            boolean connectorTrace, ContainerConfig containerConfig) {
        if (connectorTrace) {
            enableConnectorTraceLogging(containerConfig.getConfDirectory());
        } else {
            disableConnectorTraceLogging();
        }            
    }

    /**
     * Raises every listed logger to its level, keeps a reference to it, and sets the network
     * properties. Calling it twice is harmless, since the set ignores duplicates and the values
     * are simply set again.
     */
    protected static synchronized void enableConnectorTraceLogging(
            File confDirectory) {
        File defaultCaptureFile = new File(confDirectory, "http_capture_rules.txt");
        
        for (Map.Entry<String, Level> networkLogger : NETWORK_LOGGER_SETTINGS.entrySet()) {
            Logger logger = Logger.getLogger(networkLogger.getKey());
            logger.setLevel(networkLogger.getValue());
            NETWORK_LOGGERS.add(logger);
        }
        for (Map.Entry<String, String> networkProperty : NETWORK_SYSTEM_PROPERTIES.entrySet()) {
            System.setProperty(networkProperty.getKey(), networkProperty.getValue());
        }

        // An existing non-empty capture rules value wins; the default file path is used only if
        // that file exists in the conf directory.
        if ((StringUtil.isEmpty(System.getProperty(PROPERTY_HTTP_CAPTURE_RULES)))
                && defaultCaptureFile.exists()) {
            System.setProperty(PROPERTY_HTTP_CAPTURE_RULES, defaultCaptureFile.getPath());
        }
    }

    /**
     * Loggers are reset to INFO, not to whatever level they had before enabling, and the capture
     * rules property is cleared even if it was set outside this class.
     */
    protected static synchronized void disableConnectorTraceLogging() {
        for (String networkLogger : NETWORK_LOGGER_SETTINGS.keySet()) {
            Logger logger = Logger.getLogger(networkLogger);
            logger.setLevel(Level.INFO);
            NETWORK_LOGGERS.remove(logger);
        }
        
        for (String networkProperty : NETWORK_SYSTEM_PROPERTIES.keySet()) {
            System.clearProperty(networkProperty); 
        }
        System.clearProperty(PROPERTY_HTTP_CAPTURE_RULES);
    }

    /**
     * Debug is on if any flag is set or an SSL debug value exists; a non-null sslDebug alone is
     * enough.
     */
    protected static boolean getDebugValue(boolean containerDebug,
            boolean containerTrace, boolean connectorTrace, String sslDebug) {
        return containerTrace || connectorTrace || (sslDebug != null) || containerDebug;
    }

    /**
     * A container request always yields "all"; otherwise the current javax.net.debug value is
     * used, with a blank value becoming null so that getDebugValue treats it as off.
     */
    protected static String getSslDebugValue(boolean isContainerProperty) {
        if (isContainerProperty) {
            return DEFAULT_SSL_DEBUG;
        }
        return StringUtil.trimToNull(System.getProperty(PROPERTY_SSL_DEBUG));
    }

    /**
     * Tracing of either kind counts as trace mode; debug mode is a superset of this.
     */
    protected static boolean getTraceValue(boolean containerTrace,
            boolean connectorTrace) {
        return containerTrace || connectorTrace;
    }

    /**
     * A null value leaves javax.net.debug as it is; nothing here ever clears the property.
     */
    protected static synchronized void enableSslDebugLogging(
            String sslDebug) {
        if (sslDebug != null) {
            System.setProperty(PROPERTY_SSL_DEBUG, sslDebug);
        }
    }

    /**
     * Monitor and synchronizer details are requested only when the MXBean supports them, because
     * asking for an unsupported kind makes dumpAllThreads throw. The output is a VM header, one
     * block per thread and then the system config, and any failure becomes a single warning.
     */
    public static void dumpAllThreads(Logger logger) {
        try {
            RuntimeMXBean runtimeMBean = ManagementFactory.getRuntimeMXBean();
            OperatingSystemMXBean osMBean = ManagementFactory.getOperatingSystemMXBean();
            ThreadMXBean threadMBean = ManagementFactory.getThreadMXBean();
            ThreadInfo[] tinfos = threadMBean.dumpAllThreads(
                threadMBean.isObjectMonitorUsageSupported(), threadMBean.isSynchronizerUsageSupported());
            StringBuilder out = new StringBuilder();
            Formatter fmt = new Formatter(out);
            fmt.format("*** THREAD DUMP ***%n");
            fmt.format("%s (%s %s)%n", runtimeMBean.getVmName(), runtimeMBean.getVmVersion(), System.getProperty("java.vm.info"));
            fmt.format("%s %s %s%n", osMBean.getName(), osMBean.getArch(), osMBean.getVersion());
            fmt.format("Local vmId: %s%n%n", runtimeMBean.getName());
            for (ThreadInfo tinfo : tinfos) {
                formatThreadInfo(fmt, tinfo);
                // Flushes mid-dump with a continuation marker so that no single log record grows
                // without bound.
                if (out.length() > MAX_DUMP_SIZE) {
                    flushBuffer(logger, Level.SEVERE, fmt, false);
                }
            }
            dumpSystemConfig(fmt);
            fmt.format("%n");
            // The last chunk carries no continuation marker.
            flushBuffer(logger, Level.SEVERE, fmt, true);
        } catch (Throwable t) {
            LogUtil.warning(logger, "Failed dumping stack traces to log", t);
        }
    }

    /**
     * Writes only the properties part of a thread dump, as one final chunk.
     */
    public static void dumpSystemConfig(Logger logger) {
        try {
            StringBuilder out = new StringBuilder();
            Formatter fmt = new Formatter(out);
            dumpSystemConfig(fmt);
            fmt.format("%n");
            flushBuffer(logger, Level.SEVERE, fmt, true);
        } catch (Throwable t) {
            LogUtil.warning(logger, "Failed dumping system config to log", t);
        }        
    }

    /**
     * Writes three sorted sections: JVM system properties, then the system and security property
     * sets from SecurityCompatibility, each heading tagged with the current compatibility level.
     */
    private static void dumpSystemConfig(Formatter fmt) {
        formatProperties(fmt, "System Properties", System.getProperties());

        String compatLevel = SecurityCompatibility.getCompatibility();
        formatProperties(fmt, "Security Compat[" + compatLevel
            + "], System Properties", SecurityCompatibility.getSystemProperties());
        formatProperties(fmt, "Security Compat[" + compatLevel
            + "], Security Properties", SecurityCompatibility.getSecurityProperties());
    }

    private static void formatProperties(Formatter fmt, String propsType, Properties props) {
        fmt.format("%n%s:%n%n", propsType);
        // stringPropertyNames includes defaults and only entries whose key and value are Strings;
        // the TreeSet sorts them, and escapeJava turns newlines and tabs into escapes so each
        // property stays on one line.
        for (String propName : new TreeSet<String>(props.stringPropertyNames())) {
            fmt.format("    %s = %s%n", propName, StringEscapeUtils.escapeJava(props.getProperty(propName)));
        }
    }

    /**
     * Covers every MBean in the container services domain. Errors are caught per bean, so one
     * failing MBean logs a warning and the rest are still dumped.
     */
    public static void dumpAllContainerAttributes(Logger logger) {
        try {
            StringBuilder out = new StringBuilder();
            Formatter fmt = new Formatter(out);
            fmt.format("*** CONTAINER INFO DUMP ***%n");
            MBeanServer mbs = ManagementUtil.getMBeanServer();
            for (ObjectName on : mbs.queryNames(new ObjectName("com.elsatia.container.services:*"), null)) {
                try {
                    fmt.format("%s%n%n", on);
                    
                    String[] attrNames = getAttributeNames(on, mbs, logger);
                    // getAttributeNames returns null on failure; that case, like a bean with no
                    // readable attributes, skips getAttributes and prints only the name.
                    if (!CollectionUtil.isEmpty(attrNames)) {
                        AttributeList attrs = mbs.getAttributes(on, attrNames);
                        for (Attribute attr : attrs.asList()) {
                            Object value = attr.getValue();
                            // Object arrays are wrapped as lists so their elements print instead
                            // of an array identity; primitive arrays are printed unchanged.
                            if (value instanceof Object[]) {
                                value = Arrays.asList((Object[]) value);
                            }
                            fmt.format("    %s = %s%n", attr.getName(), value);
                        }
                    }
                    fmt.format("%n");

                    if (out.length() > MAX_DUMP_SIZE) {
                        flushBuffer(logger, Level.SEVERE, fmt, false);
                    }
                } catch (Throwable t) {
                    LogUtil.warning(logger, "Failed getting mbean " + on + " attributes", t);
                }
            }
            flushBuffer(logger, Level.SEVERE, fmt, true);
        } catch (Throwable t) {
            LogUtil.warning(logger, "Failed dumping stack traces to log", t);
        }        
    }

    /**
     * Calls a static no-argument method on a class looked up by name, passing a null target. If
     * the class is absent this becomes an IllegalStateException; any other reflective error
     * propagates as a checked exception.
     */
    public static void dumpInstrumentation()
        throws Exception
    {
        try {
            Class<?> saveClass = Class.forName("net.sourceforge.cobertura.coveragedata.ProjectData");
            Method saveMethod = saveClass.getDeclaredMethod("saveGlobalProjectData");
            saveMethod.invoke(null);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Atom is not instrumented");
        }

    }

    /**
     * Flushes every root handler, ignoring errors so that one failing handler does not stop the
     * others.
     */
    public static void flushLog() {
        Logger baseLogger = Logger.getLogger("");
        for (Handler h : baseLogger.getHandlers()) {
            try {
                h.flush();
            } catch (Throwable t) { }
        }
    }

    /**
     * Logs one record at the FORCE level on the root logger, so handlers that only pass high
     * levels still receive it.
     */
    public static void forceLog() {
        Logger baseLogger = Logger.getLogger("");
        baseLogger.log(FORCE_LEVEL, "Detailed log dump requested");
    }
    
    /**
     * A true flag disables every root ThresholdHandler and false enables them again; other handler
     * types are left untouched.
     */
    public static void enableDebugLogging(boolean enableDebug) {
        Logger baseLogger = Logger.getLogger("");
        for (Handler h : baseLogger.getHandlers()) {
            if (h instanceof ThresholdHandler) {
                ((ThresholdHandler) h).setEnabled(!enableDebug);
            }
        }
    }

    /**
     * Returns false when ExecutorUtil finds no thread for the id; otherwise it only sets the
     * interrupt flag, and the thread decides how to react.
     */
    public static boolean interruptThread(long threadId) {
        Thread targetThread = ExecutorUtil.getThread(threadId);
        if (targetThread == null) {
            return false;
        }
        
        targetThread.interrupt();
        
        return true;
    }

    public static String getVmId(Logger logger) {
        try {
            return ManagementFactory.getRuntimeMXBean().getName();
        } catch (Throwable t) {
            LogUtil.warnDebug(logger, "Failed getting local vm name", t);
            return "<unknown>";
        }
    }
    
    @SuppressWarnings("restriction")
    public static JMXServiceURL getRemoteJMXUrl(String host, int port) throws MalformedURLException {
        return new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
    }
    
    @SuppressWarnings("restriction")
    public static JMXServiceURL getLocalJMXUrl(String localAddr, int port, Logger logger) throws Exception {
        if (localAddr == null) {
            localAddr = findBestLocalAddress().getHostAddress();
        }
        // For example "fe80::1" becomes "[fe80::1]"; a colon is taken to mean an IPv6 literal.
        if (localAddr.indexOf(':') >= 0) {
            //an IPv6 literal goes in brackets in a url
            localAddr = "[" + localAddr + "]";
        }
        return new JMXServiceURL(
            "service:jmx:rmi://" + localAddr + ":" + port + "/jndi/rmi://" + localAddr + ":" + port + "/jmxrmi");
    }
    
    @SuppressWarnings("restriction")
    public static void startRemoteJMXConnector(int port, Logger logger) {
        // Uses the default local address and exposes ManagementUtil's server under the name
        // "platform".
        startRemoteJMXConnector(null, port, logger, ManagementUtil.getMBeanServer(), "platform");
    }

    @SuppressWarnings("restriction")
    public static void startRemoteJMXConnector(String localAddr, int port,
            Logger logger, MBeanServer connMBeanServer, String name) {
        // Checked before the try block, so these arguments fail with IllegalArgumentException
        // instead of the wrapped IllegalStateException.
        if ((connMBeanServer == null) || (name == null)) {
            throw new IllegalArgumentException("server and name must be provided");
        }
        try {
            //failure to create the rmi registry is only logged
            try {
                LocateRegistry.createRegistry(port);
            } catch (Throwable t) {
                LogUtil.warning(logger, "Failed starting rmi registry on port " + port, t);
            }
            // The connector exposes connMBeanServer, but its own MBean is always registered in
            // ManagementUtil's server under connectors:protocol=rmi,name=<name>.
            JMXServiceURL jmxUrl = getLocalJMXUrl(localAddr, port, logger);
            MBeanServer mBeanServer = ManagementUtil.getMBeanServer();
            JMXConnectorServer connServer = JMXConnectorServerFactory.newJMXConnectorServer(
                jmxUrl, null, connMBeanServer);            
            ObjectName connServerName = new ObjectName("connectors:protocol=rmi,name=" + name);
            // A connector already registered under the same name is stopped and unregistered
            // first, so calling this again replaces it; a failed stop is only logged, while a
            // failed unregister aborts the call.
            if (mBeanServer.isRegistered(connServerName)) {
                try {
                    mBeanServer.invoke(connServerName, "stop", null, null);
                } catch (Throwable t) {
                    LogUtil.warning(logger, "Failed stopping previous remote jmx connector", t);
                }
                mBeanServer.unregisterMBean(connServerName);
            }
            mBeanServer.registerMBean(connServer, connServerName);
            // The connector is started only after it is registered, so a registration failure
            // leaves it unstarted.
            connServer.start();
        } catch (Throwable t) {
            throw new IllegalStateException("failed starting remote jmx connector on port " + port, t);
        }
    }

    /**
     * Uses InetAddress.getLocalHost and, if that is loopback, the first suitable interface
     * address, keeping loopback when none is found. An exception from getLocalHost propagates and
     * caches nothing, so the next call tries again.
     */
    public static synchronized InetAddress findBestLocalAddress() throws Exception {
        if (BEST_LOCAL_ADDR == null) {
            InetAddress localAddr = InetAddress.getLocalHost();
            if (localAddr.isLoopbackAddress()) {
                //the result is cached for the rest of the jvm session
                InetAddress nonLoopbackAddr = findNonLoopbackAddress();
                if (nonLoopbackAddr != null) {
                    localAddr = nonLoopbackAddr;
                }
            }
            BEST_LOCAL_ADDR = localAddr;
        }
        return BEST_LOCAL_ADDR;
    }

    /**
     * Returns the first non-loopback address on an up, non-loopback interface, or null.
     * preferIPv6Addresses skips IPv4 addresses and preferIPv4Stack skips IPv6 ones; with both set,
     * only addresses of other types can be returned.
     */
    public static InetAddress findNonLoopbackAddress() throws Exception {
        boolean preferIPv4 = Boolean.getBoolean("java.net.preferIPv4Stack");
        boolean preferIPv6 = Boolean.getBoolean("java.net.preferIPv6Addresses");
        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        while (ifaces.hasMoreElements()) {
            NetworkInterface iface = ifaces.nextElement();
            try {
                // If the interface state cannot be read, the SocketException is ignored and the
                // interface is scanned anyway.
                if (!iface.isUp() || iface.isLoopback()) {
                    continue;
                }
            } catch (SocketException e) {
                //nop
            }
            Enumeration<InetAddress> addrs = iface.getInetAddresses();
            while (addrs.hasMoreElements()) {
                InetAddress addr = addrs.nextElement();
                if (addr.isLoopbackAddress()) {
                    continue;
                } else if ((addr instanceof Inet4Address)) {
                    if (preferIPv6) {
                        continue;
                    }
                } else if ((addr instanceof Inet6Address)) {
                    if (preferIPv4) {
                        continue;
                    }
                }
                return addr;
            }
        }
        return null;
    }

    /**
     * Splits the lookup on '#' and lets each segment transform the current state. CONFIG. and
     * ACCOUNT. segments fetch a service from the config, __TO_STRING replaces the state with a
     * reflective multi-line dump including transients, and a segment with a null state is loaded
     * as a class name. Any other segment reads a field, or calls a no-argument method if it ends
     * in ")". For example "a.B#INSTANCE#size()" loads a.B, reads its static INSTANCE field and
     * calls size() on the result.
     */
    public static String getDebugInfo(String lookupStr, ContainerConfig config, Logger logger) {
        if (StringUtil.isBlank(lookupStr)) {
            throw new IllegalArgumentException("lookup string must not be blank");
        }
        String[] pathStrs = StringUtil.fastSplit('#', lookupStr);
        Object curState = null;
        try {
            for (String pathStr : pathStrs) {
                if (StringUtil.isBlank(pathStr)) {
                    throw new IllegalArgumentException("lookup segment must not be blank");
                }
                if (pathStr.startsWith("CONFIG.")) {
                    String serviceName = StringUtil.fastSplit('.', pathStr, 2)[1];
                    curState = config.getService(serviceName);
                } else if (pathStr.startsWith("ACCOUNT.")) {
                    String[] pathComps = StringUtil.fastSplit('.', pathStr, 3);
                    String acctName = pathComps[1];
                    // A blank account part falls back to the container's own account id.
                    if (StringUtil.isBlank(acctName)) {
                        acctName = config.getContainerAccountId();
                    }
                    String serviceName = pathComps[2];
                    AccountConfig acct = config.getAccountConfig(acctName);
                    curState = acct.getService(serviceName);
                } else if (pathStr.equals("__TO_STRING")) {
                    curState = ToStringBuilder.reflectionToString(curState,
                        ToStringStyle.MULTI_LINE_STYLE, true);
                } else if (curState == null) {
                    curState = ClassUtil.getContextClassLoader(ContainerDiagnosticUtil.class)
                        .loadClass(pathStr);
                } else {
                    Class<?> curStateClazz = null;
                    if (curState instanceof Class<?>) {
                        curStateClazz = (Class<?>) curState;
                        // A Class in the state means a static member follows, so the target passed
                        // to get or invoke becomes null.
                        curState = null;
                    } else {
                        curStateClazz = curState.getClass();
                    }
                    if (pathStr.endsWith(")")) {
                        int parenPos = pathStr.indexOf("(");
                        String methodStr = pathStr.substring(0, parenPos);
                        String argsStr = pathStr.substring(parenPos + 1, pathStr.length() - 1);
                        Object[] args = null;
                        // Only an empty argument list is accepted; any text between the
                        // parentheses rejects the lookup.
                        if (!StringUtil.isBlank(argsStr)) {
                            throw new UnsupportedOperationException("args not supported yet");
                        }
                        Method method = findMethod(curStateClazz, methodStr);
                        curState = method.invoke(curState, args);
                    } else {
                        Field field = findField(curStateClazz, pathStr);
                        curState = field.get(curState);
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including lookup misses from findField or findMethod, is rethrown
            // with the full lookup string attached.
            throw new RuntimeException("Failed processing lookup " + lookupStr, e);
        }
                        
        // Wrapping the array in a one-element Object[] lets deepToString handle primitive and
        // nested arrays; stripping the outer brackets turns int[]{1,2} from "[[1, 2]]" into "[1,
        // 2]".
        if ((curState != null) && (curState.getClass().isArray())) {
            String tmpStr = Arrays.deepToString(new Object[] {curState});
            curState = tmpStr.substring(1, tmpStr.length() - 1);
        }
        String curStateStr = StringUtil.toString(curState, null);
        // Over 500 characters, the full text is logged at SEVERE under a header and the caller
        // gets the first 500 characters plus TRUNCATION_STR.
        if (StringUtil.length(curStateStr) > MAX_DEBUG_INFO_SIZE) {
            logger.log(Level.SEVERE, "*** DEBUG INFO '" + lookupStr + "' ***");
            logger.log(Level.SEVERE, curStateStr);
            curStateStr = new StringBuilder(MAX_DEBUG_INFO_SIZE + TRUNCATION_STR.length())
                .append(curStateStr, 0, MAX_DEBUG_INFO_SIZE).append(TRUNCATION_STR).toString(); 
        }

        return curStateStr;
    }

    /**
     * Walks from the given class up through its superclasses and takes the first declared
     * no-argument method with that name, private ones included. Interfaces are not searched, and
     * setAccessible allows non-public methods to be called.
     */
    private static Method findMethod(Class<?> clazz, String methodName) throws Exception {
        Class<?> startClazz = clazz;
        Method method = null;
        while ((method == null) && (clazz != null)) {
            try {
                method = clazz.getDeclaredMethod(methodName);
            } catch (NoSuchMethodException e) {
                //nop
            }
            clazz = clazz.getSuperclass();
        }
        if (method == null) {
            throw new IllegalArgumentException("Could not find method " + methodName + " on " + startClazz);
        }
        if (!method.isAccessible()) {
            method.setAccessible(true);
        }
        return method;
    }

    /**
     * Same upward walk for fields, so a field declared in a subclass hides a same-named one in its
     * superclass; setAccessible allows private fields to be read.
     */
    private static Field findField(Class<?> clazz, String fieldName) throws Exception {
        Class<?> startClazz = clazz;
        Field field = null;
        while ((field == null) && (clazz != null)) {
            try {
                field = clazz.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                //nop
            }
            clazz = clazz.getSuperclass();
        }
        if (field == null) {
            throw new IllegalArgumentException("Could not find field " + fieldName + " on " + startClazz);
        }
        if (!field.isAccessible()) {
            field.setAccessible(true);
        }
        return field;
    }

    /**
     * Returns the readable attribute names in sorted order, or null after logging a warning if the
     * MBean info cannot be read.
     */
    private static String[] getAttributeNames(
            ObjectName mbeanName, MBeanServer mbs, Logger logger) {
        try {
            MBeanInfo mbi = mbs.getMBeanInfo(mbeanName);
            Collection<String> names = new TreeSet<String>();
            for (MBeanAttributeInfo attrInfo : mbi.getAttributes()) {
                if (attrInfo.isReadable()) {
                    names.add(attrInfo.getName());
                }
            }
            return names.toArray(new String[names.size()]);
        } catch (Throwable t) {
            LogUtil.warning(logger, "Failed getting mbean " + mbeanName + " attribute names", t);
            return null;
        }
    }

    /**
     * Logs the whole buffer as one record, empties it and starts the next chunk with a blank line.
     * The cast assumes the Formatter was built over a StringBuilder, which holds for every dump
     * method here.
     */
    private static void flushBuffer(Logger logger, Level level, Formatter fmt, boolean isFinal) {
        if (!isFinal) {
            fmt.format("%nto be continued...%n");
        }
        fmt.flush();
        StringBuilder out = (StringBuilder) fmt.out();
        logger.log(level, out.toString());
        out.setLength(0);
        fmt.format("%n");
    }
    
    /**
     * Writes a header line with the thread name, id, state, lock, owner and suspended or native
     * flags, then the stack frames with lock annotations, then any owned synchronizers, followed
     * by a blank line.
     */
    private static void formatThreadInfo(Formatter fmt, ThreadInfo ti) {
        fmt.format("%s", "\"" + ti.getThreadName() + "\"" +
                     " Id=" + ti.getThreadId() + 
                     " " + ti.getThreadState());
        if (ti.getLockName() != null) {
            fmt.format(" on " + ti.getLockName());
        }
        if (ti.getLockOwnerName() != null) {
            fmt.format("%s", " owned by \"" + ti.getLockOwnerName() +
                         "\" Id=" + ti.getLockOwnerId());
        }
        if (ti.isSuspended()) {
            fmt.format(" (suspended)");
        }
        if (ti.isInNative()) {
            fmt.format(" (in native)");
        }
        fmt.format("%n");

        StackTraceElement[] stackTrace = ti.getStackTrace();
        MonitorInfo[] monitors = ti.getLockedMonitors();
        for (int i = 0; i < stackTrace.length; i++) {
            StackTraceElement ste = stackTrace[i];
            fmt.format("\tat " + ste.toString());
            fmt.format("%n");
            // Only the top frame gets the blocked or waiting line, since the lock info describes
            // what the thread is waiting on now; other states print nothing.
            if (i == 0 && ti.getLockInfo() != null) {
                Thread.State ts = ti.getThreadState();
                switch (ts) {
                    case BLOCKED:
                        fmt.format("\t-  blocked on " + ti.getLockInfo());
                        fmt.format("%n");
                        break;
                    case WAITING:
                        fmt.format("\t-  waiting on " + ti.getLockInfo());
                        fmt.format("%n");
                        break;
                    case TIMED_WAITING:
                        fmt.format("\t-  waiting on " + ti.getLockInfo());
                        fmt.format("%n");
                        break;
                    default:
                }
            }

            for (MonitorInfo mi : monitors) {
                // Each locked monitor is printed under the frame whose depth matches; a monitor
                // reported with depth -1 matches no frame and is not shown.
                if (mi.getLockedStackDepth() == i) {
                    fmt.format("\t-  locked " + mi);
                    fmt.format("%n");
                }
            }
        }

        LockInfo[] locks = ti.getLockedSynchronizers();
        // The array is empty when synchronizer usage was not requested, so this section is then
        // omitted.
        if (locks.length > 0) {
            fmt.format("%n\tNumber of locked synchronizers = " + locks.length);
            fmt.format("%n");
            for (LockInfo li : locks) {
                fmt.format("\t- " + li);
                fmt.format("%n");
            }
        }
        fmt.format("%n%n");
    }
}
