/*
 * Exposes the container's diagnostic operations as a management service, which ContainerLauncher
 * registers under the name ContainerDiagnostic during start-up. Each method hands off to the
 * static ContainerDiagnosticUtil method of the same name. The stored logger and config are passed
 * only to the calls that take them, and the instance keeps no other state.
 */
package com.elsatia.container.config;

import com.elsatia.container.config.management.ContainerDiagnosticMXBean;

import java.util.logging.Logger;

/**
 * The container's diagnostic management service: the {@link ContainerDiagnosticUtil} operations for the
 * container's config, writing to the given logger.
 */
public class ContainerDiagnostic implements ContainerDiagnosticMXBean {
    private final ContainerConfig _config;
    private final Logger _logger;

    public ContainerDiagnostic(ContainerConfig config, Logger logger) {
        _config = config;
        _logger = logger;
    }

    @Override
    public void dumpSystemConfig() {
        ContainerDiagnosticUtil.dumpSystemConfig(_logger);
    }

    @Override
    public void dumpAllThreads() {
        ContainerDiagnosticUtil.dumpAllThreads(_logger);
    }

    @Override
    public void dumpAllContainerAttributes() {
        ContainerDiagnosticUtil.dumpAllContainerAttributes(_logger);
    }

    /**
     * This is the one operation declared to throw a checked exception, and it passes that
     * exception straight to the management caller.
     */
    @Override
    public void dumpInstrumentation() throws Exception {
        ContainerDiagnosticUtil.dumpInstrumentation();
    }

    @Override
    public void flushLog() {
        ContainerDiagnosticUtil.flushLog();
    }

    @Override
    public void forceLog() {
        ContainerDiagnosticUtil.forceLog();
    }

    @Override
    public void enableDebugLogging(boolean enableDebug) {
        ContainerDiagnosticUtil.enableDebugLogging(enableDebug);
    }

    @Override
    public boolean interruptThread(long threadId) {
        return ContainerDiagnosticUtil.interruptThread(threadId);
    }

    @Override
    public String getDebugInfo(String lookupStr) {
        // This is the only operation that receives both the container config and the logger.
        return ContainerDiagnosticUtil.getDebugInfo(lookupStr, _config, _logger);
    }

    @Override
    public void startRemoteJMXConnector(int port) {
        ContainerDiagnosticUtil.startRemoteJMXConnector(port, _logger);
    }

    @Override
    public void enableConnectorTraceLogging(boolean connectorTrace) {
        ContainerDiagnosticUtil.enableConnectorTraceLogging(connectorTrace, _config);
    }
}
