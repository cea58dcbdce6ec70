/*
 * Adds lifecycle control to a basic ServiceMXBean: a start operation, a readable status and an
 * operation that moves the service to a given ContainerStatus. Because changeStatus takes an
 * argument it is an operation and not a setter. The status is therefore a read-only attribute and
 * can only be changed by invoking changeStatus.
 */
package com.elsatia.container.config.management;

import com.elsatia.container.config.ContainerStatus;
import com.elsatia.util.management.DisplayInfo;
import com.elsatia.util.management.OperationDisplayInfo;
import com.elsatia.util.management.ParameterDisplayInfo;
import com.elsatia.util.management.ServiceMXBean;

import javax.management.MXBean;

/**
 * Similar to the basic {@link ServiceMXBean}, but provides controls for things
 * that aren't typically controlled in most services.
 */
@MXBean
@DisplayInfo("A service on the container with extended controls available")
public interface ExtendedServiceMXBean extends ServiceMXBean {


    @OperationDisplayInfo(value="Starts the service", impact=1)
    public void start() throws Exception;

    @DisplayInfo("The current status of this service")
    public ContainerStatus getStatus();

    @OperationDisplayInfo(value="Changes the status of this service", impact=1)
    public void changeStatus(@ParameterDisplayInfo(value="The new service status", name="status")ContainerStatus status) throws Exception;
}
