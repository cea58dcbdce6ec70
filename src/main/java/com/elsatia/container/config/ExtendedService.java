/*
 * Joins the ExtendedServiceMXBean management interface with the Service contract, redeclaring the
 * start, status query and status change methods inherited from them.
 */
package com.elsatia.container.config;

import com.elsatia.container.config.management.ExtendedServiceMXBean;
import com.elsatia.util.management.Service;

public interface ExtendedService extends ExtendedServiceMXBean, Service {

    @Override
    public void start() throws Exception;

    @Override
    public ContainerStatus getStatus();

    @Override
    public void changeStatus(final ContainerStatus newStatus) throws Exception;
}
