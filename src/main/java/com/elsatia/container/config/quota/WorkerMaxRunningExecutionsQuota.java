/*
 * Int quota for WORKER_MAX_RUNNING_EXECUTIONS; its exceeded message reports the limit as a count
 * of running executions.
 */
package com.elsatia.container.config.quota;

public class WorkerMaxRunningExecutionsQuota extends IntQuota
{
    public WorkerMaxRunningExecutionsQuota(String limit)
    {
        // QuotaManager calls this by reflection to build the quota from property text.
        super(limit);
    }
    
    public WorkerMaxRunningExecutionsQuota(int limit)
    {
        super(limit);    
    }

    @Override
    public QuotaType getType()
    {
        return QuotaType.WORKER_MAX_RUNNING_EXECUTIONS;
    }
    
    @Override
    public String getExceededMessage()
    {
        return "Worker has exceeded the maximum limit of " + getLimit() + " running executions.";
    }
}
