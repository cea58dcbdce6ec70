/*
 * Lets operators reload container and account quotas and read a single quota for a single account
 * as display text.
 */
package com.elsatia.container.config.management;

import com.elsatia.container.config.quota.QuotaType;
import com.elsatia.util.management.DisplayInfo;
import com.elsatia.util.management.OperationDisplayInfo;
import com.elsatia.util.management.ParameterDisplayInfo;
import com.elsatia.util.management.ServiceMXBean;

import javax.management.MXBean;

@MXBean
@DisplayInfo("The quota configuration of the container")
public interface QuotaManagerMXBean extends ServiceMXBean {

    @OperationDisplayInfo(value = "Reloads the container/account quotas", impact=1)
    public void reloadQuotas();

    /**
     * Because it takes parameters, it is published as an operation and not as an attribute, so
     * clients must invoke it once per account and quota type.
     */
    @OperationDisplayInfo(value = "Returns a display value of the given quota for the given account, or null if none was set", impact=0)
    public String getQuotaString(@ParameterDisplayInfo(value="The id of the target account", name="accountId")String accountId, @ParameterDisplayInfo(value="The target quota type", name="type")QuotaType type);
}
