/*
 * Exposes the runtime-level container configuration to JMX clients as a mostly read-only view. It
 * covers identity values, directory paths, flags for tenancy, clustering, debugging and disabled
 * features, build and status information, and links to the service, config and status-event
 * registries. No-argument is and get methods become read-only attributes. Methods that take
 * parameters or return void are published as operations. Detail for each account is reached
 * through getAccountConfig and the returned AccountConfigMXBean.
 */
package com.elsatia.container.config.management;

import com.elsatia.container.config.ContainerConfig;
import com.elsatia.container.config.ContainerStatus;
import com.elsatia.util.management.DisplayInfo;
import com.elsatia.util.management.OperationDisplayInfo;
import com.elsatia.util.management.ParameterDisplayInfo;
import com.elsatia.util.management.ServiceRegistryMXBean;

import java.util.Date;
import java.util.List;

import javax.management.MXBean;

/**
 * Management interface for the runtime-level container configuration.
 */
@MXBean
@DisplayInfo("The configuration of the container")
public interface ContainerConfigMXBean {

    @DisplayInfo("Whether this container supports multiple accounts")
    public boolean isMultiTenant();

    @DisplayInfo("Whether this container supports multiple nodes (molecule)")
    public boolean isClustered();

    /**
     * Enum types from ContainerConfig are published under MXBean mapping as their name strings, so
     * clients see the mode as text and not as the enum class.
     */
    @DisplayInfo("The mode used to execute processes")
    public ContainerConfig.ProcessExecMode getProcessExecMode();

    @DisplayInfo("The mode which controls what type of listeners are started")
    public ContainerConfig.ListenerMode getStartListeners();

    @DisplayInfo("Whether or not private code is allowed to be executed on this container")
    public boolean isDisablePrivateCode();

    @DisplayInfo("Whether or not browsing is allowed to be done on this container")
    boolean isDisableConnectorBrowsing();

    @DisplayInfo("Whether or not user logs are allowed to be generated on this container")
    boolean isDisableUserLogs();

    @DisplayInfo("The base directory for this container")
    public String getBaseDirectoryPath();

    @DisplayInfo("The local base directory for this container, or null if undefined")
    public String getLocalBaseDirectoryPath();

    @DisplayInfo("The unique identifier of the account which owns this container")
    public String getContainerAccountId();

    @DisplayInfo("The unique identifier of this container")
    public String getContainerIdentifier();

    @DisplayInfo("The user-friendly name of this container")
    public String getContainerName();

    /**
     * @return locally unique container node id within the cluster -- generated per container
     */
    @DisplayInfo("The locally unique identifier of this container node within the cluster (if clustered)")
    public String getLocalHostId();

    /**
     * @return a globally unique container node id -- this id will change per container node
     * each time the configurations is persisted, so should not be used for anything except differentiating process
     * or execution logs.
     *
     * Note that this is set to the localHostId in local agents, so only use this when needing to differentiate logs.
     */
    @DisplayInfo("The globally (all of elsatia) unique identifier of this container node")
    public String getGlobalHostId();

    @DisplayInfo("The base url by which the container contacts the platform")
    public String getPlatformUrl();

    @DisplayInfo("The current build number of this container")
    public String getBuildNumber();

    @DisplayInfo("Whether or not debugging is enabled for this container")
    public boolean isDebug();

    @DisplayInfo("Whether or not trace is enabled for this container")
    public boolean isTrace();

    @DisplayInfo("Whether or not SSL debugging is enabled for this container")
    public boolean isSslDebug();

    @DisplayInfo("Whether or not connector trace logging is enabled for this container")
    public boolean isConnectorTrace();

    @DisplayInfo("The time of the last change to the container status")
    public Date getLastStatusChangeTime();

    @DisplayInfo("The current status of this container")
    public ContainerStatus getStatus();

    @DisplayInfo("Whether or not this container is currently restarting")
    boolean isRestarting();

    @DisplayInfo("The name of the default charset used by the container")
    public String getDefaultCharsetName();

    /**
     * Published as a string array under MXBean mapping.
     */
    @DisplayInfo("The list of accountIds of accounts attached to this container")
    public List<String> getContainerAccountIdList();

    @DisplayInfo("The number of accounts attached to this container")
    public int getContainerAccountCount();

    /**
     * Like the other registry getters, this reference is sent as the ObjectName of the registered
     * registry MXBean, not as its contents.
     */
    @DisplayInfo("The registry of container-level services")
    public ServiceRegistryMXBean getServiceRegistry();

    @DisplayInfo("The registry of container-level configs")
    public ConfigRegistryMXBean getConfigRegistry();

    /**
     * Clients follow this ObjectName reference to the status event manager, whose getEvents map
     * arrives as TabularData.
     */
    @DisplayInfo("The status event manage for the container")
    public StatusEventManagerMXBean getStatusEventManager();

    @DisplayInfo("The security compatibility for the container")
    public String getSecurityCompatibility();

    /**
     * Takes a parameter, so it is an operation and not an attribute. It maps a container-level
     * service name to the object name string of that service's management bean.
     */
    @OperationDisplayInfo(value="Returns the objectname of the management service for the given service name", impact=0)
    public String getManagementServiceName(@ParameterDisplayInfo(value="The desired service name", name="serviceName")String serviceName);

    /**
     * The returned MXBean reference reaches clients as the ObjectName of the account's registered
     * AccountConfigMXBean.
     */
    @OperationDisplayInfo(value="Returns the account with the given id", impact=0)
    public AccountConfigMXBean getAccountConfig(@ParameterDisplayInfo(value="The target accountId", name="accountId")String accountId);

    @OperationDisplayInfo(value="Reloads the container properties", impact=1)
    public void reloadContainerProperties();

    @OperationDisplayInfo(value="Reloads the known container accountIds", impact=1)
    public void reloadContainerAccountIds();

    /**
     * A no-argument getter, so the MXBean naming rules publish it as the attribute TimeZoneId,
     * even though it carries an operation annotation.
     */
    @OperationDisplayInfo("The timezone of this container")
    public String getTimeZoneId();
}
