package com.elsatia.util.management;

import javax.management.MXBean;

/**
 * The common management face of a service.
 */
@MXBean
@DisplayInfo("A service on the container")
public interface ServiceMXBean {

    @DisplayInfo("The name of this service")
    String getName();

    @OperationDisplayInfo(value = "Stops the service", impact = 1)
    void stop();
}
