/*
 * Exposes one account's configuration to JMX clients: its identifiers, storage directory and
 * default time zone, links to its config and service registries, a reload operation and a
 * service-name lookup. Because it is marked @MXBean, its values are published through the standard
 * open-type mapping.
 */
package com.elsatia.container.config.management;

import com.elsatia.util.management.DisplayInfo;
import com.elsatia.util.management.OperationDisplayInfo;
import com.elsatia.util.management.ParameterDisplayInfo;
import com.elsatia.util.management.ServiceRegistryMXBean;

import javax.management.MXBean;

@MXBean
@DisplayInfo("The configuration of an account on this container")
public interface AccountConfigMXBean {

    @DisplayInfo("The unique identifier of this account")
    String getAccountId();

    @DisplayInfo("The base directory in which account specific info is stored for this account")
    String getAccountDirectoryPath();

    /**
     * Under MXBean mapping, a returned MXBean interface reaches clients as the ObjectName of that
     * registry, so the registry must itself be registered for this attribute to resolve.
     */
    @DisplayInfo("The registry of account-level configs")
    ConfigRegistryMXBean getConfigRegistry();

    @DisplayInfo("The registry of account-level services")
    ServiceRegistryMXBean getServiceRegistry();

    /**
     * Takes an argument, so it is published as an operation and not as an attribute, despite the
     * get prefix.
     */
    @OperationDisplayInfo(value="Returns the objectname of the management service for the given account service name", impact=0)
    String getManagementServiceName(@ParameterDisplayInfo(value="The desired service name", name="serviceName")String serviceName);

    @OperationDisplayInfo(value="Reloads the account properties", impact=1)
    void reloadAccountProperties();
    
    @DisplayInfo("The default timezone for this account")
    String getDefaultTimeZoneId();
    
}
