/*
 * Gives operators diagnostic actions on a running container. These include dumping configuration,
 * threads, service attributes and instrumentation to the log, controlling log flushing and debug
 * buffering, interrupting a thread by id, a reflective info lookup, toggling connector tracing and
 * opening a remote JMX connector. None of the methods is a no-argument getter or a setter, so each
 * is published as an operation and not as an attribute.
 */
package com.elsatia.container.config.management;

import com.elsatia.util.management.DisplayInfo;
import com.elsatia.util.management.OperationDisplayInfo;
import com.elsatia.util.management.ParameterDisplayInfo;

import javax.management.MXBean;

@MXBean
@DisplayInfo("A service which provides diagnostic capabilities for the container")
public interface ContainerDiagnosticMXBean {

    @OperationDisplayInfo(value="Dumps system configuration info for this container to the log", impact=0)
    public void dumpSystemConfig();

    @OperationDisplayInfo(value="Dumps info for all the threads in this container to the log", impact=0)
    public void dumpAllThreads();

    @OperationDisplayInfo(value="Dumps info for all the services in this container to the log", impact=0)
    public void dumpAllContainerAttributes();

    /**
     * The only method here that declares a checked Exception. The MBean server wraps such a
     * failure in an MBeanException for the caller.
     */
    @OperationDisplayInfo(value="Dumps current instrumentation data for this container (if instrumented)", impact=0)
    public void dumpInstrumentation() throws Exception;

    @OperationDisplayInfo(value="Flushes any pending log events at the current log level", impact=2)
    public void flushLog();

    @OperationDisplayInfo(value="Flushes any pending log events at the most detailed log level (similar to an error situation)", impact=2)
    public void forceLog();

    /**
     * Switches on or off the buffering whose pending events flushLog and forceLog push out at
     * their respective levels.
     */
    @OperationDisplayInfo(value="Enables/disables 'debug' behavior (buffering) for the container log.", impact=2)
    public void enableDebugLogging(@ParameterDisplayInfo(value="Whether or not debug behavior is enabled", name="enableDebug")boolean enableDebug);

    @OperationDisplayInfo(value="Attempts to interrupt the thread with the given thread id.  Returns 'true' if the thread was interrupted, 'false' otherwise", impact=1)
    public boolean interruptThread(@ParameterDisplayInfo(value="The id of the thread to be interrupted", name="threadId")long threadId);

    @OperationDisplayInfo(value="Attempts to retrieve arbitrary information from the container using a reflective lookup string.", impact=2)
    public String getDebugInfo(@ParameterDisplayInfo(value="Lookup string for retrieving desired info", name="lookupStr")String lookupStr);

    @OperationDisplayInfo(value="Starts a remote jmx connector for the platform mbean server on the given port.", impact=2)
    public void startRemoteJMXConnector(@ParameterDisplayInfo(value="Port for remote access", name="port") int port);

    @OperationDisplayInfo(value="Toggles connector trace logging for the container.", impact=1)
    public void enableConnectorTraceLogging(@ParameterDisplayInfo(value="Whether or not connector tracing is enabled", name="connectorTrace")boolean connectorTrace);
}
